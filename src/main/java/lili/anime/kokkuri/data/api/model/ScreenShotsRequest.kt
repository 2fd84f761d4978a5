/*
 * Request body listing anime ids, serialized under the JSON key anime_ids.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ScreenShotsRequest(
        @SerializedName("anime_ids")
        @Expose
        var animeIds: List<Int>)
