/*
 * Holds one tag record decoded by Gson: the same id, name and timestamp as a studio, plus
 * question, alter_name and info text.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TagResponse {

    /**
     * A missing key leaves 0 or an empty string, so a caller cannot tell an absent field from an
     * empty one.
     */
    @Expose
    @SerializedName("_id")
    var id: Int = 0

    @Expose
    @SerializedName("name")
    var name: String = ""

    @Expose
    @SerializedName("question")
    var question: String = ""

    @Expose
    @SerializedName("alter_name")
    var alterName: String = ""

    @Expose
    @SerializedName("info")
    var info: String = ""

    @Expose
    @SerializedName("timestamp")
    var timestamp: String = ""
}
