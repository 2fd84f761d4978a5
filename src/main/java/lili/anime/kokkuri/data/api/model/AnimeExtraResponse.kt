/*
 * Holds one Gson-parsed record with numeric age, base and record ids plus text author, producer
 * and timestamp values. Each field binds to the JSON key in its annotation, and a key absent from
 * the response leaves the field's default.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AnimeExtraResponse {
    @SerializedName("age_id")
    @Expose
    var age_id: Int = 0

    @SerializedName("base_id")
    @Expose
    var base_id: Int = 0

    @SerializedName("_id")
    @Expose
    var id: Int = 0

    @SerializedName("author_id")
    @Expose
    var author_id: String = ""

    @SerializedName("producer_id")
    @Expose
    var producer_id: String = ""

    @SerializedName("timestamp")
    @Expose
    var timestamp: String = ""
}
