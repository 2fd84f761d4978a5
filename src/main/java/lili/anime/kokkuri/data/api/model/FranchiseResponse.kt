/*
 * Holds one franchise entry. The JSON key _id fills fr_id, and anime_id arrives as text rather
 * than a number.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FranchiseResponse {
    @SerializedName("_id")
    @Expose
    var fr_id: Int = 0

    @SerializedName("anime_id")
    @Expose
    var anime_id: String = ""

    @SerializedName("timestamp")
    @Expose
    var timestamp: String = ""

}
