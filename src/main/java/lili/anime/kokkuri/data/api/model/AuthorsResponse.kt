/*
 * Maps one author entry from JSON to a numeric id, author text and a timestamp, with zero or empty
 * defaults when keys are absent.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AuthorsResponse {
    @SerializedName("_id")
    @Expose
    var id: Int = 0

    @SerializedName("author")
    @Expose
    var author: String = ""

    @SerializedName("timestamp")
    @Expose
    var timestamp: String = ""

}
