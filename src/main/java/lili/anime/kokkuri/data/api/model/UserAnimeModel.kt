/*
 * Links a user id and an anime id to favorite, status and score integers, which Gson reads and
 * writes under these snake_case keys.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * With no no-argument constructor, Gson creates instances without running either constructor, so
 * any key absent from the JSON leaves its field null.
 */
class UserAnimeModel {

    @Expose
    @SerializedName("anime_id")
    var animeId: String? = null

    @Expose
    @SerializedName("anime_favorite")
    var animeFavorite: Int? = null

    @Expose
    @SerializedName("anime_status")
    var animeStatus: Int? = null

    @Expose
    @SerializedName("anime_score")
    var animeScore: Int? = null

    @Expose
    @SerializedName("user_id")
    var userId: String? = null

    /**
     * Every argument may be null and is stored as given.
     */
    constructor(userId: String?, animeId: String?, fav: Int?, status: Int?, score: Int?) {
        this.userId = userId
        this.animeId = animeId
        animeFavorite = fav
        animeStatus = status
        animeScore = score
    }

    /**
     * This form leaves userId null and takes non-null values, which are stored in the nullable
     * fields.
     */
    constructor(animeId: String, favorite: Int, status: Int, score: Int) {
        this.animeId = animeId
        animeFavorite = favorite
        animeStatus = status
        animeScore = score
    }
}
