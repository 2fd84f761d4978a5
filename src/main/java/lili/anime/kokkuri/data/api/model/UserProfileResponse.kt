/*
 * Holds a user's profile as Gson decodes it: id, email and name strings plus lists of
 * UserAnimeModel and UserSeasonModel entries.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserProfileResponse {

    @Expose
    @SerializedName("user_id")
    var userId: String = ""

    @Expose
    @SerializedName("user_email")
    var userEmail: String = ""

    @Expose
    @SerializedName("user_name")
    var userName: String = ""

    /**
     * Both lists start empty, so a profile without the user_anime or user_season key still yields
     * empty lists, not null.
     */
    @Expose
    @SerializedName("user_anime")
    var userAnime: List<UserAnimeModel> = ArrayList()

    @Expose
    @SerializedName("user_season")
    var userSeason: List<UserSeasonModel> = ArrayList()
}
