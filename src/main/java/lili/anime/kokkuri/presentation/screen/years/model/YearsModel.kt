/*
 * Carries a year-and-rating filter: the allowed bounds (min/max year and rating, plus the Age
 * list) and the chosen start/end values with the chosen age integers. The constructors fill only
 * the chosen values, so the bounds stay at zero until they are assigned.
 */
package lili.anime.kokkuri.presentation.screen.years.model

import java.util.ArrayList

import lili.anime.kokkuri.data.Age

class YearsModel {
    var minYear: Int = 0
    var maxYear: Int = 0
    var minRait: Double = 0.0
    var maxRait: Double = 0.0
    var ages = ArrayList<Age>()
    var choosedAges = ArrayList<Int>()

    var startYear: Int = 0
    var endYear: Int = 0
    var startRait: Double = 0.0
    var endRait: Double = 0.0

    constructor() {}
    constructor(
        startYear: Int,
        endYear: Int,
        startRait: Double,
        endRait: Double,
        choosedAges: ArrayList<Int>
    ) {
        this.startYear = startYear
        this.endYear = endYear
        this.startRait = startRait
        this.endRait = endRait
        this.choosedAges = choosedAges
    }

    constructor(
        choosedAges: ArrayList<Int>
    ) {
        this.choosedAges = choosedAges
    }

    /**
     * True if any bound is still zero; for example, a set minYear with maxRait still 0.0 gives
     * true.
     */
    fun isMinEmpty(): Boolean {
        return minYear == 0 || maxYear == 0 || minRait == 0.0 || maxRait == 0.0
    }
}
