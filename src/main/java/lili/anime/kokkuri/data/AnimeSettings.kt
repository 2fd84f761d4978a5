/*
 * Serializable filter settings with a default year range of 1900 to 2100 and a rating range of 1.0
 * to 10.0, plus integer id lists for added and deleted tags, ages, bases and statuses.
 */
package lili.anime.kokkuri.data

import java.io.Serializable

data class AnimeSettings(
    var startYear: Int = 1900, var endYear: Int = 2100, var startRait: Double = 1.0,
    var endRait: Double = 10.0,
    var addedTags: ArrayList<Int> = ArrayList(), var deletedTags: ArrayList<Int> = ArrayList(),
    var series: Series = Series(),
    var ages: ArrayList<Int> = ArrayList(), var bases: ArrayList<Int> = ArrayList(),
    var statuses: ArrayList<Int> = ArrayList()
) : Serializable
