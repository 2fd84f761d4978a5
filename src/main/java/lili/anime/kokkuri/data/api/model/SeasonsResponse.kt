/*
 * Describes one season of an anime as read from JSON, tied to its parent by anime_main_id. Numeric
 * fields cover rating, counts, status, time and year. Text fields cover names, description, media,
 * type, studio and announcement date. Absent keys leave the defaults.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SeasonsResponse {
    @SerializedName("anime_main_id")
    @Expose
    var anime_main_id: Int = 0

    @SerializedName("_id")
    @Expose
    var id: Int = 0

    /**
     * The JSON key is rating, but the property is spelled raiting, and Kotlin callers must use
     * that spelling.
     */
    @SerializedName("rating")
    @Expose
    var raiting: Double = 0.0

    @SerializedName("series_done")
    @Expose
    var series_done: Int = 0

    @SerializedName("size")
    @Expose
    var size: Int = 0

    @SerializedName("status")
    @Expose
    var status: Int = 0

    @SerializedName("time")
    @Expose
    var time: Int = 0

    @SerializedName("year")
    @Expose
    var year: Int = 0

    @SerializedName("name_japan")
    @Expose
    var name_japan: String = ""

    @SerializedName("name")
    @Expose
    var name: String = ""

    @SerializedName("description")
    @Expose
    var description: String = ""

    @SerializedName("alter_name")
    @Expose
    var alter_name: String = ""

    @SerializedName("video")
    @Expose
    var video: String = ""

    @SerializedName("type")
    @Expose
    var type: String = ""

    @SerializedName("image")
    @Expose
    var image: String = ""

    /**
     * studioId is camel case, unlike its neighbours, but the JSON key is still studio_id.
     */
    @SerializedName("studio_id")
    @Expose
    var studioId: String = ""

    @SerializedName("anons_date")
    @Expose
    var anons_date: String = ""

    @SerializedName("timestamp")
    @Expose
    var timestamp: String = ""
}
