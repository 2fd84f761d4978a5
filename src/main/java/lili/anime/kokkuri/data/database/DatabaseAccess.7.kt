package lili.anime.kokkuri.data.database

import android.database.sqlite.SQLiteDatabase
import io.reactivex.Observable
import java.util.Collections
import lili.anime.kokkuri.data.Author
import lili.anime.kokkuri.data.RAITING
import lili.anime.kokkuri.data.SERIESINFO
import lili.anime.kokkuri.data.UserAnimeData

/**
 * Builds the user's statistics from the local database. Every query goes through `database?`, so
 * while it is null each helper skips its loop and returns its empty value ("0 мин", "неизвестно",
 * an empty list or map).
 */
class DatabaseAccess {

    private var database: SQLiteDatabase? = null

    /**
     * Returns the total watch time as text, treating `time` as minutes per episode. For example,
     * 1530 minutes gives 1 day (1440), 1 hour and 30 minutes, so the result is "1 д 1 ч 30 мин".
     */
    private fun getUserAnimeTime(): String {
        var animeTime = 0

        // Every status above 1 is counted, not only 2 and 3.
        val cursor = database?.rawQuery(
            "SELECT us.status, us.series, s.series_done, s.time" +
                    " FROM user_seasons us" +
                    " LEFT JOIN seasons s ON us.season_id = s.id" +
                    " WHERE us.status > 1",
            arrayOf()
        )
        if (cursor != null) {
            // The do-while reads a row before checking for more, so the count check must come
            // first or an empty result would be read.
            cursor.moveToFirst()
            if (cursor.count > 0) {
                do {
                    val status = cursor.getInt(0)
                    val series = cursor.getInt(1)
                    val seriesDone = cursor.getInt(2)
                    val time = cursor.getInt(3)
                    // Status 3 multiplies by `series_done` from the season; every other counted
                    // status multiplies by the user's own `series`.
                    if (status == 3) {
                        animeTime += seriesDone * time
                    } else {
                        animeTime += series * time
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        val days = animeTime / (24 * 60)
        val hours = (animeTime - days * 24 * 60) / 60
        // Any zero part is left out, so the text can end with a space, for example "2 ч ".
        val minutes = animeTime % 60
        var textTime = ""
        if (days > 0) {
            textTime += "$days д "
        }
        if (hours > 0) {
            textTime += "$hours ч "
        }
        if (minutes > 0) {
            textTime += "$minutes мин"
        }

        // Zero total minutes gives "0 мин" instead of an empty string.
        return if (textTime.isEmpty()) "0 мин" else textTime
    }

    /**
     * Buckets the ratings as below 4, 4 to below 6, 6 to below 8, and 8 or more. Returns the
     * largest bucket, with tied buckets joined in ascending order. For example, counts 3, 5, 5, 1
     * give "средний,\nвыше среднего".
     */
    private fun getUserRaitingArr(): String {
        var userRaitingCounts = 0
        var raitingLess = 0
        var raitingMiddle = 0
        var raitingHigh = 0
        var raitingVeryHigh = 0

        val cursor = database?.rawQuery(
            "select s.raiting" +
                    " from user_seasons us" +
                    " left join seasons s on us.season_id = s.id" +
                    " where us.status = 2 or us.status = 3",
            arrayOf()
        )
        if (cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) {
                do {
                    val seasonRaiting = cursor.getDouble(0)
                    when {
                        seasonRaiting < 4 ->
                            raitingLess++
                        seasonRaiting < 6 ->
                            raitingMiddle++
                        seasonRaiting < 8 ->
                            raitingHigh++
                        else ->
                            raitingVeryHigh++
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        var raitingsStr = ""
        if (raitingLess > 0) {
            raitingsStr = "низкий"
            userRaitingCounts = raitingLess
        }
        // The checks must stay in ascending bucket order. A larger count replaces the text, and an
        // equal count appends to it.
        if (raitingMiddle > userRaitingCounts) {
            raitingsStr = "средний"
            userRaitingCounts = raitingMiddle
        } else if (raitingMiddle == userRaitingCounts) {
            raitingsStr += ",\nсредний"
        }
        if (raitingHigh > userRaitingCounts) {
            raitingsStr = "выше среднего"
            userRaitingCounts = raitingHigh
        } else if (raitingHigh == userRaitingCounts) {
            raitingsStr += ",\nвыше среднего"
        }
        if (raitingVeryHigh > userRaitingCounts) {
            raitingsStr = "высокий"
            userRaitingCounts = raitingVeryHigh
        } else if (raitingVeryHigh == userRaitingCounts) {
            raitingsStr += ",\nвысокий"
        }

        // When every bucket is empty, zero-count ties may have appended text, so the count decides
        // instead of the string.
        return if (userRaitingCounts == 0) "неизвестно" else raitingsStr
    }

    /**
     * Sizes of exactly 1 go to the first bucket. Other sizes below 100, including 0, go to the
     * second bucket, and sizes of 100 and above go to the last.
     */
    private fun getUserSeriesArr(): String {
        var seriesCount = 0
        var raitingSeriesEqual1 = 0
        var raitingSeriesMore100 = 0
        var raitingSeriesLess100 = 0

        val cursor = database?.rawQuery(
            "select a.size" +
                    " from user_anime ua" +
                    " left join anime a on ua.anime_id = a.id" +
                    " where ua.status = 2 or ua.status = 3 or ua.favorite = 1",
            arrayOf()
        )
        if (cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) {
                do {
                    val animeSize = cursor.getInt(0)
                    when {
                        animeSize == 1 ->
                            raitingSeriesEqual1++
                        animeSize < 100 ->
                            raitingSeriesLess100++
                        else ->
                            raitingSeriesMore100++
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        var seriesInfoStr = ""
        if (raitingSeriesEqual1 > 0) {
            seriesInfoStr = "полнометражные"
            seriesCount = raitingSeriesEqual1
        }
        if (raitingSeriesLess100 > seriesCount) {
            seriesInfoStr = "< 100 серий"
            seriesCount = raitingSeriesLess100
        } else if (raitingSeriesLess100 == seriesCount) {
            seriesInfoStr += ",\n< 100 серий"
        }
        if (raitingSeriesMore100 > seriesCount) {
            seriesInfoStr = "> 100 серий"
            seriesCount = raitingSeriesMore100
        } else if (raitingSeriesMore100 == seriesCount) {
            seriesInfoStr += ",\n> 100 серий"
        }

        // When all counts are zero, this returns "неизвестно" whatever text zero-count ties
        // produced.
        return if (seriesCount == 0) "неизвестно" else seriesInfoStr
    }

    /**
     * Returns the most common decade or decades of watched seasons. A year of 0 falls into the "до
     * 1980-х" bucket.
     */
    private fun getUserYears(): String {
        var yearsCount = 0
        var yearBefore1980 = 0
        var year1980 = 0
        var year1990 = 0
        var year2000 = 0
        var year2010 = 0
        var year2020 = 0
        var year2030 = 0

        val cursor = database?.rawQuery(
            "select s.year" +
                    " from user_seasons us" +
                    " left join seasons s on us.season_id = s.id" +
                    " where us.status = 2 or us.status = 3",
            arrayOf()
        )
        if (cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) {
                do {
                    val seasonYear = cursor.getInt(0)
                    when {
                        seasonYear < 1980 -> yearBefore1980++
                        seasonYear < 1990 -> year1980++
                        seasonYear < 2000 -> year1990++
                        seasonYear < 2010 -> year2000++
                        seasonYear < 2020 -> year2010++
                        seasonYear < 2030 -> year2020++
                        else -> year2030++
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        var yearsInfoStr = ""
        // counts decades on the current line; a new line starts after two of them
        var seamEqCounter = 0
        if (yearBefore1980 > 0) {
            yearsInfoStr = "до 1980-х"
            yearsCount = yearBefore1980
            seamEqCounter++
        }
        // At most one decade can come before this one, so a tie here never needs a line break.
        if (year1980 > yearsCount) {
            yearsInfoStr = "1980-е"
            yearsCount = year1980
            seamEqCounter = 1
        } else if (year1980 == yearsCount) {
            yearsInfoStr += ", 1980-е"
            seamEqCounter++
        }
        if (year1990 > yearsCount) {
            yearsInfoStr = "1990-е"
            yearsCount = year1990
            seamEqCounter = 1
        } else if (year1990 == yearsCount) {
            // For example, equal counts for the first three buckets give "до 1980-х,
            // 1980-е,\n1990-е".
            yearsInfoStr += if (seamEqCounter == 2) {
                seamEqCounter = 0
                ",\n"
            } else
                ", "
            yearsInfoStr += "1990-е"
            seamEqCounter++
        }
        if (year2000 > yearsCount) {
            yearsInfoStr = "2000-е"
            yearsCount = year2000
            seamEqCounter = 1
        } else if (year2000 == yearsCount) {
            yearsInfoStr += if (seamEqCounter == 2) {
                seamEqCounter = 0
                ",\n"
            } else
                ", "
            yearsInfoStr += "2000-е"
            seamEqCounter++
        }
        if (year2010 > yearsCount) {
            yearsInfoStr = "2010-е"
            yearsCount = year2010
            seamEqCounter = 1
        } else if (year2010 == yearsCount) {
            yearsInfoStr += if (seamEqCounter == 2) {
                seamEqCounter = 0
                ",\n"
            } else
                ", "
            yearsInfoStr += "2010-е"
            seamEqCounter++
        }
        if (year2020 > yearsCount) {
            yearsInfoStr = "2020-е"
            yearsCount = year2020
            seamEqCounter = 1
        } else if (year2020 == yearsCount) {
            yearsInfoStr += if (seamEqCounter == 2) {
                seamEqCounter = 0
                ",\n"
            } else
                ", "
            yearsInfoStr += "2020-е"
            seamEqCounter++
        }
        if (year2030 > yearsCount) {
            yearsInfoStr = "2030-е"
            yearsCount = year2030
        } else if (year2030 == yearsCount) {
            // This is the last bucket, so the counter is not updated.
            yearsInfoStr += if (seamEqCounter == 2) ",\n" else ", "
            yearsInfoStr += "2030-е"
        }

        return if (yearsCount == 0) "неизвестно" else yearsInfoStr
    }

    /**
     * The query is sorted by count in descending order, so the first row holds the highest count.
     * Only the rows right after it with the same count are added. Anime without a matching
     * `age_raiting` row are dropped by the INNER JOIN.
     */
    private fun getUserAges(): String {
        var ageStr = ""
        var ageCount = 0
        val cursor = database?.rawQuery(
            "SELECT a.age_id, count(a.id) ca, ar.name" +
                    " FROM anime a" +
                    " INNER JOIN user_anime ua ON a.id = ua.anime_id" +
                    " INNER JOIN age_raiting ar ON a.age_id = ar.id" +
                    " WHERE ua.status = 2 or ua.status = 3 or ua.favorite = 1" +
                    " GROUP BY a.age_id order by ca desc",
            arrayOf()
        )

        if (cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) {
                ageCount = cursor.getInt(1)
                ageStr = cursor.getString(2)
                var lineCounter = 1
                while (cursor.moveToNext()) {
                    val tmpAgeCount = cursor.getInt(1)
                    val tmpAgeStr = cursor.getString(2)
                    if (tmpAgeCount == ageCount) {
                        // Puts a line break after every third name. The counter restarts at 0 and
                        // then becomes 1 with the name that starts the new line.
                        ageStr += if (lineCounter == 3) {
                            lineCounter = 0
                            ",\n"
                        } else
                            ", "
                        ageStr += tmpAgeStr
                        lineCounter++
                    } else
                        break
                }
            }
            cursor.close()
        }

        return if (ageStr.isEmpty()) "неизвестно" else ageStr
    }

    /**
     * `author_id` and `producer_id` hold ids separated by ";", with "0" meaning none. Every piece
     * must be a decimal integer, because `toInt()` throws on anything else, including an empty
     * piece.
     */
    private fun getUserAuthors(): ArrayList<Author> {
        val authorMap = HashMap<Int, Author>()
        val authorArray = ArrayList<Author>()

        val cursor = database?.rawQuery(
            "select a.author_id, producer_id" +
                    " from user_anime ua" +
                    " left join anime a on ua.anime_id = a.id" +
                    " where ua.status = 2 or ua.status = 3 or ua.favorite = 1",
            arrayOf()
        )
        if (cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) {
                do {
                    // Holds the ids already seen for this anime only. An id that appears twice, or
                    // as both author and producer, counts once per anime.
                    val tmpAuthorMap = HashMap<Int, Int>()
                    val authorStr = cursor.getString(0)
                    val producerStr = cursor.getString(1)

                    if (authorStr != "0") {
                        for (authorId in authorStr.split(";")) {
                            if (!tmpAuthorMap.containsKey(authorId.toInt())) {
                                if (authorMap.containsKey(authorId.toInt())) {
                                    // `authorMap` keeps one `Author` per id across all rows, so
                                    // repeat ids add to the same object that is already in
                                    // `authorArray`.
                                    authorMap[authorId.toInt()]?.addCount()
                                } else {
                                    val author = Author(authorId.toInt())
                                    // The name is looked up only the first time an id appears. If
                                    // there is no row in `authors`, `name` keeps the value
                                    // `Author` gives it.
                                    val authorCursor = database?.rawQuery(
                                        "SELECT a.author" +
                                                " FROM authors a" +
                                                " WHERE id = ? ",
                                        arrayOf(authorId)
                                    )
                                    if (authorCursor != null) {
                                        authorCursor.moveToFirst()
                                        if (authorCursor.count > 0) {
                                            author.name = authorCursor.getString(0)
                                        }
                                        authorCursor.close()
                                    }
                                    authorMap[authorId.toInt()] = author
                                    authorArray.add(author)
                                }
                                tmpAuthorMap[authorId.toInt()] = authorId.toInt()
                            }
                        }
                    }

                    if (producerStr != "0") {
                        for (producerId in producerStr.split(";")) {
                            if (!tmpAuthorMap.containsKey(producerId.toInt())) {
                                if (authorMap.containsKey(producerId.toInt())) {
                                    authorMap[producerId.toInt()]?.addCount()
                                } else {
                                    val author = Author(producerId.toInt())
                                    val authorCursor = database?.rawQuery(
                                        "SELECT a.author" +
                                                " FROM authors a" +
                                                " WHERE id = ? ",
                                        arrayOf(producerId)
                                    )
                                    if (authorCursor != null) {
                                        authorCursor.moveToFirst()
                                        if (authorCursor.count > 0) {
                                            author.name = authorCursor.getString(0)
                                        }
                                        authorCursor.close()
                                    }
                                    authorMap[producerId.toInt()] = author
                                    authorArray.add(author)
                                }
                                tmpAuthorMap[producerId.toInt()] = producerId.toInt()
                            }
                        }
                    }

                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        // Sorted with `Author.AuthorCountSorting()` after all counts are final.
        Collections.sort(authorArray, Author.AuthorCountSorting())

        return authorArray
    }

    fun getUserInfoForRecomendationsObservable(): Observable<UserAnimeData> {
        // `fromCallable` does no work until subscription and repeats the whole read for each
        // subscriber, on whatever scheduler the caller subscribes on.
        return Observable.fromCallable { getUserInfoForRecomendations() }
    }

    fun getUserInfoForRecomendations(): UserAnimeData {
        val userAnimeData = UserAnimeData()

        // The helpers depend on `database` being opened here. They must run between `open()` and
        // `close()`.
        open()
        userAnimeData.userRaitings = getUserRaitingsForRecomendations()
        userAnimeData.userYears = getUserYearsForRecomendations()
        userAnimeData.userAges = getUserAgesForRecomendations()
        userAnimeData.userSeries = getUserSeriesArrForRecomendations()
        userAnimeData.userTags = getUserTagsForRecomendations()
        userAnimeData.userAuthorsMap = getUserAuthorsForRecomendations()
        close()

        return userAnimeData
    }

    /**
     * Uses the same rating thresholds as `getUserRaitingArr`. Only buckets with at least one
     * season become keys, so a missing key means zero.
     */
    private fun getUserRaitingsForRecomendations(): HashMap<RAITING, Int> {
        val userRaitings = HashMap<RAITING, Int>()

        val cursor = database?.rawQuery(
            "select s.raiting" +
                    " from user_seasons us" +
                    " left join seasons s on us.season_id = s.id" +
                    " where us.status = 2 or us.status = 3",
            arrayOf()
        )
        if (cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) {
                do {
                    val seasonRaiting = cursor.getDouble(0)
                    when {
                        seasonRaiting < 4 ->
                            userRaitings[RAITING.LOW04] = (userRaitings[RAITING.LOW04]
                                ?: 0) + 1
                        seasonRaiting < 6 ->
                            userRaitings[RAITING.MIDDLE46] = (userRaitings[RAITING.MIDDLE46]
                                ?: 0) + 1
                        seasonRaiting < 8 ->
                            userRaitings[RAITING.MIDDLEHIGH68] = (userRaitings[RAITING.MIDDLEHIGH68]
                                ?: 0) + 1
                        else ->
                            userRaitings[RAITING.HIGH] = (userRaitings[RAITING.HIGH]
                                ?: 0) + 1
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        return userRaitings
    }

    /**
     * Uses the same size buckets as `getUserSeriesArr`. Empty buckets are absent from the map, not
     * stored as zero.
     */
    private fun getUserSeriesArrForRecomendations(): HashMap<SERIESINFO, Int> {
        val userSeries = HashMap<SERIESINFO, Int>()

        val cursor = database?.rawQuery(
            "select a.size" +
                    " from user_anime ua" +
                    " left join anime a on ua.anime_id = a.id" +
                    " where ua.status = 2 or ua.status = 3 or ua.favorite = 1",
            arrayOf()
        )
        if (cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) {
                do {
                    val animeSize = cursor.getInt(0)
                    when {
                        animeSize == 1 ->
                            userSeries[SERIESINFO.ONE] = (userSeries[SERIESINFO.ONE]
                                ?: 0) + 1
                        animeSize < 100 ->
                            userSeries[SERIESINFO.SOME] = (userSeries[SERIESINFO.SOME]
                                ?: 0) + 1
                        else ->
                            userSeries[SERIESINFO.MANY] = (userSeries[SERIESINFO.MANY]
                                ?: 0) + 1
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        return userSeries
    }

}
