/*
 * Bundles nine timestamps, one for each kind of data, that Gson sends together in one request
 * body. Each key shares its stem with a flag key in UpdateResponse, except extra_timestamp, whose
 * flag is anime_extra_update.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * No property has a default, so all nine timestamps must be passed to build an instance.
 */
class UpdateRequest (
    @Expose
    @SerializedName("tag_timestamp")
    var tagTimestamp: String,

    @Expose
    @SerializedName("anime_timestamp")
    var animeTimestamp: String,

    @Expose
    @SerializedName("authors_timestamp")
    var authorsTimestamp: String,

    @Expose
    @SerializedName("studious_timestamp")
    var studiousTimestamp: String,

    @Expose
    @SerializedName("extra_timestamp")
    var animeExtraTimestamp: String,

    @Expose
    @SerializedName("seasons_timestamp")
    var seasonsTimestamp: String,

    @Expose
    @SerializedName("replaces_timestamp")
    var replacesTimestamp: String,

    @Expose
    @SerializedName("anime_seasons_timestamp")
    var animeSeasonsTimestamp: String,

    @Expose
    @SerializedName("franchise_timestamp")
    var franchiseTimestamp: String,
        )
