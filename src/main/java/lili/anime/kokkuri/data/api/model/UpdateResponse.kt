/*
 * Receives nine booleans from Gson, one for each kind of data, each named like an UpdateRequest
 * key with _update in place of _timestamp.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

class UpdateResponse {

    @Expose
    @SerializedName("tag_update")
    @JvmField
    var tagUpdate = false

    @Expose
    @SerializedName("anime_update")
    @JvmField
    var animeUpdate = false

    @Expose
    @SerializedName("authors_update")
    @JvmField
    var authorsUpdate = false

    @Expose
    @SerializedName("studious_update")
    @JvmField
    var studiousUpdate = false

    /**
     * Its key is anime_extra_update, while the matching request key is extra_timestamp.
     */
    @Expose
    @SerializedName("anime_extra_update")
    @JvmField
    var animeExtraUpdate = false

    @Expose
    @SerializedName("seasons_update")
    @JvmField
    var seasonsUpdate = false

    @Expose
    @SerializedName("replaces_update")
    @JvmField
    var replacesUpdate = false

    @Expose
    @SerializedName("anime_seasons_update")
    @JvmField
    var animeSeasonsUpdate = false

    @Expose
    @SerializedName("franchise_update")
    @JvmField
    var franchiseUpdate = false
}
