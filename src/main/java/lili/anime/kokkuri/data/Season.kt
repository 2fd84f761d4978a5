/*
 * Season holds one title's catalogue data together with the user's own list state, and it builds
 * derived display and comparison strings once, at construction. Each full constructor copies its
 * arguments, turns the image name into a full .jpg URL, formats normalTime from seriesTime and
 * fills the normalized name fields that the name comparisons read. The compare methods chain
 * tie-breakers, going from rating to year to id. The nested sorting classes expose each ordering
 * by delegating to those methods, and getSeries and getNormalVideo format values on demand.
 */
package lili.anime.kokkuri.data

import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.utils.Sorting
import lili.anime.kokkuri.presentation.utils.getNormalize
import lili.anime.kokkuri.presentation.utils.getNormalizeWithoutE

class Season {
    /**
     * id is the final tie-breaker for the rating and year orderings, so those orderings return 0
     * only when id also matches.
     */
    var id: Int = 0
    var nameJapan: String = ""
    var name: String = ""
    var description: String = ""
    var raiting: Double = 0.0
    var image: String = ""
    var year: Int = 0
    var type: String = ""
    var seriesCount: Int = 0
    var seriesTime: Int = 0
    var seriesDone: Int = 0
    var studioId: String = ""
    var video: String = ""
    var status: Int = 0
    var anonsDate: String = ""
    var isFranchise: Boolean = false

    /**
     * userStatus and userPositionId are set only by the third constructor, and no constructor sets
     * userSeries.
     */
    var userStatus: Int = 0
    var userSeries: Int = 0
    var userPositionId: Int = 0

    /**
     * Both studio lists start empty and no constructor fills them; studioId keeps the raw value
     * passed in.
     */
    var studiousId: ArrayList<String> = ArrayList()
    var studious: ArrayList<Studio> = ArrayList<Studio>()

    /**
     * Built by appending, so it stays empty when seriesTime is 0 or less.
     */
    var normalTime: String = ""

    var normalJapanName: String = ""
    var normalRusName: String = ""
    var normalAlterName: String = ""

    /**
     * Leaves every derived field empty, because neither setNormalNames nor setNormalSeriesTime
     * runs for this constructor.
     */
    constructor()

    /**
     * Takes no alternative name and no franchise flag, so isFranchise stays false and
     * normalAlterName is built without an alternative name.
     */
    constructor(
        id: Int,
        nameJapan: String,
        name: String,
        description: String,
        raiting: Double,
        image: String,
        year: Int,
        type: String,
        seriesCount: Int,
        seriesTime: Int,
        studioId: String,
        video: String,
        status: Int,
        anonsDate: String,
        seriesDone: Int
    ) {
        this.id = id
        this.nameJapan = nameJapan
        this.name = name
        this.description = description
        this.raiting = raiting
        // The stored image is a full URL, so an image name "abc" is saved as the base path
        // followed by "abc.jpg".
        this.image = "http://media-host.example/static/" + image + ".jpg"
        this.year = year
        this.type = type
        this.seriesCount = seriesCount
        this.seriesTime = seriesTime
        this.studioId = studioId
        this.video = video.trim().replace("  ", " ")
        this.status = status
        this.anonsDate = anonsDate
        this.seriesDone = seriesDone

        // This is the same formatting as setNormalSeriesTime, written inline: seriesTime 90 gives
        // "1 ч 30 мин", 120 gives "2 ч" and 45 gives "45 мин".
        val sH = seriesTime / 60  // hours
        val sM = seriesTime % 60  // minutes

        if (sH>0) {
            normalTime += sH.toString() + " ч"
            if (sM>0) normalTime += " " + sM.toString() + " мин"
        } else
            if (sM>0) normalTime += sM.toString() + " мин"
        setNormalNames()
    }

    /**
     * Adds alterName and isFranchise to the first constructor's arguments; alterName is not stored
     * and is only folded into normalAlterName.
     */
    constructor(
            id: Int,
            nameJapan: String,
            name: String,
            description: String,
            raiting: Double,
            alterName: String,
            image: String,
            year: Int,
            type: String,
            seriesCount: Int,
            seriesTime: Int,
            studioId: String,
            video: String,
            status: Int,
            anonsDate: String,
            isFranchise: Boolean,
            seriesDone: Int
    ) {
        this.id = id
        this.nameJapan = nameJapan
        this.name = name
        this.description = description
        this.raiting = raiting
        this.image = "http://media-host.example/static/" + image + ".jpg"
        this.year = year
        this.type = type
        this.seriesCount = seriesCount
        this.seriesTime = seriesTime
        this.studioId = studioId
        this.video = video.trim().replace("  ", " ")
        this.status = status
        this.anonsDate = anonsDate
        this.isFranchise = isFranchise
        this.seriesDone = seriesDone

        setNormalSeriesTime()
        setNormalNames(alterName)
    }

    /**
     * Has no description argument, so description stays empty, and adds the user's status and list
     * position.
     */
    constructor(
            id: Int,
            nameJapan: String,
            name: String,
            raiting: Double,
            alterName: String,
            image: String,
            year: Int,
            type: String,
            seriesCount: Int,
            seriesTime: Int,
            studioId: String,
            video: String,
            status: Int,
            anonsDate: String,
            isFranchise: Boolean,
            seriesDone: Int,
            userStatus: Int,
            userPositionId: Int
    ) {
        this.id = id
        this.nameJapan = nameJapan
        this.name = name
        this.raiting = raiting
        this.image = "http://media-host.example/static/" + image + ".jpg"
        this.year = year
        this.type = type
        this.seriesCount = seriesCount
        this.seriesTime = seriesTime
        this.studioId = studioId
        this.video = video.trim().replace("  ", " ")
        this.status = status
        this.anonsDate = anonsDate
        this.isFranchise = isFranchise
        this.seriesDone = seriesDone
        this.userStatus = userStatus
        this.userPositionId = userPositionId

        setNormalSeriesTime()
        setNormalNames(alterName)
    }

    /**
     * Appends to normalTime rather than assigning it, so it relies on normalTime starting empty
     * and being called once; a second call would repeat the text.
     */
    fun setNormalSeriesTime() {
        val sH = seriesTime / 60  // hours
        val sM = seriesTime % 60  // minutes

        if (sH>0) {
            normalTime += sH.toString() + " ч"
            if (sM>0) normalTime += " " + sM.toString() + " мин"
        } else
            if (sM>0) normalTime += sM.toString() + " мин"
    }

    /**
     * Must run after nameJapan and name are set, since it reads them; normalAlterName joins the
     * normalized alternative name with both normalized names, each with "э" replaced by "е", into
     * one string.
     */
    fun setNormalNames(alterName: String = "") {
        normalJapanName = nameJapan.getNormalizeWithoutE()
        normalRusName = name.getNormalizeWithoutE()
        normalAlterName = alterName.getNormalize()+normalJapanName.replace("э", "е")+normalRusName.replace("э", "е")
    }

    /**
     * Sorts ascending by year, and id breaks ties so that seasons of the same year still have a
     * fixed order.
     */
    fun compareYear(season: Season): Int {
        // Возвращает отрицательное значение, если this (первый экземпляр справа)
        // предшествует второму экземпляру.
        return if (year==season.year) compareId(season) else year.compareTo(season.year)
    }

    fun compareName(season: Season): Int {
        return normalRusName.compareTo(season.normalRusName)
    }

    /**
     * Sorts ascending by rating; two titles rated 8.5 fall back to the earlier year first and then
     * to the lower id.
     */
    fun compareRaiting(season: Season): Int {
        return if (raiting==season.raiting) compareYear(season) else raiting.compareTo(season.raiting)
    }

    fun compareJapName (season: Season): Int {
        return normalJapanName.compareTo(season.normalJapanName)
    }

    fun compareId (season: Season): Int {
        return id.compareTo(season.id)
    }

    /**
     * The operands are swapped compared with the other comparisons, so this orders by
     * userPositionId descending: position 5 comes before position 3.
     */
    fun compareUserPositionId (season: Season): Int {
        return season.userPositionId.compareTo(userPositionId)
    }

    /**
     * Cleans video again the same way the constructors do, then applies each entry of
     * App.replacements in iteration order, each one to the previous result, so an earlier
     * replacement can change what a later one matches.
     */
    fun getNormalVideo(): String {
        var s = video.trim().replace("  ", " ")
        for (it in App.replacements) s=s.replace(it.key, it.value)
        return s
    }

    /**
     * When seriesDone equals seriesCount it shows just the count, or an empty string when the
     * count is 0 or 10000. Otherwise it shows done/total, with "?" as the total when the count is
     * 10000: 12 of 12 gives "12", 5 of 12 gives "5/12", and 5 with a count of 10000 gives "5/?".
     */
    fun getSeries(): String =
        when (seriesDone) {
            seriesCount ->
                if (seriesCount==0 || seriesCount==10000) ""
                else seriesCount.toString()
            else ->
                if (seriesCount==10000) seriesDone.toString() + "/?" else seriesDone.toString() + "/" + seriesCount.toString()
        }

    /**
     * Each nested sorting class passes compare to the matching Season method on o1, so the
     * ordering rules live only in those methods.
     */
    class SeasonRaitingSorting: Sorting<Season> {
        override fun compare(o1: Season, o2: Season): Int {
            return o1.compareRaiting(o2)
        }
    }

    class SeasonRusSorting: Sorting<Season> {
        override fun compare(o1: Season, o2: Season): Int {
            return o1.compareName(o2)
        }
    }

    class SeasonYearSorting: Sorting<Season> {
        override fun compare(o1: Season, o2: Season): Int {
            return o1.compareYear(o2)
        }
    }

    class SeasonJapSorting: Sorting<Season> {
        override fun compare(o1: Season, o2: Season): Int {
            return o1.compareJapName(o2)
        }
    }

    class SeasonIdSorting: Sorting<Season> {
        override fun compare(o1: Season, o2: Season): Int {
            return o1.compareId(o2)
        }
    }

    /**
     * Through compareUserPositionId, this sorts by list position in descending order.
     */
    class SeasonUserPositionIdSorting: Sorting<Season> {
        override fun compare(o1: Season, o2: Season): Int {
            return o1.compareUserPositionId(o2)
        }
    }
}
