package lili.anime.kokkuri.data.database

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.AnimeTags
import lili.anime.kokkuri.data.Author
import lili.anime.kokkuri.data.RAITING
import lili.anime.kokkuri.data.SERIESINFO
import lili.anime.kokkuri.data.Tag
import lili.anime.kokkuri.data.UserAnimeData
import lili.anime.kokkuri.data.YEAR
import lili.anime.kokkuri.presentation.application.App

/**
 * Every query goes through the nullable database with ?., so while it is null the methods return
 * empty maps instead of throwing.
 */
class DatabaseAccess private constructor() {

    private var database: SQLiteDatabase? = null

    private fun getUserYearsForRecomendations(): HashMap<YEAR, Int> {
        val userYears: HashMap<YEAR, Int> = HashMap()
        // Counts one per user_seasons row with status 2 or 3, not per anime. A year key is present
        // only when at least one row falls in its range, so a missing key means zero.
        val yearcur: Cursor? = database?.rawQuery("select s.year from user_seasons us left join seasons s on us.season_id = s.id where us.status = 2 or us.status = 3", Array<String>(0){""})
        yearcur?.let { yearcur ->
            yearcur.moveToFirst()
            // moveToFirst on an empty cursor leaves nothing to read; this count check keeps the
            // do-while from reading row 0 of an empty result.
            if (yearcur.count > 0) {
                do {
                    val year = yearcur.getInt(0)
                    // Only four ranges are used here: everything before 2000 goes to BEFORE00, and
                    // 2015 and later go to AFTER15.
                    if (year < 2000) {
                        userYears[YEAR.BEFORE00] = (userYears[YEAR.BEFORE00] ?: 0) + 1
                    } else if (year < 2010) {
                        userYears[YEAR.BETWEEN0010] = (userYears[YEAR.BETWEEN0010] ?: 0) + 1
                    } else if (year < 2015) {
                        userYears[YEAR.BETWEEN1015] = (userYears[YEAR.BETWEEN1015] ?: 0) + 1
                    } else {
                        userYears[YEAR.AFTER15] = (userYears[YEAR.AFTER15] ?: 0) + 1
                    }
                } while (yearcur.moveToNext())
            }
            yearcur.close()
        }
        return userYears
    }

    private fun getUserAgesForRecomendations(): HashMap<Int, Int> {
        val userAges: HashMap<Int, Int> = HashMap()
        // The query returns one row per age rating, ordered by min_age. Rows count anime that have
        // status 2 or 3 or are marked favorite.
        val agecur: Cursor? = database?.rawQuery("SELECT ar.min_age , count(a.id) ca FROM anime a INNER JOIN user_anime ua ON a.id = ua.anime_id INNER JOIN age_raiting ar ON a.age_id = ar.id WHERE ua.status = 2 or ua.status = 3 or ua.favorite = 1 GROUP BY ar.id order by ar.min_age", Array<String>(0){""})
        agecur?.let { agecur ->
            agecur.moveToFirst()
            if (agecur.count > 0) {
                do {
                    val minAge = agecur.getInt(0)
                    val count = agecur.getInt(1)
                    // Keys are min_age, not rating id. If two ratings share a min_age, the later
                    // row replaces the earlier count instead of adding to it.
                    userAges.set(minAge, count)
                } while (agecur.moveToNext())
            }
            agecur.close()
        }
        return userAges
    }

    private fun getUserTagsForRecomendations(): HashMap<Int, Tag> {
        val userTags: HashMap<Int, Tag> = HashMap()
        // Stays 0 if the count query returns nothing. The multiplier is then 0, which makes every
        // percentFromAll 0.
        var allAnimeCount = 0
        val animatu: Cursor? = database?.rawQuery("select count(*) from anime ", Array<String>(0){""})
        animatu?.let {animatu ->
            animatu.moveToFirst()
            if(animatu.count>0){
                allAnimeCount = animatu.getInt(0)
            }
            animatu.close()
        }
        // usercount counts liked anime: status 2 to 4, favorite, or score above 6. discount counts
        // disliked anime: status 5 or score 1 to 3. An anime can match both and is then counted in
        // each. The LEFT JOINs give NULL in those columns for tags that no such anime carries.
        val tagcur: Cursor? = database?.rawQuery("SELECT allcount.tag_id tagid, allcount.ca aall, usercount.ca uall, discount.ca disall " +
                "FROM (SELECT t.tag_id, count(t.anime_id) ca FROM anime_tags t GROUP BY t.tag_id) allcount " +
                "LEFT JOIN (SELECT t.tag_id, count(t.anime_id) ca FROM anime_tags t WHERE t.anime_id  in (SELECT ua.anime_id FROM user_anime ua WHERE (ua.status > 1 AND ua.status < 5) OR ua.favorite = 1 OR ua.score > 6) GROUP BY t.tag_id) usercount ON allcount.tag_id = usercount.tag_id " +
                "LEFT JOIN (SELECT t.tag_id, count(t.anime_id) ca FROM anime_tags t WHERE t.anime_id  in (SELECT ua.anime_id FROM user_anime ua WHERE ua.status = 5 OR (ua.score > 0 and ua.score < 4)) GROUP BY t.tag_id) discount ON allcount.tag_id = discount.tag_id ", Array<String>(0){""})
        tagcur?.let { tagcur ->
            tagcur.moveToFirst()
            if (tagcur.count > 0){
                do{
                    val tagId = tagcur.getInt(0)
                    val userselectedTag = Tag(tagId)
                    userselectedTag.tagCount = tagcur.getInt(1)
                    // liked minus disliked anime with this tag
                    userselectedTag.userCount = tagcur.getInt(2) - tagcur.getInt(3)
                    // rarer tags get a bigger weight
                    val multiplier = if (userselectedTag.tagCount != 0 && allAnimeCount != 0) {
                        // Integer division. With 1000 anime, a tag on 50 of them gives 20, a tag
                        // on 300 gives 3, and a tag on more than half of all anime gives 1.
                        allAnimeCount / userselectedTag.tagCount
                    } else {0}
                    // userCount can be negative when disliked anime outnumber liked ones, so the
                    // result can be negative too.
                    userselectedTag.percentFromAll = if (userselectedTag.userCount != 0 && userselectedTag.tagCount != 0) {
                        userselectedTag.userCount * 100 / userselectedTag.tagCount
                    } else {0}
                    // Worked example: 1000 anime, tag on 50, userCount 5. That gives 5 * 100 / 50
                    // = 10, then 10 * 20 = 200.
                    userselectedTag.percentFromAll = userselectedTag.percentFromAll * multiplier
                    userTags.set(tagId, userselectedTag)
                } while (tagcur.moveToNext())
            }
            tagcur.close()
        }
        return userTags
    }

    private fun getUserAuthorsForRecomendations(): HashMap<Int, Author> {
        val userAuthors: HashMap<Int, Author> = HashMap()
        // author_id and producer_id are read as ";"-separated id strings, and "0" stands for none.
        // Each piece must parse as Int; an empty piece, such as one left by a trailing ";", throws
        // NumberFormatException.
        val authorcur: Cursor? = database?.rawQuery("select a.author_id, producer_id from user_anime ua left join anime a on ua.anime_id = a.id where ua.status = 2 or ua.status = 3 or ua.favorite = 1", Array<String>(0){""})
        authorcur?.let { authorcur ->
            authorcur.moveToFirst()
            if (authorcur.count > 0) {
                do {
                    // ids already counted for this anime
                    val animeAuthors: HashMap<Int, Int> = HashMap()
                    // animeAuthors is rebuilt for every row. An id listed in both authors and
                    // producers of one anime therefore counts once for that anime.
                    val authorsStr = authorcur.getString(0)
                    val producersStr = authorcur.getString(1)
                    if (authorsStr != "0") {
                        authorsStr.split(";").forEach {
                            if (!animeAuthors.containsKey(it.toInt())) {
                                if (userAuthors.containsKey(it.toInt())) {
                                    userAuthors[it.toInt()]?.addCount()
                                } else {
                                    // The first sighting creates the Author; later anime call
                                    // addCount on it.
                                    userAuthors.put(it.toInt(), Author(it.toInt()))
                                }
                                animeAuthors.put(it.toInt(), it.toInt())
                            }
                        }
                    }
                    if (producersStr != "0") {
                        producersStr.split(";").forEach {
                            if (!animeAuthors.containsKey(it.toInt())) {
                                if (userAuthors.containsKey(it.toInt())) {
                                    userAuthors[it.toInt()]?.addCount()
                                } else {
                                    userAuthors.put(it.toInt(), Author(it.toInt()))
                                }
                                animeAuthors.put(it.toInt(), it.toInt())
                            }
                        }
                    }
                } while (authorcur.moveToNext())
            }
            authorcur.close()
        }
        return userAuthors
    }

    /**
     * Only the tag lookup reads the database; the other maps come from the cached Anime. If
     * animeId is not in App.allAnime or has no anime, the returned data keeps its defaults.
     */
    fun getUserInfoForLikes(animeId: Int): UserAnimeData {
        val userAnimeData = UserAnimeData()
        open()
        val animeOnAir: AnimeTags? = App.allAnime[animeId]
        animeOnAir?.let { animeOnAir ->
            animeOnAir.anime?.let { anime ->
                userAnimeData.userRaitings = getUserRaitingsForLikes(anime)
                userAnimeData.userYears = getUserYearsForLikes(anime)
                userAnimeData.userAges = getUserAgesForLikes(anime)
                userAnimeData.userSeries = getUserSeriesArrForLikes(anime)
                // Must run between open() and close(), because it queries the database.
                userAnimeData.userTags = getUserTagsForLikes(animeId)
                userAnimeData.userAuthorsMap = getUserAuthorsForLikes(anime)
            }
        }
        close()
        return userAnimeData
    }

    /**
     * The map starts empty, so each containsKey below is false and every branch just sets values.
     * The anime's own range gets 10 and each neighbouring range gets 5. For example, raiting 5
     * gives LOW04 5, MIDDLE46 10 and MIDDLEHIGH68 5.
     */
    private fun getUserRaitingsForLikes(anime: Anime): HashMap<RAITING, Int> {
        val userRaitings: HashMap<RAITING, Int> = HashMap()
        val raiting = anime.raiting
        if (raiting < 4) {
            if (userRaitings.containsKey(RAITING.LOW04)) {
                userRaitings[RAITING.LOW04] = userRaitings[RAITING.LOW04]!! + 10
            } else {
                userRaitings.set(RAITING.LOW04, 10)
            }
            if (userRaitings.containsKey(RAITING.MIDDLE46)) {
                userRaitings[RAITING.MIDDLE46] = userRaitings[RAITING.MIDDLE46]!! + 5
            } else {
                userRaitings.set(RAITING.MIDDLE46, 5)
            }
        } else if (raiting < 6) {
            if (userRaitings.containsKey(RAITING.LOW04)) {
                userRaitings[RAITING.LOW04] = userRaitings[RAITING.LOW04]!! + 5
            } else {
                userRaitings.set(RAITING.LOW04, 5)
            }
            if (userRaitings.containsKey(RAITING.MIDDLE46)) {
                userRaitings[RAITING.MIDDLE46] = userRaitings[RAITING.MIDDLE46]!! + 10
            } else {
                userRaitings.set(RAITING.MIDDLE46, 10)
            }
            if (userRaitings.containsKey(RAITING.MIDDLEHIGH68)) {
                userRaitings[RAITING.MIDDLEHIGH68] = userRaitings[RAITING.MIDDLEHIGH68]!! + 5
            } else {
                userRaitings.set(RAITING.MIDDLEHIGH68, 5)
            }
        } else if (raiting < 8) {
            if (userRaitings.containsKey(RAITING.MIDDLE46)) {
                userRaitings[RAITING.MIDDLE46] = userRaitings[RAITING.MIDDLE46]!! + 5
            } else {
                userRaitings.set(RAITING.MIDDLE46, 5)
            }
            if (userRaitings.containsKey(RAITING.MIDDLEHIGH68)) {
                userRaitings[RAITING.MIDDLEHIGH68] = userRaitings[RAITING.MIDDLEHIGH68]!! + 10
            } else {
                userRaitings.set(RAITING.MIDDLEHIGH68, 10)
            }
            if (userRaitings.containsKey(RAITING.HIGH)) {
                userRaitings[RAITING.HIGH] = userRaitings[RAITING.HIGH]!! + 5
            } else {
                userRaitings.set(RAITING.HIGH, 5)
            }
        } else {
            if (userRaitings.containsKey(RAITING.MIDDLEHIGH68)) {
                userRaitings[RAITING.MIDDLEHIGH68] = userRaitings[RAITING.MIDDLEHIGH68]!! + 5
            } else {
                userRaitings.set(RAITING.MIDDLEHIGH68, 5)
            }
            if (userRaitings.containsKey(RAITING.HIGH)) {
                userRaitings[RAITING.HIGH] = userRaitings[RAITING.HIGH]!! + 10
            } else {
                userRaitings.set(RAITING.HIGH, 10)
            }
        }
        return userRaitings
    }




    /**
     * Same 10/5 scheme as ratings. 1 gives ONE 10 and SOME 5. Any count below 100 other than 1,
     * including 0, gives ONE 5, SOME 10 and MANY 5. 100 or more gives SOME 5 and MANY 10.
     */
    private fun getUserSeriesArrForLikes(anime: Anime): HashMap<SERIESINFO, Int> {
        val userSeries: HashMap<SERIESINFO, Int> = HashMap()
        val seriesCount = anime.seriesCount
        if(seriesCount == 1){
            if(userSeries.containsKey(SERIESINFO.ONE)){
                userSeries[SERIESINFO.ONE] = userSeries[SERIESINFO.ONE]!! + 10
            } else {
                userSeries.set(SERIESINFO.ONE, 10)
            }
            if(userSeries.containsKey(SERIESINFO.SOME)){
                userSeries[SERIESINFO.SOME] = userSeries[SERIESINFO.SOME]!! + 5
            } else {
                userSeries.set(SERIESINFO.SOME, 5)
            }
        } else if(seriesCount < 100){
            if(userSeries.containsKey(SERIESINFO.ONE)){
                userSeries[SERIESINFO.ONE] = userSeries[SERIESINFO.ONE]!! + 5
            } else {
                userSeries.set(SERIESINFO.ONE, 5)
            }
            if(userSeries.containsKey(SERIESINFO.SOME)){
                userSeries[SERIESINFO.SOME] = userSeries[SERIESINFO.SOME]!! + 10
            } else {
                userSeries.set(SERIESINFO.SOME, 10)
            }
            if(userSeries.containsKey(SERIESINFO.MANY)){
                userSeries[SERIESINFO.MANY] = userSeries[SERIESINFO.MANY]!! + 5
            } else {
                userSeries.set(SERIESINFO.MANY, 5)
            }
        } else {
            if(userSeries.containsKey(SERIESINFO.SOME)){
                userSeries[SERIESINFO.SOME] = userSeries[SERIESINFO.SOME]!! + 5
            } else {
                userSeries.set(SERIESINFO.SOME, 5)
            }
            if(userSeries.containsKey(SERIESINFO.MANY)){
                userSeries[SERIESINFO.MANY] = userSeries[SERIESINFO.MANY]!! + 10
            } else {
                userSeries.set(SERIESINFO.MANY, 10)
            }
        }


        return userSeries
    }

    /**
     * The map starts empty, so each branch only sets weights for the anime's year range and its
     * neighbours. For example, 2012 gives BETWEEN0010 5, BETWEEN1015 10 and AFTER15 5.
     */
    private fun getUserYearsForLikes(anime: Anime): HashMap<YEAR, Int> {
        val userSeasons: HashMap<YEAR, Int> = HashMap()
        val year = anime.year
        if(year < 1980){
            if(userSeasons.containsKey(YEAR.BEFORE80)){
                userSeasons[YEAR.BEFORE80] = userSeasons[YEAR.BEFORE80]!! + 5
            } else {
                userSeasons.set(YEAR.BEFORE80, 5)
            }
            if(userSeasons.containsKey(YEAR.BETWEEN8090)){
                userSeasons[YEAR.BETWEEN8090] = userSeasons[YEAR.BETWEEN8090]!! + 5
            } else {
                userSeasons.set(YEAR.BETWEEN8090, 5)
            }
        } else if(year < 1990) {
            if(userSeasons.containsKey(YEAR.BEFORE80)){
                userSeasons[YEAR.BEFORE80] = userSeasons[YEAR.BEFORE80]!! + 5
            } else {
                userSeasons.set(YEAR.BEFORE80, 5)
            }
            if(userSeasons.containsKey(YEAR.BETWEEN8090)){
                userSeasons[YEAR.BETWEEN8090] = userSeasons[YEAR.BETWEEN8090]!! + 10
            } else {
                userSeasons.set(YEAR.BETWEEN8090, 10)
            }
            if(userSeasons.containsKey(YEAR.BETWEEN9000)){
                userSeasons[YEAR.BETWEEN9000] = userSeasons[YEAR.BETWEEN9000]!! + 5
            } else {
                userSeasons.set(YEAR.BETWEEN9000, 5)
            }
        } else if(year < 2000) {
            if(userSeasons.containsKey(YEAR.BETWEEN8090)){
                userSeasons[YEAR.BETWEEN8090] = userSeasons[YEAR.BETWEEN8090]!! + 5
            } else {
                userSeasons.set(YEAR.BETWEEN8090, 5)
            }
            if(userSeasons.containsKey(YEAR.BETWEEN9000)){
                userSeasons[YEAR.BETWEEN9000] = userSeasons[YEAR.BETWEEN9000]!! + 10
            } else {
                userSeasons.set(YEAR.BETWEEN9000, 10)
            }
            if(userSeasons.containsKey(YEAR.BETWEEN0010)){
                userSeasons[YEAR.BETWEEN0010] = userSeasons[YEAR.BETWEEN0010]!! + 5
            } else {
                userSeasons.set(YEAR.BETWEEN0010, 5)
            }
        } else if(year < 2010) {
            if(userSeasons.containsKey(YEAR.BETWEEN9000)){
                userSeasons[YEAR.BETWEEN9000] = userSeasons[YEAR.BETWEEN9000]!! + 5
            } else {
                userSeasons.set(YEAR.BETWEEN9000, 5)
            }
            if(userSeasons.containsKey(YEAR.BETWEEN0010)){
                userSeasons[YEAR.BETWEEN0010] = userSeasons[YEAR.BETWEEN0010]!! + 10
            } else {
                userSeasons.set(YEAR.BETWEEN0010, 10)
            }
            if(userSeasons.containsKey(YEAR.BETWEEN1015)){
                userSeasons[YEAR.BETWEEN1015] = userSeasons[YEAR.BETWEEN1015]!! + 5
            } else {
                userSeasons.set(YEAR.BETWEEN1015, 5)
            }
        } else if(year < 2015) {
            if(userSeasons.containsKey(YEAR.BETWEEN0010)){
                userSeasons[YEAR.BETWEEN0010] = userSeasons[YEAR.BETWEEN0010]!! + 5
            } else {
                userSeasons.set(YEAR.BETWEEN0010, 5)
            }
            if(userSeasons.containsKey(YEAR.BETWEEN1015)){
                userSeasons[YEAR.BETWEEN1015] = userSeasons[YEAR.BETWEEN1015]!! + 10
            } else {
                userSeasons.set(YEAR.BETWEEN1015, 10)
            }
            if(userSeasons.containsKey(YEAR.AFTER15)){
                userSeasons[YEAR.AFTER15] = userSeasons[YEAR.AFTER15]!! + 5
            } else {
                userSeasons.set(YEAR.AFTER15, 5)
            }
        } else {
            if(userSeasons.containsKey(YEAR.BETWEEN1015)){
                userSeasons[YEAR.BETWEEN1015] = userSeasons[YEAR.BETWEEN1015]!! + 5
            } else {
                userSeasons.set(YEAR.BETWEEN1015, 5)
            }
            if(userSeasons.containsKey(YEAR.AFTER15)){
                userSeasons[YEAR.AFTER15] = userSeasons[YEAR.AFTER15]!! + 10
            } else {
                userSeasons.set(YEAR.AFTER15, 10)
            }
        }

        return userSeasons
    }

    private fun getUserAgesForLikes(anime: Anime): HashMap<Int, Int> {
        val userAges: HashMap<Int, Int> = HashMap()
        val age = anime.age
        // Exactly one entry: the anime's own age with weight 10.
        userAges.set(age, 10)
        return userAges
    }

    private fun getUserTagsForLikes(animeId: Int): HashMap<Int, Tag> {
        val userTags: HashMap<Int, Tag> = HashMap()
        // Stays 0 if the count query returns nothing, and every percentFromAll is then 0.
        var allAnimeCount = 0
        val animatu: Cursor? = database?.rawQuery("select count(*) from anime ", Array<String>(0){""})
        animatu?.let {animatu ->
            animatu.moveToFirst()
            if(animatu.count>0){
                allAnimeCount = animatu.getInt(0)
            }
            animatu.close()
        }
        // The query returns one row per tag of this anime, each carrying that tag's total anime
        // count across the whole table.
        val tagcur: Cursor? = database?.rawQuery("SELECT allcount.tag_id tagid, allcount.ca aall " +
                "FROM (SELECT t.tag_id, count(t.anime_id) ca FROM anime_tags t GROUP BY t.tag_id) allcount " +
                "INNER JOIN anime_tags at ON allcount.tag_id = at.tag_id WHERE at.anime_id = ?", arrayOf<String>(animeId.toString()))
        tagcur?.let { tagcur ->
            tagcur.moveToFirst()
            if (tagcur.count > 0){
                do{
                    val tagId = tagcur.getInt(0)
                    val userselectedTag = Tag(tagId)
                    userselectedTag.tagCount = tagcur.getInt(1)
                    // tagCount is at least 1 here, so the result is between 1 and 10.
                    userselectedTag.percentFromAll = if((userselectedTag.tagCount!=0&& allAnimeCount != 0)) {
                        getCountForTag(userselectedTag.tagCount, allAnimeCount)
                    } else{0}
                    userTags.set(tagId, userselectedTag)
                } while (tagcur.moveToNext())
            }
            tagcur.close()
        }
        return userTags
    }

    // Rarer tags score higher: 11 minus the number of 5% steps of all anime that the tag count exceeds
    private fun getCountForTag(tagCount: Int, allAnimeCount: Int): Int {
        // Thresholds are 0, N/20, 2N/20 ... 9N/20, where N is allAnimeCount. Each one that
        // tagCount exceeds subtracts 1. With N = 1000 and tagCount 120, the thresholds passed are
        // 0, 50 and 100, giving 8. A tagCount above 450 gives 1.
        var count = 11
        var sum = 0
        for(i in 0..9) {
            if(tagCount > sum) {
                count -= 1
            }
            // When N is below 20, N/20 is 0 and every threshold stays 0, so any positive tagCount
            // gives 1.
            sum += allAnimeCount / 20
        }
        return count
    }

    /**
     * Ids of 0 are skipped. Authors are processed before producers, so an id in both lists is
     * created from the author list and then gains one count from the producer list.
     */
    private fun getUserAuthorsForLikes(anime: Anime): HashMap<Int, Author> {
        val hashMap: HashMap<Int, Author> = HashMap()

        val authorsId: ArrayList<Int> = anime.authorsId
        val producersId: ArrayList<Int> = anime.producersId

        authorsId.forEach {
            if (it != 0) {
                if (hashMap.containsKey(it)) {
                    hashMap[it]?.addCount()
                    // Adds 2 for an author id that repeats within authorsId. Producers get 1 for
                    // the same case.
                    hashMap[it]?.addCount()
                } else {
                    hashMap.put(it, Author(it))
                }
            }
        }

        producersId.forEach {
            if (it != 0) {
                if (hashMap.containsKey(it)) {
                    hashMap[it]?.addCount()
                } else {
                    hashMap.put(it, Author(it))
                }
            }
        }
        return hashMap
    }
}
