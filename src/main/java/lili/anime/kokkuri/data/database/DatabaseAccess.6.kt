package lili.anime.kokkuri.data.database

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import io.reactivex.Observable
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.AnimeTags
import lili.anime.kokkuri.data.Notification
import lili.anime.kokkuri.data.Tag
import lili.anime.kokkuri.data.UserAnimeData
import lili.anime.kokkuri.presentation.application.App

/**
 * Read-only and update queries over the bundled anime database. Every public method opens the
 * connection, runs its queries and closes it again, and returns an empty or zero result when no
 * database handle is available.
 */
class DatabaseAccess {

    /**
     * Set by open() and checked for null before each query, so a failed open yields default
     * results instead of a crash.
     */
    private var database: SQLiteDatabase? = null

    @SuppressLint("Recycle")
    fun getStudioSeasonsIdList(studioId: String): List<Int> {
        val objectList = ArrayList<Int>()

        this.open()

        val db = this.database
        if (db != null) {
            // studio_id holds a ";"-separated list: LIKE only pre-filters, the exact match is checked below
            val query = "select DISTINCT s.id, s.studio_id from seasons s WHERE s.studio_id LIKE ? "
            val cursor = db.rawQuery(query, arrayOf("%$studioId%"))
            if (cursor != null) {
                if (cursor.count > 0) {
                    cursor.moveToFirst()

                    do {
                        val seasonId = cursor.getInt(0)
                        val studious: String = cursor.getString(1)
                        // Example: studioId "2" passes the LIKE filter on "12;3", but the split
                        // gives ["12", "3"], so the season is skipped. trim only strips the ends,
                        // so spaces around a ";" would also block a match.
                        val studiosArr = studious.trim { it <= ' ' }.split(";").toTypedArray()
                        for (studio in studiosArr) {
                            if (studio == studioId) {
                                objectList.add(seasonId)
                                // Stops after the first match so a season is added at most once,
                                // even if the studio id repeats in the list.
                                break
                            }
                        }
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
        }

        this.close()

        return objectList
    }

    @SuppressLint("Recycle")
    fun getStudio(studioId: String): String {
        this.open()

        // Stays "" when no studio row has this id.
        var result = ""

        var db = this.database
        if (db != null) {
            val query = "SELECT name FROM studious WHERE id = ?"
            val cursor = db.rawQuery(query, arrayOf(studioId))
            if (cursor != null) {
                cursor.moveToFirst()

                if (cursor.count > 0) {
                    result = cursor.getString(0)
                }
                cursor.close()
            }
        }
        this.close()

        return result
    }

    fun getReplacementsObservable(): Observable<HashMap<String, String>> {
        // fromCallable defers the query until subscription, so it runs on whatever scheduler the
        // subscriber picks.
        return Observable.fromCallable { getReplacements() }
    }

    private fun getReplacements(): HashMap<String, String> {
        // Any exception gets exactly one retry. A second failure propagates and reaches the
        // Observable as onError.
        try {
            return getReplacementsInner()
        } catch (ex: Exception) {
            return getReplacementsInner()
        }
    }

    @SuppressLint("Recycle")
    private fun getReplacementsInner(): HashMap<String, String> {
        val result = HashMap<String, String>()
        this.open()

        var db = this.database
        if (db != null) {
            var query = "SELECT original, mirror FROM replacements"
            var cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {
                cursor.moveToFirst()

                if (cursor.count > 0) {
                    do {
                        val original = cursor.getString(0)
                        val mirror = cursor.getString(1)

                        result[original] = mirror
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
        }

        // Also publishes the map globally as a side effect. Later calls replace it whole, and
        // duplicate originals keep the last mirror read.
        App.replacements = result

        this.close()

        return result
    }

    @SuppressLint("Recycle")
    fun getSeasonAnimeIdList(seasonId: Int): ArrayList<Int> {
        this.open()

        val objectList = ArrayList<Int>()

        var db = this.database
        if (db != null) {
            // Ordered by rating, highest first, so callers get the season's anime best-rated
            // first.
            val query = "SELECT DISTINCT a.id " +
                    "FROM anime a " +
                    "INNER JOIN anime_seasons ase ON ase.anime_id = a.id " +
                    "WHERE ase.season_id = ? " +
                    "ORDER BY a.raiting DESC"
            val cursor = db.rawQuery(query, arrayOf(seasonId.toString()))
            if (cursor != null) {
                if (cursor.count > 0) {
                    cursor.moveToFirst()

                    do {
                        objectList.add(cursor.getInt(0))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
        }

        this.close()

        return objectList
    }

    fun getAllAnimeObservable(): Observable<Boolean> {
        return Observable.fromCallable { getAllAnime() }
    }

    @SuppressLint("Recycle")
    private fun getAllAnime(): Boolean {
        this.open()

        val tagsDictionary = HashMap<Int, AnimeTags>()

        var db = this.database
        if (db != null) {
            // ORDER BY anime_id keeps each anime's tag rows contiguous, which the grouping loop
            // below depends on. Both queries exclude the same id so the two passes stay in step.
            val query = "SELECT DISTINCT at.anime_id, at.tag_id " +
                    "FROM anime a " +
                    "LEFT JOIN anime_tags at ON a.id = at.anime_id " +
                    "WHERE a.id <> 2200 " +
                    "ORDER BY at.anime_id"
            val cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {
                if (cursor.count > 0) {
                    cursor.moveToFirst()

                    // An animeId of 0 marks "no group started yet". This relies on real anime ids
                    // never being 0.
                    var current = AnimeTags(0)

                    do {
                        val animeId = cursor.getInt(0)

                        // A new id closes the previous group, and its tags are stored only at that
                        // point.
                        if (current.animeId != animeId) {
                            if (current.animeId != 0) {
                                tagsDictionary[current.animeId] = current
                            }
                            current = AnimeTags(animeId)
                        }

                        current.addTag(cursor.getInt(1))
                    } while (cursor.moveToNext())

                    // The loop stores a group only when the id changes, so the last group has to
                    // be stored here.
                    tagsDictionary[current.animeId] = current
                }
                cursor.close()
            }
        }

        db = this.database

        if (db != null) {
            val query = "SELECT a.id, a.name_japan, a.name, a.year, a.alter_name, " +
                    "ar.min_age, a.size, a.raiting, ua.favorite, ua.status, ua.id, a.base_id, a.author_id, a.producer_id " +
                    " FROM anime a " +
                    "LEFT JOIN user_anime ua ON a.id = ua.anime_id " +
                    "LEFT JOIN age_raiting ar ON a.age_id = ar.id WHERE a.id <> 2200"
            val cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {
                if (cursor.count > 0) {
                    cursor.moveToFirst()

                    var current = AnimeTags(0)

                    do {
                        val animeId = cursor.getInt(0)

                        // Anime with no entry from the tag pass still get an entry here, so every
                        // anime row ends up in the dictionary.
                        if (tagsDictionary[animeId] == null) {
                            tagsDictionary[animeId] = AnimeTags(animeId)
                        }

                        val animeModel = tagsDictionary[animeId]
                        animeModel?.let {
                            val japanName = cursor.getString(1)
                            val name = cursor.getString(2)
                            val year = cursor.getInt(3)
                            val alterName = cursor.getString(4)
                            val minAge = cursor.getInt(5)
                            val size = cursor.getInt(6)
                            val raiting = cursor.getDouble(7)
                            val favorite = cursor.getInt(8) == 1
                            val status = cursor.getInt(9)
                            val userAnimeId = cursor.getInt(10)
                            val baseId = cursor.getInt(11)
                            val authors = cursor.getString(12)
                            val producers = cursor.getString(13)

                            it.anime = Anime(animeId, japanName, name, year, alterName, minAge, size, raiting, favorite, status, userAnimeId, baseId, authors, producers)
                        }
                    } while (cursor.moveToNext())

                    tagsDictionary[current.animeId] = current
                }
                cursor.close()
            }
        }
        this.close()

        // Replaces the global map consumed by getAllNewestAnime, so this must run before that
        // method.
        App.allAnime = tagsDictionary

        return true
    }

    @SuppressLint("Recycle")
    fun getSeasonIdByAnime(animeId: Int): Int {
        this.open()

        // Stays 0 when no season has this anime as its main anime. If several do, only the first
        // row is used.
        var seasonId = 0

        var db = this.database
        if (db != null) {
            val query = "SELECT DISTINCT s.id " +
                    "FROM seasons s " +
                    "WHERE s.anime_main_id = ? "
            val cursor = db.rawQuery(query, arrayOf(animeId.toString()))
            if (cursor != null) {
                cursor.moveToFirst()

                if (cursor.count > 0) {
                    seasonId = cursor.getInt(0)
                }
                cursor.close()
            }
        }

        this.close()

        return seasonId
    }

    @SuppressLint("Recycle")
    fun getAllNotifications(): ArrayList<Notification> {
        this.open()

        val objectList = ArrayList<Notification>()

        var db = this.database
        if (db != null) {
            // Sorted by season_id so each season's notification types come back as one run of
            // rows, grouped below into one Notification.
            val query = "SELECT DISTINCT n.season_id, n.notif_type " +
                    "FROM notifications n " +
                    "ORDER BY n.season_id"
            val cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {
                // Starting at 0 makes the first row take the change branch, so the first season's
                // object is built there. The default relies on season ids never being 0.
                var currentId = 0
                var currentObject: Notification? = null
                if (cursor.count > 0) {
                    cursor.moveToFirst()

                    val seasonId = cursor.getInt(0)

                    // Notifications are built only for seasons already present in App.allSeasons,
                    // so that map must be loaded first.
                    val season = App.allSeasons[seasonId]
                    if (season != null) {
                        currentObject = Notification(seasonId, season)
                    }

                    do {
                        val newSeasonId = cursor.getInt(0)

                        if (newSeasonId != currentId) {
                            if (currentId != 0 && currentObject != null) {
                                objectList.add(currentObject)
                            }

                            currentId = newSeasonId

                            val nextSeason = App.allSeasons[newSeasonId]
                            if (nextSeason != null) {
                                currentObject = Notification(newSeasonId, nextSeason)
                            }
                        }

                        if (currentObject != null) {
                            currentObject.addNotification(cursor.getInt(1))
                        }

                    } while (cursor.moveToNext())

                    // The last season's group is only flushed here, because the loop adds a group
                    // only when the id changes.
                    if (currentObject != null) {
                        objectList.add(currentObject)
                    }
                }

                cursor.close()
            }
        }

        this.close()

        return objectList
    }

    @SuppressLint("Recycle")
    fun getNewNotifications(): ArrayList<Notification> {
        this.open()

        val objectList = ArrayList<Notification>()

        var db = this.database
        if (db != null) {
            // Same grouping as getAllNotifications, limited to notifications still flagged new.
            val query = "SELECT DISTINCT n.season_id, n.notif_type " +
                    "FROM notifications n " +
                    "WHERE n.new = 1 " +
                    "ORDER BY n.season_id"
            val cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {
                var currentId = 0
                var currentObject: Notification? = null
                if (cursor.count > 0) {
                    cursor.moveToFirst()

                    val seasonId = cursor.getInt(0)

                    val season = App.allSeasons[seasonId]
                    if (season != null) {
                        currentObject = Notification(seasonId, season)
                    }

                    do {
                        val newSeasonId = cursor.getInt(0)

                        if (newSeasonId != currentId) {
                            if (currentId != 0 && currentObject != null) {
                                objectList.add(currentObject)
                            }

                            currentId = newSeasonId

                            val nextSeason = App.allSeasons[newSeasonId]
                            if (nextSeason != null) {
                                currentObject = Notification(newSeasonId, nextSeason)
                            }
                        }

                        if (currentObject != null) {
                            currentObject.addNotification(cursor.getInt(1))
                        }

                    } while (cursor.moveToNext())

                    if (currentObject != null) {
                        objectList.add(currentObject)
                    }
                }

                cursor.close()
            }
        }

        this.close()

        return objectList
    }

    @SuppressLint("Recycle")
    fun getNewNotificationsCount(): Int {
        this.open()

        var result = 0

        var db = this.database
        if (db != null) {
            // The subquery is DISTINCT on season_id, so this counts seasons with new
            // notifications, not notification rows.
            val query = "SELECT count(ns.season_id) " +
                    "FROM (SELECT DISTINCT n.season_id FROM notifications n WHERE n.new = 1) ns"
            val cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {
                cursor.moveToFirst()

                if (cursor.count > 0) {
                    result = cursor.getInt(0)
                }
                cursor.close()
            }
        }

        this.close()

        return result
    }

    @SuppressLint("Recycle")
    fun getAllNotificationsCount(): Int {
        this.open()

        var result = 0

        var db = this.database
        if (db != null) {
            // Counts distinct seasons that have any notification at all.
            val query = "SELECT count(ns.season_id) " +
                    "FROM (SELECT DISTINCT n.season_id FROM notifications n) ns"
            val cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {
                cursor.moveToFirst()

                if (cursor.count > 0) {
                    result = cursor.getInt(0)
                }
                cursor.close()
            }
        }

        this.close()

        return result
    }

    @SuppressLint("Recycle")
    fun setNotificationOld(seasonId: Int) {
        this.open()

        var result = 0

        var cursor: Cursor? = null
        var db = this.database
        if (db != null) {
            val query = "SELECT count(n.id) FROM notifications n WHERE n.new = 1 AND n.season_id = ?"
            cursor = db.rawQuery(query, arrayOf(seasonId.toString()))
        }

        if (cursor != null) {
            cursor.moveToFirst()

            result = cursor.count
            cursor.close()
        }

        if (result > 0) {
            db = this.database
            if (db != null) {
                // Clears the new flag on every notification of the season, not just one.
                val query = "UPDATE notifications SET new = 0 WHERE season_id = ?"
                cursor = db.rawQuery(query, arrayOf(seasonId.toString()))
                if (cursor != null) {
                    // rawQuery does not run the statement until the cursor is read. moveToFirst
                    // forces the UPDATE to execute before the cursor is closed.
                    cursor.moveToFirst()
                    cursor.close()
                }
            }
        }

        this.close()
    }

    @SuppressLint("Recycle")
    fun deleteNotifications(seasonId: Int) {
        this.open()

        var result = 0

        var cursor: Cursor? = null
        var db = this.database
        if (db != null) {
            val query = "SELECT count(n.id) FROM notifications n WHERE n.new = 1 AND n.season_id = ?"
            cursor = db.rawQuery(query, arrayOf(seasonId.toString()))
        }

        if (cursor != null) {
            cursor.moveToFirst()

            result = cursor.count
            cursor.close()
        }

        if (result > 0) {
            db = this.database
            if (db != null) {
                // Removes every notification of the season, new or not.
                val query = "DELETE FROM notifications WHERE season_id = ?"
                cursor = db.rawQuery(query, arrayOf(seasonId.toString()))
                if (cursor != null) {
                    // As in setNotificationOld, reading the cursor is what makes the DELETE
                    // actually run.
                    cursor.moveToFirst()
                    cursor.close()
                }
            }
        }

        this.close()
    }

    @SuppressLint("Recycle")
    fun getAllUserTags(): ArrayList<Tag> {
        val tagsList = ArrayList<Tag>()

        this.open()

        val db = this.database
        if (db != null) {
            // allcount is the number of anime per tag. usercount counts only anime in the user's
            // list, meaning status 2 to 4 or marked favorite.
            val query = "SELECT allcount.tag_id tagid, tg.name, allcount.ca aall, usercount.ca uall " +
                    "FROM (" +
                    "SELECT t.tag_id, count(t.anime_id) ca FROM anime_tags t GROUP BY t.tag_id) allcount " +
                    "LEFT JOIN (" +
                    "SELECT t.tag_id, count(t.anime_id) ca " +
                    "FROM anime_tags t " +
                    "WHERE t.anime_id  in " +
                    "(SELECT ua.anime_id FROM user_anime ua WHERE (ua.status > 1 AND ua.status < 5) OR ua.favorite = 1) " +
                    "GROUP BY t.tag_id) usercount ON allcount.tag_id = usercount.tag_id " +
                    "LEFT JOIN tags tg ON allcount.tag_id = tg.id"
            val cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {
                cursor.moveToFirst()

                if (cursor.count > 0) {
                    do {
                        val tagId = cursor.getInt(0)
                        val name = cursor.getString(1)

                        val tag = Tag(tagId, name)
                        tag.tagCount = cursor.getInt(2)
                        tag.userCount = cursor.getInt(3)

                        // A zero tagCount would divide by zero, and a zero userCount gives 0
                        // anyway.
                        if (tag.userCount == 0 || tag.tagCount <= 0) {
                            tag.percentFromAll = 0
                        } else {
                            // Integer division truncates. Example: userCount 3 and tagCount 8 give
                            // 300 / 8 = 37.
                            tag.percentFromAll = tag.userCount * 100 / tag.tagCount
                        }

                        tagsList.add(tag)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
        }

        this.close()

        return tagsList
    }

    @SuppressLint("Recycle")
    fun getAllUserAnimeCount(): Int {
        this.open()

        var result = 0

        val db = this.database
        if (db != null) {
            // "In the user's list" here means status 2 or 3 or favorite. That is narrower than the
            // status range used in getAllUserTags.
            val query = "SELECT count(ua.anime_id) ca " +
                    " FROM user_anime ua " +
                    " WHERE status = 2 or status = 3 or favorite = 1"
            val cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {

                cursor.moveToFirst()

                if (cursor.count > 0) {
                    result = cursor.getInt(0)
                }
                cursor.close()
            }
        }

        this.close()

        return result
    }

    fun getAllNewestAnimeObservable(showWillWatch: Boolean): Observable<ArrayList<Anime>> {
        return Observable.fromCallable { getAllNewestAnime(showWillWatch) }
    }

    @SuppressLint("Recycle")
    fun getAllNewestAnime(showWillWatch: Boolean): ArrayList<Anime> {
        val objectList = ArrayList<Anime>()
        this.open()


        val db = this.database
        if (db != null) {
            // Newest first, and highest-rated within a year. Only ids above the 7.5 rating cut are
            // read.
            val query = "select id from anime " +
                    "where raiting > 7.5 and id <> 2200 " +
                    "order by  year desc, raiting desc"
            val cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {
                cursor.moveToFirst()

                if (cursor.count > 0 && objectList.size < 101) {

                    do {
                        val animeId = cursor.getInt(0)
                        // Uses the cached App.allAnime map, so ids not loaded by getAllAnime are
                        // skipped silently.
                        val animeTags = App.allAnime[animeId]
                        if (animeTags != null) {
                            val anime = animeTags.anime
                            if (anime != null) {
                                // Anime the user already marked favorite or gave status 2 or
                                // higher are left out of the suggestions.
                                if (anime.favorite || anime.status >= 2) {
                                    continue
                                }
                                // Status 1 anime are included only when the caller asks for them.
                                if (anime.status == 1) {
                                    if (!showWillWatch) {
                                        continue
                                    }
                                }

                                objectList.add(anime)
                            }
                        }

                    } while (cursor.moveToNext())
                }

                cursor.close()
            }
        }
        this.close()

        return objectList
    }

    @SuppressLint("Recycle")
    fun getUserAnimeCount(): Int {
        this.open()

        var result = 0

        val db = this.database
        if (db != null) {
            val query = "select count(id) from user_anime where status = 2 or status = 3 or favorite = 1 "
            val cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {

                cursor.moveToFirst()

                if (cursor.count > 0) {
                    result = cursor.getInt(0)
                }
                cursor.close()
            }
        }
        this.close()

        return result
    }

    val userInfo: UserAnimeData
        get() {
            val animeInUser = UserAnimeData()

            // Opens one connection around all the per-category statistics, so they are read in a
            // single open/close span.
            this.open()

            animeInUser.time = this.getUserAnimeTime()
            animeInUser.userRaitingArr = this.getUserRaitingArr()
            animeInUser.userYearArr = this.getUserYears()
            animeInUser.userAge = this.getUserAges()
            animeInUser.userAuthors = this.getUserAuthors()
            animeInUser.userSeriesArr = this.getUserSeriesArr()

            this.close()

            return animeInUser
        }
}
