/*
 * Pairs an original string with its mirror, plus an id and a timestamp. Unlike the other fields,
 * id is nullable and stays null when _id is absent.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ReplacesResponse {
    @SerializedName("_id")
    @Expose
    var id: Int? = null

    @SerializedName("original")
    @Expose
    var original: String = ""

    @SerializedName("mirror")
    @Expose
    var mirror: String = ""

    @SerializedName("timestamp")
    @Expose
    var timestamp: String = ""
}
