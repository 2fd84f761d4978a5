/*
 * Tracks one season for a user: a season id, an integer status and seasonLastNum, each mapped by
 * Gson to its snake_case key.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Like UserAnimeModel it has no no-argument constructor, so instances Gson builds keep null for
 * any missing key.
 */
class UserSeasonModel {

    @Expose
    @SerializedName("season_id")
    var seasonId: String? = null

    @Expose
    @SerializedName("season_status")
    var seasonStatus: Int? = null

    @Expose
    @SerializedName("season_last_num")
    var seasonLastNum: Int? = null

    @Expose
    @SerializedName("user_id")
    var userId: String? = null

    /**
     * This form leaves userId null; the four-argument form below sets it as well.
     */
    constructor(seasonId: String?, seasonStatus: Int?, seasonLastNum: Int?) {
        this.seasonId = seasonId
        this.seasonStatus = seasonStatus
        this.seasonLastNum = seasonLastNum
    }

    constructor(userId: String?, seasonId: String?, seasonStatus: Int?, seasonLastNum: Int?) {
        this.userId = userId
        this.seasonId = seasonId
        this.seasonStatus = seasonStatus
        this.seasonLastNum = seasonLastNum
    }
}
