/*
 * Carries one anime entry as Gson reads it from JSON, with numbers for id, rating, size and year,
 * and text for names, description, image, video and tags. Missing keys keep the zero or empty
 * defaults set here.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AnimeResponse {
    @SerializedName("_id")
    @Expose
    var id: Int = 0

    @SerializedName("rating")
    @Expose
    var rating: Double = 0.0

    @SerializedName("size")
    @Expose
    var size: Int = 0

    @SerializedName("year")
    @Expose
    var year: Int = 0

    /**
     * The property names use camel case while the JSON keys keep underscores; only the annotation
     * links them.
     */
    @SerializedName("name_japan")
    @Expose
    var nameJapan: String = ""

    @SerializedName("name")
    @Expose
    var name: String = ""

    @SerializedName("description")
    @Expose
    var description: String = ""

    @SerializedName("image")
    @Expose
    var image: String = ""

    @SerializedName("alter_name")
    @Expose
    var alterName: String = ""

    @SerializedName("video")
    @Expose
    var video: String = ""

    @SerializedName("tags")
    @Expose
    var tags: String = ""

    @SerializedName("timestamp")
    @Expose
    var timestamp: String = ""

}
