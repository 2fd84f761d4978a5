/*
 * Holds one studio record that Gson builds from JSON, matching each field to the key named in its
 * @SerializedName.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class StudioResponse {

    /**
     * The class has a no-argument constructor, so Gson runs it and these defaults stay when a key
     * is absent.
     */
    @Expose
    @SerializedName("_id")
    var id: Int = 0

    @Expose
    @SerializedName("name")
    var name: String = ""

    @Expose
    @SerializedName("image")
    var image: String = ""

    @Expose
    @SerializedName("timestamp")
    var timestamp: String = ""
}
