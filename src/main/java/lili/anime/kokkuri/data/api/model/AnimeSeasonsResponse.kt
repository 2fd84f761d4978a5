/*
 * Links one anime, by its numeric anime_id, to season_id text and a timestamp, all filled in by
 * Gson from JSON.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AnimeSeasonsResponse {
    @SerializedName("anime_id")
    @Expose
    var anime_id: Int = 0

    @SerializedName("season_id")
    @Expose
    var season_id: String = ""

    @SerializedName("timestamp")
    @Expose
    var timestamp: String = ""

}
