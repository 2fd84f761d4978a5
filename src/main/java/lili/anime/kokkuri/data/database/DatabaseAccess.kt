/*
 * Keeps one SQLite database with the anime catalogue (anime, seasons, tags, authors, studios,
 * franchises, replacements) and the user's own rows (user_anime, user_seasons, notifications), and
 * builds app objects and statistics from it. Sync batches of API response models go through the
 * save*List methods into the set* upsert helpers, which write SQL and, in the same call, patch the
 * in-memory maps App.allAnime, App.allSeasons and App.replacements. Loaders such as getAllAnime,
 * getAllSeasons and getReplacementsInner rebuild those maps from the tables. Several readers
 * (notifications, newest anime, likes) look objects up in the maps, so the loaders have to run
 * first. User actions (status, favorite, score, watched series) rewrite the user rows and push the
 * row id back into the cached objects, while the statistics methods turn user rows into display
 * strings and into weight maps keyed by RAITING, YEAR, SERIESINFO, age, tag and author.
 */
package lili.anime.kokkuri.data.database

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan

import io.reactivex.Observable
import io.reactivex.ObservableSource

import java.util.Collections

import lili.anime.kokkuri.data.Age
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.AnimeTags
import lili.anime.kokkuri.data.Author
import lili.anime.kokkuri.data.Base
import lili.anime.kokkuri.data.Notification
import lili.anime.kokkuri.data.RAITING
import lili.anime.kokkuri.data.SERIESINFO
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.data.Studio
import lili.anime.kokkuri.data.Tag
import lili.anime.kokkuri.data.UserAnime
import lili.anime.kokkuri.data.UserAnimeData
import lili.anime.kokkuri.data.YEAR
import lili.anime.kokkuri.data.api.model.AnimeExtraResponse
import lili.anime.kokkuri.data.api.model.AnimeResponse
import lili.anime.kokkuri.data.api.model.AnimeSeasonsResponse
import lili.anime.kokkuri.data.api.model.AuthorsResponse
import lili.anime.kokkuri.data.api.model.FranchiseResponse
import lili.anime.kokkuri.data.api.model.ReplacesResponse
import lili.anime.kokkuri.data.api.model.SeasonsResponse
import lili.anime.kokkuri.data.api.model.StudioResponse
import lili.anime.kokkuri.data.api.model.TagResponse
import lili.anime.kokkuri.data.api.model.UserAnimeModel
import lili.anime.kokkuri.data.api.model.UserProfileResponse
import lili.anime.kokkuri.data.api.model.UserSeasonModel
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.component.WordSpan
import lili.anime.kokkuri.presentation.screen.clicklisteners.WordClickListener
import lili.anime.kokkuri.presentation.utils.Constants

/**
 * Read-only and update queries over the bundled anime database, including the user's statistics.
 *
 * Each public call opens the database and closes it again. The private helpers assume open() was
 * already called.
 *
 * Every query goes through `database?`, so while it is null each query is skipped and the method
 * returns its empty value (0, "", "0 мин", "неизвестно", an empty list or map) instead of
 * throwing.
 *
 * Each save method runs its whole batch in one transaction. The returned timestamp is the last
 * item's, so the list order decides which value comes back.
 *
 * Every cursor is closed by hand.
 */
@SuppressLint("Recycle")
class DatabaseAccess(var context: Context) {
    /**
     * Built once per instance from the context. Every open() asks it for writableDatabase, and
     * SQLiteOpenHelper returns the same instance until that instance is closed. Because each
     * public method closes the database at its end, the next public call gets a newly opened
     * instance from the helper.
     */
    private var openHelper: SQLiteOpenHelper = DatabaseOpenHelper(context)
    /**
     * Set by open(). All access goes through ?. while this is null, so queries are skipped and
     * methods return their initial defaults: empty lists, 0, "" or false.
     */
    private var database: SQLiteDatabase? = null

    // открыть базу данных
    private fun open() {
        // Must run before any query. Every public method closes the shared instance at its end, so
        // public methods here must not call one another between their own open() and close(). An
        // inner close() would shut the database the outer method is still using.
        this.database = this.openHelper.writableDatabase
    }

    // закрыть базу данных
    private fun close() {
        // close() leaves the field pointing at the closed instance rather than nulling it. The
        // next open() overwrites it with whatever instance the helper returns.
        if (this.database != null) {
            this.database?.close()
        }
    }

    // получить стартовый год самых древних аниме
    fun getStartYear(): Observable<Int> {
        // fromCallable defers the query until subscription and emits the single Int, or signals
        // onError if the callable throws. getEndYear, getStartRait and getEndRait use the same
        // pattern.
        return Observable.fromCallable { getStartYearDB() }
    }

    // метод получения стартового года в БД
    @SuppressLint("Recycle")
    private fun getStartYearDB(): Int {
        var startYear = 0
        open()
        // An aggregate without GROUP BY always yields exactly one row in SQLite, so cursor.count
        // is 1 here even when the table is empty. The row with id 2200 is left out of this query
        // and of the other catalogue range and listing queries below.
        val cursor = database?.rawQuery("SELECT min(year) FROM anime WHERE id <> 2200", arrayOf())
        if (database != null && cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) startYear = cursor.getInt(0)
            cursor.close()
        }
        close()
        return startYear
    }

    // получить конечный год самых новых аниме
    fun getEndYear(): Observable<Int> {
        return Observable.fromCallable { getEndYearDB() }
    }

    // метод получения конечного года в БД
    @SuppressLint("Recycle")
    private fun getEndYearDB(): Int {
        var endYear = 0
        open()
        // Mirror of getStartYearDB using max(). Together the two give the year range; for example,
        // a min of 1963 and a max of 2021 bound a filter to 1963..2021.
        val cursor = database?.rawQuery("SELECT max(year) FROM anime WHERE id <> 2200", arrayOf())
        if (database != null && cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) endYear = cursor.getInt(0)
            cursor.close()
        }
        close()
        return endYear
    }

    // получить стартовый рейтинг самых непопулярных аниме
    fun getStartRait(): Observable<Double> {
        return Observable.fromCallable { getStartRaitDB() }
    }

    // метод получения стартового рейтинга в БД
    @SuppressLint("Recycle")
    private fun getStartRaitDB(): Double {
        var startRait = 0.0
        open()
        // Same shape as the year queries but read with getDouble, since raiting holds fractional
        // values. Paired with getEndRaitDB it bounds a rating range such as 3.1..9.2.
        val cursor = database?.rawQuery(
            "SELECT min(raiting) FROM anime WHERE id <> 2200",
            arrayOf()
        )
        if (database != null && cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) startRait = cursor.getDouble(0)
            cursor.close()
        }
        close()
        return startRait
    }

    // получить конечный рейтинг самых популярных аниме
    fun getEndRait(): Observable<Double> {
        return Observable.fromCallable { getEndRaitDB() }
    }

    // метод получения конечного рейтинга в БД
    @SuppressLint("Recycle")
    private fun getEndRaitDB(): Double {
        var endRait = 0.0
        open()
        // Upper rating bound, taken from the same rows that getStartRaitDB reads.
        val cursor = database?.rawQuery(
            "SELECT max(raiting) FROM anime WHERE id <> 2200",
            arrayOf()
        )
        if (database != null && cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) endRait = cursor.getDouble(0)
            cursor.close()
        }
        close()
        return endRait
    }

    // получить количество аниме в тэге
    @SuppressLint("Recycle")
    fun getCountTag(tagId: Int): Int {
        var res = 0
        open()
        // Counts link rows in anime_tags for the tag. For example, links (1,5), (2,5) and (9,5)
        // give 3 for tag 5, and count(*) returns 0 rather than an empty cursor when nothing
        // matches.
        val cursor = database?.rawQuery(
            "SELECT count(*) from anime_tags where tag_id=?",
            arrayOf("$tagId")
        )
        if (database != null && cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) res = cursor.getInt(0)
            cursor.close()
        }
        close()
        return res
    }

    // получить вопрос тэга
    @SuppressLint("Recycle")
    fun getTagQuestion(tagId: Int): String {
        var res = ""
        open()
        // Returns the question column of the tag, or "" when no tags row has the id.
        val cursor = database?.rawQuery("SELECT question FROM tags WHERE id = ?", arrayOf("$tagId"))
        if (database != null && cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) {
                res = cursor.getString(0)
            }
            cursor.close()
        }
        close()
        return res
    }

    // получить максимальный id тэга
    @SuppressLint("Recycle")
    fun getMaxTag(): Int {
        var tag = 0
        open()
        // Highest tag id. It stays 0 when database is null, and with an empty tags table max()
        // still returns its single row.
        val cursor = database?.rawQuery("SELECT max(id) FROM tags", arrayOf())
        if (database != null && cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) tag = cursor.getInt(0)
            cursor.close()
        }
        close()
        return tag
    }

    // получить аниме
    fun getAnime(animeId: Int): Anime? {
        // Wraps getAnimeInnerFunc in one open/close pair, so the main query and all the author
        // lookups share one open database. Returns null when no anime row has the id.
        open()
        val anime = getAnimeInnerFunc(animeId)
        close()
        return anime
    }

    // получить аниме
    @SuppressLint("Recycle")
    private fun getAnimeInnerFunc(animeId: Int): Anime? {
        var anime: Anime? = null
        var authorsStr = ""
        var producersStr = ""
        // Returns one row per anime through three LEFT JOINs. The user, age and base columns are
        // NULL when the anime has no user_anime, age_raiting or base row, and the anime still
        // comes back. author_id and producer_id are text holding ';'-separated author ids.
        val cursor = database?.rawQuery(
            "SELECT a.name_japan, a.name, a.description, a.year, a.video, ar.min_age, a.size, a.raiting, "+
                    "ua.favorite, ua.status, ua.id, ua.score, a.base_id, b.name, a.author_id, a.producer_id " +
                    " FROM anime a LEFT JOIN user_anime ua " +
                    "ON a.id = ua.anime_id LEFT JOIN age_raiting ar ON a.age_id = ar.id " +
                    "LEFT JOIN base b ON b.id = a.base_id WHERE a.id=?", arrayOf("$animeId")
        )
        if (database != null && cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) {
                val nameJapan = cursor.getString(0)
                val nameRus = cursor.getString(1)
                val description = cursor.getString(2)
                val year = cursor.getInt(3)
                val video = cursor.getString(4)
                val ageRaiting = cursor.getInt(5)
                val size = cursor.getInt(6)
                val raiting = cursor.getDouble(7)
                val favorite = cursor.getInt(8) == 1
                val status = cursor.getInt(9)
                val collectUserId = cursor.getInt(10)
                // The constructor takes the twelve values read above. score, baseId and base are
                // assigned on the built object afterwards, and the two id strings are kept for the
                // lookups below.
                anime = Anime(
                    animeId, nameJapan, nameRus, description,
                    year, video, ageRaiting, size, raiting,
                    favorite, status, collectUserId
                )
                anime.score = cursor.getInt(11)
                anime.baseId = cursor.getInt(12)
                anime.base = cursor.getString(13)
                // The raw id strings are kept and resolved only after this cursor is closed, so
                // the per-id author queries never run while the main cursor is open.
                authorsStr = cursor.getString(14)
                producersStr = cursor.getString(15)
            }
            cursor.close()
        }
        if (anime != null) {
            // The value '0' marks an anime with no authors, and then the lists stay as the Anime
            // constructor set them. Otherwise '3;17' gives authorsId [3, 17] plus one authors
            // lookup per id. An id with no authors row keeps its place in authorsId but adds no
            // name, so authors and authorsId can differ in length.
            if (authorsStr != "0") {
                val authorsString = authorsStr.split(";")
                val authorsList = ArrayList<String>()
                val authorsIdList = ArrayList<Int>()
                for (authId in authorsString) {
                    // toInt() throws NumberFormatException on a non-numeric piece, such as the
                    // empty piece a trailing ';' produces. The exception leaves getAnime before
                    // its close() runs.
                    authorsIdList.add(authId.toInt())
                    val cursor =
                        database?.rawQuery("SELECT author FROM authors WHERE id = ?", arrayOf(authId))
                    if (database != null && cursor != null) {
                        cursor.moveToFirst()
                        if (cursor.count > 0) {
                            authorsList.add(cursor.getString(0))
                        }
                        cursor.close()
                    }
                }
                anime.authors = authorsList
                anime.authorsId = authorsIdList
            }
            // Producers follow the same '0' and split rules and read their names from the same
            // authors table.
            if (producersStr != "0") {
                val producersString = producersStr.split(";")
                val producersList = ArrayList<String>()
                val producersIdList = ArrayList<Int>()
                for (prodId in producersString) {
                    producersIdList.add(prodId.toInt())
                    val cursor =
                        database?.rawQuery("SELECT author FROM authors WHERE id = ?", arrayOf(prodId))
                    if (database != null && cursor != null) {
                        cursor.moveToFirst()
                        if (cursor.count > 0) {
                            producersList.add(cursor.getString(0))
                        }
                        cursor.close()
                    }
                }
                anime.producers = producersList
                anime.producersId = producersIdList
            }
        }
        return anime
    }

    // получение всех названий тэгов
    @SuppressLint("Recycle")
    fun getAllTagsNames(tagsId: ArrayList<Int>): ArrayList<Tag> {
        open()
        val tagsList = ArrayList<Tag>()
        // The output follows the order of tagsId, with one query per id. Ids with no tags row are
        // dropped, so [4, 99, 2] with no tag 99 yields two Tag objects, and a repeated id yields a
        // repeated Tag.
        for (id in tagsId) {
            val cursor = database?.rawQuery(
                "SELECT t.name, t.alter_name, t.info " +
                        "FROM tags t WHERE t.id = ?",
                arrayOf("$id")
            )
            if (database != null && cursor != null) {
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    tagsList.add(
                        Tag(
                            id, cursor.getString(0),
                            cursor.getString(1), cursor.getString(2)
                        )
                    )
                }
                cursor.close()
            }
        }
        close()
        return tagsList
    }

    // получить тэг
    @SuppressLint("Recycle")
    fun getTag(tagId: Int): String {
        var res = ""
        open()
        // Name of the tag, "" when the id is unknown.
        val cursor = database?.rawQuery("SELECT name FROM tags WHERE id = ?", arrayOf("$tagId"))
        if (database != null && cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) res = cursor.getString(0)
            cursor.close()
        }
        close()
        return res
    }

    // получить информацию о тэге
    @SuppressLint("Recycle")
    fun getTagInfo(tagId: Int): String {
        var res = ""
        open()
        // The info text of the tag, "" when the id is unknown.
        val cursor = database?.rawQuery("SELECT info FROM tags WHERE id = ?", arrayOf("$tagId"))
        if (database != null && cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) res = cursor.getString(0)
            cursor.close()
        }
        close()
        return res
    }

    // получение тэгов для детальной страницы аниме
    @SuppressLint("Recycle")
    fun getStringAnimeTags(animeId: Int, clickListener: WordClickListener): Spannable {
        open()
        // With no linked tags, or while database is null, this empty builder is what comes back.
        var animeTags = SpannableStringBuilder()
        // The WHERE on at.anime_id turns the LEFT JOIN into an inner match, so only tags linked to
        // this anime return. DISTINCT lists each tag once, in name order.
        val cursor = database?.rawQuery(
            "SELECT DISTINCT t.name FROM tags t LEFT JOIN anime_tags at " +
                    "ON tag_id = t.id WHERE at.anime_id = ? ORDER BY t.name",
            arrayOf("$animeId")
        )
        if (database != null && cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) {
                // The first name starts the builder, and each later name is appended after ',  '
                // (a comma and two spaces), with its spans placed by counting back from the end.
                // For example, 'Action' gets spans over 0..6, and appending ',  Drama' makes the
                // length 14, so Drama gets 14-5 = 9..14.
                animeTags = SpannableStringBuilder(cursor.getString(0))
                // WordSpan, which carries the tag name and the click listener, and UnderlineSpan
                // cover the same range, so the separators between names carry neither span.
                animeTags.setSpan(
                    WordSpan(cursor.getString(0), clickListener), 0, animeTags.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                animeTags.setSpan(
                    UnderlineSpan(), 0, animeTags.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                while (cursor.moveToNext()) {
                    animeTags.append(",  ").append(cursor.getString(0))
                    animeTags.setSpan(
                        WordSpan(cursor.getString(0), clickListener),
                        animeTags.length - cursor.getString(0).length,
                        animeTags.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    animeTags.setSpan(
                        UnderlineSpan(), animeTags.length - cursor.getString(0).length,
                        animeTags.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            cursor.close()
        }
        close()
        return animeTags
    }

    // сохранение тэга из объекта ответа: добавить новый или обновить существующий
    @SuppressLint("Recycle")
    fun setTag(tagResponse: TagResponse) {
        // Does not call open(), because it runs inside the database and transaction opened by
        // saveTagsList. It checks for the id first and then either inserts or updates, so a tag
        // that arrives twice in one batch ends up as one row holding the later values.
        var count = 0
        val cursorRead =
            database?.rawQuery("SELECT id FROM tags WHERE id = ?", arrayOf("${tagResponse.id}"))
        if (database != null && cursorRead != null) {
            cursorRead.moveToFirst()
            count = cursorRead.count
            cursorRead.close()
        }
        var cursor: Cursor? = null
        if (count == 0) {
            cursor = database?.rawQuery(
                "INSERT INTO tags (id, name, question, alter_name, info) " +
                        "VALUES (?, ?, ?, ?, ?)",
                arrayOf("${tagResponse.id}", tagResponse.name, tagResponse.question, tagResponse.alterName, tagResponse.info)
            )
        } else {
            cursor = database?.rawQuery(
                "UPDATE tags SET name = ?, question = ?, alter_name = ?, " +
                        "info = ? WHERE id = ?",
                arrayOf(tagResponse.name, tagResponse.question, tagResponse.alterName, tagResponse.info, "${tagResponse.id}")
            )
        }
        if (cursor != null) {
            cursor.moveToFirst()
            cursor.close()
        }
    }

    // функция перезаписи тэгов в базе
    fun saveTagsList(tagsResponces: ArrayList<TagResponse>): String {
        // On any throw from setTag, the catch ends the transaction without it being marked
        // successful, so SQLite rolls back every row of the batch, and "" is returned just as for
        // an empty list. For example, responses stamped t1, t2 and t3 that all succeed return t3.
        var tagsTimestamp = ""
        try {
            open()
            // начинаем транзакцию
            database?.beginTransaction()
            for (res in tagsResponces) {
                setTag(res)
            }

            // подтверждаем транзакцию
            database?.setTransactionSuccessful()
            if (tagsResponces.isNotEmpty()) tagsTimestamp =
                tagsResponces[tagsResponces.size - 1].timestamp
        } catch (e: Throwable) {
            // отменяем транзакцию
            database?.endTransaction()
            close()
            return ""
        }
        // завершаем транзакцию
        database?.endTransaction()
        close()
        return tagsTimestamp
    }

    // функция перезаписи аниме в базе
    fun saveAnimeList(animeResponses: ArrayList<AnimeResponse>): String {
        // Same commit and rollback rules as saveTagsList. setAnime also edits App.allAnime for
        // every item, and any in-memory edits made before a failure stay in place after the
        // rollback.
        var animeTimestamp = ""
        try {
            open()
            // начинаем транзакцию
            database?.beginTransaction()

            for (res in animeResponses) {
                setAnime(res)
            }

            // подтверждаем транзакцию
            database?.setTransactionSuccessful()
            if (animeResponses.isNotEmpty()) animeTimestamp =
                animeResponses[animeResponses.size - 1].timestamp
        } catch (e: Throwable) {
            // отменяем транзакцию
            database?.endTransaction()
            close()
            return ""
        }
        // завершаем транзакцию
        database?.endTransaction()
        close()
        return animeTimestamp
    }

    // функция перезаписи авторов в базе
    fun saveAuthorsList(authorsResponses: ArrayList<AuthorsResponse>): String {
        // Same pattern as saveTagsList, with setAuthor as the upsert for each item.
        var authorsTimestamp = ""
        try {
            open()
            // начинаем транзакцию
            database?.beginTransaction()

            for (res in authorsResponses) {
                setAuthor(res)
            }

            // подтверждаем транзакцию
            database?.setTransactionSuccessful()
            if (authorsResponses.isNotEmpty()) authorsTimestamp =
                authorsResponses[authorsResponses.size - 1].timestamp
        } catch (e: Throwable) {
            // отменяем транзакцию
            database?.endTransaction()
            close()
            return ""
        }
        // завершаем транзакцию
        database?.endTransaction()
        close()
        return authorsTimestamp
    }

    //сохранение списка студий
    fun saveStudiousList(studioResponses: ArrayList<StudioResponse>): String {
        // Unlike the three methods above, endTransaction and close() sit in finally, so they run
        // both after success and after the catch's return. The "" from the catch is still the
        // value the caller receives.
        var timestamp = ""
        try {
            open()
            database?.beginTransaction()
            for (studioResponse in studioResponses) {
                setStudio(studioResponse)
            }
            database?.setTransactionSuccessful()
            if (!studioResponses.isEmpty())
                timestamp = studioResponses[studioResponses.size - 1].timestamp
        } catch (e: Throwable) {
            return ""
        } finally {
            database?.endTransaction()
            close()
        }
        return timestamp
    }

    /**
     * Runs a batch of setAnimeExtra calls with the finally pattern of saveStudiousList.
     */
    fun saveAnimeExtraList(animeExtraResponses: ArrayList<AnimeExtraResponse>): String {
        var timestamp = ""
        try {
            open()
            database?.beginTransaction()
            for (animeExtraResponse in animeExtraResponses) {
                setAnimeExtra(animeExtraResponse)
            }
            database?.setTransactionSuccessful()
            if (!animeExtraResponses.isEmpty())
                timestamp = animeExtraResponses[animeExtraResponses.size - 1].timestamp
        } catch (e: Throwable) {
            return ""
        } finally {
            database?.endTransaction()
            close()
        }
        return timestamp
    }

    /**
     * setSeason can insert notification rows as well as season rows, and all of them commit or
     * roll back together in this one transaction.
     */
    fun saveSeasonList(seasonsResponses: ArrayList<SeasonsResponse>): String {
        var timestamp = ""
        try {
            open()
            database?.beginTransaction()
            for (seasonsResponse in seasonsResponses) {
                setSeason(seasonsResponse)
            }
            database?.setTransactionSuccessful()
            if (!seasonsResponses.isEmpty())
                timestamp = seasonsResponses[seasonsResponses.size - 1].timestamp
        } catch (e: Throwable) {
            return ""
        } finally {
            database?.endTransaction()
            close()
        }
        return timestamp
    }

    /**
     * Upserts one season and records notifications for changes. The stored size, year, status,
     * anons_date and series_done are read before any write, because after the UPDATE the old
     * values are gone. The response's video is rewritten in place (trimmed, with each pair of
     * spaces made one, so 'a  b' becomes 'a b'), which also changes the caller's object. It runs
     * inside saveSeasonList's transaction and does not open the database.
     */
    @SuppressLint("Recycle")
    private fun setSeason(seasonsResponse: SeasonsResponse) {
        //убираем лишние пробелы в видео
        seasonsResponse.video = seasonsResponse.video.trim().replace("  ", " ")


        var oldSeriesCount = 0
        var oldSeasonYear = 0
        var oldSeasonStatus = 0
        var oldSeasonAnonsDate = ""
        var oldSeasonData = 0

        // count falls back to 0 when the cursor is null, so the !! below is reached only when a
        // cursor exists and holds a row.
        var cursor: Cursor? = database?.rawQuery("SELECT size, year, status, anons_date, series_done FROM seasons WHERE id = ?",
                arrayOf(seasonsResponse.id.toString()))
        cursor?.moveToFirst()
        var count = cursor?.count ?: 0
        if (count > 0) {
            oldSeriesCount = cursor!!.getInt(0)
            oldSeasonYear = cursor.getInt(1)
            oldSeasonStatus = cursor.getInt(2)
            oldSeasonAnonsDate = cursor.getString(3)
            oldSeasonData = cursor.getInt(4)
        }
        cursor?.close()

        //нет в базе
        if (count == 0) {
            // A season that is new to the table is inserted without any notifications, whatever
            // the user's lists hold.
            cursor = database?.rawQuery("INSERT INTO seasons (id, name_japan, name, description, size, year, alter_name, raiting, video, type, time, image, studio_id, status, anime_main_id, anons_date, series_done) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf(seasonsResponse.id.toString(), seasonsResponse.name_japan, seasonsResponse.name, seasonsResponse.description,
                            seasonsResponse.size.toString(), seasonsResponse.year.toString(), seasonsResponse.alter_name, seasonsResponse.raiting.toString(),
                            seasonsResponse.video, seasonsResponse.type, seasonsResponse.time.toString(), seasonsResponse.image, seasonsResponse.studioId, seasonsResponse.status.toString(), seasonsResponse.anime_main_id.toString(), seasonsResponse.anons_date, seasonsResponse.series_done.toString()))
            cursor?.moveToFirst()
            cursor?.close()
        } else {
            //проверка на наличие пользователя в подписчиках сезона
            var cours: Cursor? = database?.rawQuery("SELECT season_id, status, series FROM user_seasons WHERE season_id = ?",
                    arrayOf(seasonsResponse.id.toString()))
            cours?.moveToFirst()
            var count_season = cours?.count ?: 0
            var season_status = if (count_season > 0) cours?.getInt(1) ?: 0 else 0
            cours?.close()

            // A subscribed user has a user_seasons row with status STATUS_WILL_WATCH or
            // STATUS_NOW_WATCH. season_status falls back to 0 when there is no row, and
            // count_season guards the check.
            var isSubscribedUser = count_season > 0 && (season_status == Constants.STATUS_WILL_WATCH || season_status == Constants.STATUS_NOW_WATCH)

            //добавляем уведомление об изменении статуса сезона
            if (isSubscribedUser) {
                // Each changed field adds its own notification row with new = 1: type 0 for size,
                // 1 for year, 2 for status, 3 for anons_date (only when the incoming status is 3)
                // and 4 for series_done. For example, a subscribed season whose size goes from 12
                // to 13 and whose series_done goes from 5 to 6 gets two rows, of types 0 and 4.
                if (oldSeriesCount != seasonsResponse.size) {
                    database?.rawQuery("INSERT INTO notifications (season_id, notif_type, new) VALUES (?, ?, ?)",
                            arrayOf(seasonsResponse.id.toString(), "0", "1"))?.run {
                        this.moveToFirst()
                        this.close()
                    }
                }
                if (oldSeasonYear != seasonsResponse.year) {
                    database?.rawQuery("INSERT INTO notifications (season_id, notif_type, new) VALUES (?, ?, ?)",
                            arrayOf(seasonsResponse.id.toString(), "1", "1"))?.run {
                        this.moveToFirst()
                        this.close()
                    }
                }
                if (oldSeasonStatus != seasonsResponse.status) {
                    database?.rawQuery("INSERT INTO notifications (season_id, notif_type, new) VALUES (?, ?, ?)",
                            arrayOf(seasonsResponse.id.toString(), "2", "1"))?.run {
                        this.moveToFirst()
                        this.close()
                    }
                }
                // The dates are compared as strings, so any textual difference in anons_date
                // counts as a change.
                if (oldSeasonAnonsDate != seasonsResponse.anons_date && seasonsResponse.status == 3) {
                    database?.rawQuery("INSERT INTO notifications (season_id, notif_type, new) VALUES (?, ?, ?)",
                            arrayOf(seasonsResponse.id.toString(), "3", "1"))?.run {
                        this.moveToFirst()
                        this.close()
                    }
                }
                if (oldSeasonData != seasonsResponse.series_done) {
                    database?.rawQuery("INSERT INTO notifications (season_id, notif_type, new) VALUES (?, ?, ?)",
                            arrayOf(seasonsResponse.id.toString(), "4", "1"))?.run {
                        this.moveToFirst()
                        this.close()
                    }
                }

            }

            //если есть, то update
            database?.rawQuery("UPDATE seasons SET name_japan = ?, name = ?, description = ?, size = ?, year = ?, alter_name = ?, raiting = ?, video = ?, type = ?, time = ?, image = ?, studio_id = ?, status = ?, anime_main_id = ?, anons_date = ?, series_done = ? WHERE id = ?",
                    arrayOf(seasonsResponse.name_japan, seasonsResponse.name, seasonsResponse.description, seasonsResponse.size.toString(), seasonsResponse.year.toString(), seasonsResponse.alter_name, seasonsResponse.raiting.toString(), seasonsResponse.video, seasonsResponse.type, seasonsResponse.time.toString(), seasonsResponse.image, seasonsResponse.studioId, seasonsResponse.status.toString(), seasonsResponse.anime_main_id.toString(), seasonsResponse.anons_date, seasonsResponse.series_done.toString(), seasonsResponse.id.toString()))?.run {
                this.moveToFirst()
                this.close()
            }
        }

        //меняем value в hashmap
        val season = App.allSeasons[seasonsResponse.id]
        // If App.allSeasons holds the season, it is patched field by field, so every reference to
        // that same object sees the new values. Otherwise a new Season is put into the map.
        if (season != null) {
            season.nameJapan = seasonsResponse.name_japan
            season.name = seasonsResponse.name
            season.description = seasonsResponse.description
            season.seriesCount = seasonsResponse.size
            season.year = seasonsResponse.year
            season.setNormalNames(seasonsResponse.alter_name)
            season.raiting = seasonsResponse.raiting
            season.video = seasonsResponse.video
            season.type = seasonsResponse.type
            season.seriesTime = seasonsResponse.time
            season.normalTime = ""
            season.setNormalSeriesTime()
            // The cached image is the response's image name wrapped in a fixed URL prefix and a
            // '.jpg' suffix. The seasons table keeps the bare name from the response.
            season.image = "http://anime-media.example/static/" + seasonsResponse.image + ".jpg"
            season.studioId = seasonsResponse.studioId
            season.status = seasonsResponse.status
            season.anonsDate = seasonsResponse.anons_date
            season.seriesDone = seasonsResponse.series_done
        } else {
            // The argument order matches getAllSeasons, where the last two positions hold the
            // user's season status and user_seasons id. A season first seen here starts with 0 for
            // both.
            val new_season = Season(seasonsResponse.id, seasonsResponse.name_japan, seasonsResponse.name, seasonsResponse.raiting,
                    seasonsResponse.alter_name, seasonsResponse.image, seasonsResponse.year, seasonsResponse.type,
                    seasonsResponse.size, seasonsResponse.time, seasonsResponse.studioId, seasonsResponse.video,
                    seasonsResponse.status, seasonsResponse.anons_date, false, seasonsResponse.series_done, 0, 0)

            App.allSeasons[seasonsResponse.id] = new_season
        }
    }

    /**
     * Takes any List and uses the same finally pattern as saveStudiousList.
     */
    fun saveReplaceList(replacesResponses: List<ReplacesResponse>): String {
        var timestamp = ""
        try {
            open()
            database?.beginTransaction()
            for (replacesResponse in replacesResponses) {
                setReplacement(replacesResponse)
            }
            database?.setTransactionSuccessful()
            if (!replacesResponses.isEmpty())
                timestamp = replacesResponses[replacesResponses.size - 1].timestamp
        } catch (e: Throwable) {
            return ""
        } finally {
            database?.endTransaction()
            close()
        }
        return timestamp
    }

    /**
     * Upserts into replacements by id and then sets App.replacements[original] = mirror. The map
     * is keyed by the original text rather than the id, so two ids with the same original leave
     * only the later mirror in memory.
     */
    @SuppressLint("Recycle")
    private fun setReplacement(replacesResponse: ReplacesResponse) {
        var count = 0
        database?.rawQuery("SELECT id FROM replacements WHERE id = ?",
                arrayOf(replacesResponse.id.toString()))?.run {
            moveToFirst()
            count = this.count
            this.close()
        }

        var cursor2: Cursor? = null
        if (count == 0) {
            cursor2 = database?.rawQuery("INSERT INTO replacements(id, original, mirror) VALUES (?, ?, ?)", arrayOf(replacesResponse.id.toString(), replacesResponse.original, replacesResponse.mirror))
        } else {
            cursor2 = database?.rawQuery("UPDATE replacements SET original = ?, mirror = ? WHERE id = ?", arrayOf(replacesResponse.original, replacesResponse.mirror, replacesResponse.id.toString()))
        }
        cursor2?.moveToFirst()
        cursor2?.close()
        // The in-memory entry is written even while database is null, because this line does not
        // depend on the queries above.
        App.replacements[replacesResponse.original] = replacesResponse.mirror
    }

    /**
     * Replaces the season links of each anime in the batch, using the finally pattern of
     * saveStudiousList.
     */
    fun saveAnimeSeasonsList(animeSeasonsResponses: List<AnimeSeasonsResponse>): String {
        var timestamp = ""
        try {
            open()
            database?.beginTransaction()
            for (animeSeasonsResponse in animeSeasonsResponses) {
                setAnimeSeasons(animeSeasonsResponse)
            }
            database?.setTransactionSuccessful()
            if (!animeSeasonsResponses.isEmpty())
                timestamp = animeSeasonsResponses[animeSeasonsResponses.size - 1].timestamp
        } catch (e: Throwable) {
            return ""
        } finally {
            database?.endTransaction()
            close()
        }
        return timestamp
    }

    /**
     * Replaces every anime_seasons link of one anime with the ';'-separated season_id list: it
     * deletes all links, then inserts each id. For example, stored links 10 and 11 with incoming
     * '11;12' leave links 11 and 12. The order of ids matters because the last id is the season
     * named in any notification.
     */
    @SuppressLint("Recycle")
    private fun setAnimeSeasons(animeSeasonsResponse: AnimeSeasonsResponse) {
        //убираем лишние пробелы в season_id
        val ids = animeSeasonsResponse.season_id.trim().split(";").toTypedArray()

        //удаляем все связки аниме-сезон
        var count = 0
        database?.rawQuery("SELECT id FROM anime_seasons WHERE anime_id = ?",
                arrayOf(animeSeasonsResponse.anime_id.toString()))?.run {
            this.moveToFirst()
            count = this.count
            this.close()
        }
        // The delete runs only when a link already exists, and an anime without links goes
        // straight to the inserts.
        if (count > 0) {
            database?.rawQuery("DELETE FROM anime_seasons WHERE anime_id = ?",
                    arrayOf(animeSeasonsResponse.anime_id.toString()))?.run {
                this.moveToFirst()
                this.close()
            }
        }

        //каждую связку заносим заново
        if (!ids.isEmpty()) {
            for (id in ids) {
                database?.rawQuery("INSERT INTO anime_seasons (anime_id, season_id) VALUES (?, ?)",
                        arrayOf(animeSeasonsResponse.anime_id.toString(), id))?.run {
                    this.moveToFirst()
                    this.close()
                }
            }

            //проверка на наличие пользователя в подписчиках
            var isSubscribedUser = false
            // Here a subscribed user has a user_anime row with STATUS_NOW_WATCH, STATUS_WATCHED or
            // favorite = 1, which is a different rule from setSeason's. count is reassigned from
            // this cursor, so the earlier link count no longer matters below.
            database?.rawQuery("SELECT ua.status, ua.favorite FROM user_anime ua WHERE ua.anime_id = ?",
                    arrayOf(animeSeasonsResponse.anime_id.toString()))?.run {
                this.moveToFirst()
                count = this.count
                if (count > 0) {
                    var anime_status = this.getInt(0)
                    var anime_favorite = this.getInt(1)

                    isSubscribedUser = anime_status == Constants.STATUS_NOW_WATCH || anime_status == Constants.STATUS_WATCHED || anime_favorite == 1
                }
                this.close()
            }

            //добавляем уведомление о новом сезоне в сервисе
            if (count > 0 && isSubscribedUser) {
                // Adds a type 5 notification for the last season id in the incoming list. It is
                // added on every call for a subscribed anime, whether or not that season id was
                // linked before.
                database?.rawQuery("INSERT INTO notifications (season_id, notif_type, new) VALUES (?, ?, ?)",
                        arrayOf(ids[ids.size - 1], "5", "1"))?.run {
                    this.moveToFirst()
                    this.close()
                }
            }
        }
    }

    /**
     * Written as an expression: the explicit return inside try yields the timestamp and the catch
     * yields "". finally still ends the transaction and closes the database on both paths.
     */
    fun saveFranchiseList(franchiseResponses: List<FranchiseResponse>): String {
        var timestamp = ""
        return try {
            open()
            database?.beginTransaction()
            for (franchise in franchiseResponses) {
                setFranchise(franchise)
            }
            database?.setTransactionSuccessful()
            if (franchiseResponses.isNotEmpty()) {
                timestamp = franchiseResponses[franchiseResponses.size - 1].timestamp
            }
            return timestamp
        } catch (ignored: Throwable) {
            ""
        } finally {
            database?.endTransaction()
            close()
        }
    }

    /**
     * Replaces the whole group fr_id: the existing franchise rows for it are deleted, and one row
     * is inserted per ';'-separated anime id, so '4;9;15' leaves exactly three rows. Whitespace is
     * trimmed only at the two ends of the string.
     */
    @SuppressLint("Recycle")
    private fun setFranchise(franchise: FranchiseResponse) {
        val animes = franchise.anime_id.trim { it <= ' ' }.split(";").toTypedArray()
        var count = 0
        var c = database?.rawQuery(
            "SELECT id FROM franchise WHERE fr_id = ?",
            arrayOf(franchise.fr_id.toString())
        )
        if (c != null) {
            c.moveToFirst()
            count = c.count
            c.close()
        }
        if (count > 0) {
            // rawQuery only runs the statement once the cursor is moved
            c = database?.rawQuery(
                "DELETE FROM franchise WHERE fr_id = ?",
                arrayOf(franchise.fr_id.toString())
            )
            if (c != null) {
                c.moveToFirst()
                c.close()
            }
        }
        if (animes.isNotEmpty()) {
            for (i in animes) {
                c = database?.rawQuery(
                    "INSERT INTO franchise (fr_id, anime_id) VALUES (?, ?)",
                    arrayOf(franchise.fr_id.toString(), i)
                )
                if (c != null) {
                    c.moveToFirst()
                    c.close()
                }
            }
        }
    }

    /**
     * Updates age, base, author and producer only for an anime already in the table, and leaves
     * the table alone for an unknown id. The cache is patched separately: if App.allAnime holds an
     * Anime for the id, its age comes from age_raiting.min_age, and baseId and the author and
     * producer strings are set through putAuthors, even when the table had no such row.
     */
    @SuppressLint("Recycle")
    private fun setAnimeExtra(animeExtra: AnimeExtraResponse) {
        var count = 0
        var c = database?.rawQuery(
            "SELECT id FROM anime WHERE id = ?",
            arrayOf(animeExtra.id.toString())
        )
        if (c != null) {
            c.moveToFirst()
            count = c.count
            c.close()
        }
        if (count > 0) {
            c = database?.rawQuery(
                "UPDATE anime SET age_id = ?, base_id = ?, author_id = ?, producer_id = ? " +
                        "WHERE id = ?",
                arrayOf(
                    animeExtra.age_id.toString(),
                    animeExtra.base_id.toString(),
                    animeExtra.author_id,
                    animeExtra.producer_id,
                    animeExtra.id.toString()
                )
            )
            if (c != null) {
                c.moveToFirst()
                c.close()
            }
        }
        // The age lookup runs inside the cache branch, so an anime missing from App.allAnime costs
        // no extra query.
        App.allAnime[animeExtra.id]?.let { animeTags ->
            animeTags.anime?.let { anime ->
                c = database?.rawQuery(
                    "SELECT min_age FROM age_raiting WHERE id = ?",
                    arrayOf(animeExtra.age_id.toString())
                )
                if (c != null) {
                    // c is a var captured by the lambda, so Kotlin cannot smart-cast it, and each
                    // use needs !!.
                    c!!.moveToFirst()
                    if (c!!.count > 0) {
                        anime.age = c!!.getInt(0)
                    }
                    c!!.close()
                }
                anime.baseId = animeExtra.base_id
                anime.putAuthors(animeExtra.author_id, animeExtra.producer_id)
            }
        }
    }

    /**
     * Upserts one authors row by id. getAnime and the author statistics later read the name from
     * here.
     */
    @SuppressLint("Recycle")
    private fun setAuthor(author: AuthorsResponse) {
        var count = 0
        var c = database?.rawQuery(
            "SELECT id FROM authors WHERE id = ?",
            arrayOf(author.id.toString())
        )
        if (c != null) {
            c.moveToFirst()
            count = c.count
            c.close()
        }
        if (count == 0) {
            c = database?.rawQuery(
                "INSERT INTO authors (id, author) VALUES (?, ?)",
                arrayOf(author.id.toString(), author.author)
            )
        } else {
            c = database?.rawQuery(
                "UPDATE authors SET author = ? WHERE id = ?",
                arrayOf(author.author, author.id.toString())
            )
        }
        if (c != null) {
            c.moveToFirst()
            c.close()
        }
    }

    /**
     * Upserts one row into the studious table by id (name, image). getSeason reads these rows back
     * for each studio id of a season.
     */
    @SuppressLint("Recycle")
    private fun setStudio(studios: StudioResponse) {
        var count = 0
        var c = database?.rawQuery(
            "SELECT id FROM studious WHERE id = ?",
            arrayOf(studios.id.toString())
        )
        if (c != null) {
            c.moveToFirst()
            count = c.count
            c.close()
        }
        if (count == 0) {
            c = database?.rawQuery(
                "INSERT INTO studious (id, name, image) VALUES (?, ?, ?)",
                arrayOf(
                    studios.id.toString(),
                    studios.name,
                    studios.image
                )
            )
        } else {
            c = database?.rawQuery(
                "UPDATE studious SET name = ?, image = ? WHERE id = ?",
                arrayOf(
                    studios.name,
                    studios.image,
                    studios.id.toString()
                )
            )
        }
        if (c != null) {
            c.moveToFirst()
            c.close()
        }
    }

    /**
     * Tags arrive as a space-separated string of tag ids such as '3 17 42'. A new anime is
     * inserted with fixed age_id, base_id, author_id and producer_id values, which setAnimeExtra
     * overwrites later, plus one anime_tags row per id. An existing anime keeps those four
     * columns, and its tag links are replaced only when the tags string is non-empty, so an empty
     * string keeps the old links in the table.
     */
    @SuppressLint("Recycle")
    private fun setAnime(anime: AnimeResponse) {
        val animeTags = anime.tags.trim { it <= ' ' }.split(" ").toTypedArray()
        anime.video = anime.video.trim { it <= ' ' }.replace("  ", " ")
        var count = 0
        var c = database?.rawQuery(
            "SELECT id FROM anime WHERE id = ?",
            arrayOf(anime.id.toString())
        )
        if (c != null) {
            c.moveToFirst()
            count = c.count
            c.close()
        }
        if (count == 0) {
            c = database?.rawQuery(
                "INSERT INTO anime (id, name_japan, name, description, size, year, " +
                        "alter_name, raiting, video, age_id, base_id, author_id, producer_id) " +
                        "VALUES " +
                        "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf(
                    anime.id.toString(),
                    anime.nameJapan,
                    anime.name,
                    anime.description,
                    anime.size.toString(),
                    anime.year.toString(),
                    anime.alterName,
                    anime.rating.toString(),
                    anime.video,
                    "1",
                    "6",
                    "0",
                    "0"
                )
            )
            if (c != null) {
                c.moveToFirst()
                c.close()
            }
            if (anime.tags.isNotEmpty()) {
                for (i in animeTags) {
                    c = database?.rawQuery(
                        "INSERT INTO anime_tags (anime_id, tag_id) VALUES (?, ?)",
                        arrayOf(anime.id.toString(), i)
                    )
                    if (c != null) {
                        c.moveToFirst()
                        c.close()
                    }
                }
            }
        } else {
            c = database?.rawQuery(
                "UPDATE anime SET name_japan = ?, name = ?, description = ?, size = ?, year = ?, " +
                        "alter_name = ?, raiting = ?, video = ? " +
                        "WHERE id = ?",
                arrayOf(
                    anime.nameJapan,
                    anime.name,
                    anime.description,
                    anime.size.toString(),
                    anime.year.toString(),
                    anime.alterName,
                    anime.rating.toString(),
                    anime.video,
                    anime.id.toString()
                )
            )
            if (c != null) {
                c.moveToFirst()
                c.close()
            }
            if (anime.tags.isNotEmpty()) {
                c = database?.rawQuery(
                    "DELETE FROM anime_tags WHERE anime_id = ?",
                    arrayOf(anime.id.toString())
                )
                if (c != null) {
                    c.moveToFirst()
                    c.close()
                }
                for (i in animeTags) {
                    c = database?.rawQuery(
                        "INSERT INTO anime_tags (anime_id, tag_id) VALUES (?, ?)",
                        arrayOf(anime.id.toString(), i)
                    )
                    if (c != null) {
                        c.moveToFirst()
                        c.close()
                    }
                }
            }
        }
        // The cache is rebuilt from the same split array: an existing AnimeTags first loses its
        // old tags. Each piece goes through Integer.parseInt, which throws on a non-numeric piece
        // and, through the caller's catch, makes the whole batch return "".
        var animeTag = App.allAnime[anime.id]
        if (animeTag != null) {
            animeTag.tags.clear()
            for (i in animeTags) {
                animeTag.tags.add(Integer.parseInt(i))
            }
        } else {
            animeTag = AnimeTags(anime.id)
            for (i in animeTags) {
                animeTag.tags.add(Integer.parseInt(i))
            }
            App.allAnime[anime.id] = animeTag
        }
        // A cached Anime is updated in place. Only when none exists is one built, with fixed
        // defaults for age, favorite, status, user row id, base and author strings, in the
        // argument order getAllAnime uses.
        animeTag.anime?.let {
            it.id = anime.id
            it.nameJapan = anime.nameJapan
            it.name = anime.name
            it.year = anime.year
            it.setNormalNames(anime.alterName)
            it.seriesCount = anime.size
            it.raiting = anime.rating
        } ?: run {
            animeTag.anime = Anime(
                anime.id, anime.nameJapan, anime.name, anime.year, anime.alterName,
                3, anime.size, anime.rating,
                false, 0, 0, 6, "0", "0"
            )
        }
    }

    /**
     * Deletes and re-inserts rather than using UPDATE: the row keeps its favorite and score, takes
     * the new status, and is recreated only if at least one of the three is non-zero. For example,
     * status 0 on a row with favorite 1 recreates it as (favorite 1, status 0), while status 0
     * with favorite 0 and score 0 leaves no row.
     */
    @SuppressLint("Recycle")
    fun setAnimeStatus(animeId: Int, status: Int) {
        open()
        var c = database?.rawQuery(
            "SELECT anime_id, favorite, status, score FROM user_anime where anime_id = ?",
            arrayOf(animeId.toString())
        )
        var count = 0
        var currentPositionId = 0
        var currentFavorite = 0
        var currentScore = 0
        if (c != null) {
            c.moveToFirst()
            count = c.count
            if (count > 0) {
                currentFavorite = c.getInt(1)
                currentScore = c.getInt(3)
            }
            c.close()
        }
        if (count > 0) {
            c = database?.rawQuery(
                "DELETE FROM user_anime WHERE anime_id = ?",
                arrayOf(animeId.toString())
            )
            if (c != null) {
                c.moveToFirst()
                c.close()
            }
        }
        // The recreated row may receive a new id, which is why the id is read back below instead
        // of reused.
        if (status > 0 || currentFavorite > 0 || currentScore > 0) {
            c = database?.rawQuery(
                "INSERT INTO user_anime (anime_id, favorite, status, score) VALUES (?, ?, ?, ?)",
                arrayOf(animeId.toString(), currentFavorite.toString(), status.toString(), currentScore.toString())
            )
            if (c != null) {
                c.moveToFirst()
                c.close()
            }
        }
        // After the write, the row id, or 0 when no row remains, becomes the cached Anime's
        // userPositionId.
        c = database?.rawQuery(
            "SELECT id FROM user_anime where anime_id = ?",
            arrayOf(animeId.toString())
        )
        if (c != null) {
            c.moveToFirst()
            if (c.count > 0) {
                currentPositionId = c.getInt(0)
            }
            c.close()
        }
        // Only an anime cached in App.allAnime with an Anime object is updated, and in every other
        // case only the table changes.
        App.allAnime[animeId]?.anime?.userPositionId = currentPositionId
        close()
    }

    /**
     * For an existing row, it deletes the row when status and score are 0 and favorite is being
     * cleared; otherwise it updates only favorite. With no row, it inserts (favorite 1, status 0,
     * score 0) only when favorite is true. The row id is read again afterwards, so the cached
     * userPositionId follows a delete (0) or an insert (the new id).
     */
    @SuppressLint("Recycle")
    fun setAnimeFavorite(animeId: Int, favorite: Boolean) {
        open()
        var c = database?.rawQuery(
            "SELECT anime_id, favorite, status, score FROM user_anime WHERE anime_id = ?",
            arrayOf(animeId.toString())
        )
        var count = 0
        var currentPositionId = 0
        var currentStatus = 0
        var currentScore = 0
        if (c != null) {
            c.moveToFirst()
            count = c.count
            if (count > 0) {
                // Column 2 is status and column 3 is score, per the SELECT order.
                currentStatus = c.getInt(2)
                currentScore = c.getInt(3)
            }
            c.close()
        }
        if (count > 0) {
            // For example, a row (status 0, score 0, favorite 1) being unfavorited is deleted,
            // while a row (status 2, score 0, favorite 1) keeps existing with favorite 0.
            c = if (currentStatus == 0 && currentScore == 0 && !favorite) {
                database?.rawQuery(
                    "DELETE FROM user_anime WHERE anime_id = ?",
                    arrayOf(animeId.toString())
                )
            } else {
                database?.rawQuery(
                    "UPDATE user_anime SET favorite = ? WHERE anime_id = ?",
                    arrayOf((if (favorite) 1 else 0).toString(), animeId.toString())
                )
            }
        } else if (favorite) {
            c = database?.rawQuery(
                "INSERT INTO user_anime (anime_id, favorite, status, score) VALUES (?, ?, ?, ?)",
                arrayOf(
                    animeId.toString(), "1", "0", "0"
                )
            )
        }
        if (c != null) {
            c.moveToFirst()
            c.close()
        }
        c = database?.rawQuery(
            "SELECT id FROM user_anime WHERE anime_id = ?",
            arrayOf(animeId.toString())
        )
        if (c != null) {
            c.moveToFirst()
            if (c.count > 0) {
                currentPositionId = c.getInt(0)
            }
            c.close()
        }
        App.allAnime[animeId]?.anime?.userPositionId = currentPositionId
        close()
    }

    /**
     * Установка/изменение/удаление оценки аниме
     * @param animeId - id аниме
     * @param score - новая оценка
     */
    fun setAnimeScore(animeId: Int, score: Int) {
        // Works like setAnimeFavorite but for score. The row is dropped when score, favorite and
        // status all end at 0, updated otherwise, and inserted only for a score in 1..10 when no
        // row exists. A score outside 1..10 with no existing row writes nothing, and
        // userPositionId then becomes 0.
        open()
        var currentPositionId = 0
        var currentFavorite = 0
        var currentStatus = 0
        var cursor: Cursor? = null
        var dbOpResultCount = 0

        // Посмотреть текущее состояние аниме в локальной бд
        cursor = database?.rawQuery("SELECT anime_id, favorite, status, score FROM user_anime WHERE anime_id = ?", arrayOf(animeId.toString()))
        cursor?.apply {
            moveToFirst()
            dbOpResultCount = count
            if (dbOpResultCount > 0) {
                currentFavorite = getInt(1)
                currentStatus = getInt(2)
            }
            close()
        }

        if (dbOpResultCount > 0) {
            // Есть в таблице
            if (score == 0 && currentFavorite == 0 && currentStatus == 0) {
                // Удаляем из локальной БД
                cursor = database?.rawQuery("DELETE FROM user_anime WHERE anime_id = ?", arrayOf(animeId.toString()))
            } else {
                // Обновляем в локальной бд
                cursor = database?.rawQuery("UPDATE user_anime SET score = ? WHERE anime_id = ?", arrayOf(score.toString(), animeId.toString()))
            }
        } else {
            // Нет в таблице
            if (score in 1..10) {
                // Добавляем в локальную БД
                cursor = database?.rawQuery("INSERT INTO user_anime (anime_id, favorite, status, score) VALUES (?, ?, ?, ?)", arrayOf(animeId.toString(), "0", "0", score.toString()))
            }
        }

        cursor?.apply {
            moveToFirst()
            close()
        }

        cursor = database?.rawQuery("SELECT id FROM user_anime WHERE anime_id = ?", arrayOf(animeId.toString()))
        cursor?.apply {
            moveToFirst()
            if (count > 0) currentPositionId = getInt(0)
            close()
        }

        // Обновляем id записи у аниме в репозитории, если там есть это аниме
        App.allAnime[animeId]?.anime?.apply {
            userPositionId = currentPositionId
        }
        close()
    }

    /**
     * Merges a server profile into the local user tables with one upsert per anime and per season,
     * keyed by anime_id or season_id, and mirrors each result into App.allAnime and
     * App.allSeasons. Rows that exist locally but are missing from the profile are left untouched.
     * Null ids fall back to '0', and null status, favorite, score and series fall back to 0. The
     * method returns true whenever it returns at all, and a non-numeric id throws from toInt().
     */
    fun insertInLocalDB(userProfile: UserProfileResponse): Boolean {
        open()

        var cursor: Cursor? = null
        var positionId = 0
        var dbOpCount = 0

        // isFavorite is compared with 1 further down, so it is written to the table as its numeric
        // text.
        userProfile.userAnime.forEach {
            val animeId = it.animeId ?: "0"
            val newUserAnime = UserAnime(
                0,
                animeId.toInt(),
                it.animeStatus ?: 0,
                it.animeFavorite ?: 0,
                it.animeScore ?: 0
            )

            // Поиск в локальной БД данными с сервера по паре "анимепользователь"
            cursor = database?.rawQuery(
                "SELECT id, anime_id, favorite, status, score FROM user_anime WHERE anime_id = ?",
                arrayOf(animeId)
            )
            cursor?.apply {
                moveToFirst()
                dbOpCount = count
                if (dbOpCount > 0) {
                    // Сохранение id записи в локальной БД
                    newUserAnime.positionId = getInt(0)
                }
                close()
            }

            // Локальная БД: обновление/вставка записи
            if (dbOpCount > 0) {
                // Обновление
                cursor = database?.rawQuery(
                    "UPDATE user_anime SET status = ?, favorite = ?, score = ? where anime_id = ?",
                    arrayOf(
                        newUserAnime.status.toString(),
                        newUserAnime.isFavorite.toString(),
                        newUserAnime.score.toString(),
                        animeId
                    )
                )
            } else {
                // Вставка
                cursor = database?.rawQuery(
                    "INSERT INTO user_anime (anime_id, favorite, status, score) VALUES (?, ?, ?, ?)",
                    arrayOf(
                        animeId,
                        newUserAnime.isFavorite.toString(),
                        newUserAnime.status.toString(),
                        newUserAnime.score.toString()
                    )
                )
            }
            cursor?.apply {
                moveToFirst()
                close()
            }

            // Если не обновили id записи, найдём его
            if (newUserAnime.positionId == 0) {
                // A row found by the first lookup has already supplied positionId, so only a fresh
                // insert needs this second lookup to learn its id.
                cursor = database?.rawQuery(
                    "SELECT id FROM user_anime WHERE anime_id = ?",
                    arrayOf(animeId)
                )
                cursor?.apply {
                    moveToFirst()
                    dbOpCount = count
                    if (dbOpCount > 0) {
                        newUserAnime.positionId = getInt(0)
                    }
                    close()
                }
            }

            // The cached Anime takes all four values, with favorite turned from 0/1 into a
            // Boolean. Anime that are not cached are written only to the table.
            App.allAnime[animeId.toInt()]?.anime?.apply {
                status = newUserAnime.status
                favorite = newUserAnime.isFavorite == 1
                score = newUserAnime.score
                userPositionId = newUserAnime.positionId
            }
        }

        var seasonPositionId = 0
        dbOpCount = 0
        userProfile.userSeason.forEach {
            val seasonId = it.seasonId ?: "0"
            val newUserSeason = UserSeasonModel(
                seasonId, it.seasonStatus, it.seasonLastNum
            )
            // Reset for every season so that an id from the previous season cannot carry over into
            // a newly inserted one.
            seasonPositionId = 0

            // Поиск в локальной БД данными с сервера по паре "пользовательсезон"
            cursor = database?.rawQuery(
                "SELECT id FROM user_seasons WHERE season_id = ?",
                arrayOf(seasonId)
            )
            cursor?.apply {
                moveToFirst()
                dbOpCount = count
                if (dbOpCount > 0) {
                    // Сохранение id записи в локальной БД
                    seasonPositionId = getInt(0)
                }
                close()
            }

            // Локальная БД: обновление/вставка записи
            if (dbOpCount > 0) {
                // Обновление
                cursor = database?.rawQuery(
                    "UPDATE user_seasons SET status = ?, series = ? WHERE season_id = ?",
                    arrayOf(
                        (newUserSeason.seasonStatus ?: 0).toString(),
                        (newUserSeason.seasonLastNum ?: 0).toString(),
                        seasonId
                    )
                )
            } else {
                // Вставка
                cursor = database?.rawQuery(
                    "INSERT INTO user_seasons (season_id, status, series) VALUES (?, ?, ?)",
                    arrayOf(
                        seasonId,
                        (newUserSeason.seasonStatus ?: 0).toString(),
                        (newUserSeason.seasonLastNum ?: 0).toString()
                    )
                )
            }
            cursor?.apply {
                moveToFirst()
                close()
            }

            // Если не обновили id записи, найдём его
            if (seasonPositionId == 0) {
                cursor = database?.rawQuery(
                    "SELECT id FROM user_seasons WHERE season_id = ?",
                    arrayOf(seasonId)
                )
                cursor?.apply {
                    moveToFirst()
                    if (count > 0) {
                        seasonPositionId = getInt(0)
                    }
                    close()
                }
            }

            // Likewise, only a Season already in App.allSeasons is updated, and seasonId.toInt()
            // throws for a non-numeric id.
            App.allSeasons[seasonId.toInt()]?.apply {
                userStatus = newUserSeason.seasonStatus ?: 0
                userSeries = newUserSeason.seasonLastNum ?: 0
                userPositionId = seasonPositionId
            }
        }
        close()

        return true
    }

    /**
     * Reads both user tables into a UserProfileResponse, using the same String id form that
     * insertInLocalDB accepts. An empty table leaves that list as the UserProfileResponse
     * constructor set it.
     */
    fun getUserProfileLocal(): UserProfileResponse {
        val userProfile = UserProfileResponse()
         open()
        var cursor: Cursor? = null

        // аниме
        cursor = database?.rawQuery(
            "SELECT anime_id, favorite, status, score FROM user_anime ",
            arrayOf()
        )

        cursor?.apply {
            moveToFirst()
            if (count > 0) {
                val list = arrayListOf<UserAnimeModel>()
                do {
                    val animeId = getString(0)
                    // Any positive stored favorite becomes 1, so the profile carries only 0 or 1.
                    val favorite = if (getInt(1) > 0) 1 else 0
                    val status = getInt(2)
                    val score = getInt(3)
                    list.add(UserAnimeModel(animeId, favorite, status, score))
                } while (moveToNext())
                userProfile.userAnime = list
            }

            close()
        }

        cursor = database?.rawQuery(
            "SELECT season_id, status, series FROM user_seasons ",
            arrayOf()
        )

        cursor?.apply {
            moveToFirst()
            if (count > 0) {
                val list = arrayListOf<UserSeasonModel>()
                do {
                    val seasonId = getString(0)
                    val status = getInt(1)
                    val series = getInt(2)
                    list.add(UserSeasonModel(seasonId, status, series))
                } while (moveToNext())
                userProfile.userSeason = list
            }

            close()
        }

        close()
        return userProfile
    }

    /**
     * Удаление всех пользовательских данных из репозитория и БД
     */
    fun clearLocalProfile() {

        // The cached objects are reset first because their ids come from the very rows deleted at
        // the end. In the reverse order, nothing would be left to read the ids from, and
        // App.allAnime and App.allSeasons would keep the old favorite, status, score and series
        // values.
        open()

        var cursor = database?.rawQuery("select anime_id from user_anime", arrayOf())
        cursor?.apply {
            moveToFirst()
            if (count > 0) {
                do {
                    val animeId = getInt(0)
                    App.allAnime[animeId]?.anime?.apply {
                        favorite = false
                        userPositionId = 0
                        status = 0
                        score = 0
                    }
                } while (moveToNext())
            }
            close()
        }

        cursor = database?.rawQuery("select season_id from user_seasons", arrayOf())
        cursor?.apply {
            moveToFirst()
            if (count > 0) {
                do {
                    val seasonId = getInt(0)
                    App.allSeasons[seasonId]?.apply {
                        userPositionId = 0
                        userStatus = 0
                        userSeries = 0
                    }
                } while (moveToNext())
            }
            close()
        }

        database?.delete("user_anime", "", arrayOf())
        database?.delete("user_seasons", "", arrayOf())

        close()
    }

    /**
     * Получение возрастных рейтингов
     * @return - вернёт список возрастных рейтингов: id рейтинга и минимальный возраст
     * В случае ошибки вернётся источник, который ничего не выдаёт
     */
    fun getAllAges(): Observable<ArrayList<Age>> {

        // onErrorResumeNext replaces a failure with an ObservableSource whose subscribe lambda
        // does nothing, so after an error the subscriber gets neither onNext nor onComplete.
        return Observable.fromCallable { getAllAgesDB() }.onErrorResumeNext(ObservableSource<ArrayList<Age>> { })
    }

    /**
     * Получение из БД возрастных рейтингов
     * @return - вернёт список возрастных рейтингов: id рейтинга и минимальный возраст
     */
    @SuppressLint("Recycle")
    private fun getAllAgesDB(): ArrayList<Age> {

        open()

        val agesList = ArrayList<Age>()

        // Ordered by min_age, so the Age objects come back youngest rating first. DISTINCT drops
        // exact duplicate (id, min_age) pairs.
        val cursor: Cursor? = database?.rawQuery(
            "SELECT DISTINCT ar.id, ar.min_age FROM age_raiting ar ORDER BY ar.min_age",
            arrayOf()
        )

        cursor?.apply {
            moveToFirst()
            if (count > 0) {
                do {
                    agesList.add(Age(getInt(0), getInt(1)))
                } while (moveToNext())
            }
            close()
        }

        close()
        return agesList
    }

    /**
     * Получение id баз по списку их название из таблицы базы
     * @param basesId - список id баз
     * @return - список локальной структуры Base (id, name)
     */
    @SuppressLint("Recycle")
    fun getAllBases(basesId: ArrayList<Int>): ArrayList<Base> {

        // Runs one lookup per id, in input order. Ids without a base row are skipped, so the
        // result can be shorter than basesId.
        val bases = arrayListOf<Base>()

        open()

        basesId.forEach {
            val cursor: Cursor? = database?.rawQuery(
                "SELECT b.name FROM base b WHERE b.id = ?",
                arrayOf(it.toString())
            )

            cursor?.apply {
                moveToFirst()
                if (count > 0) {
                    val baseName = getString(0)
                    bases.add(Base(it, baseName))
                }
                close()
            }
        }

        close()
        return bases
    }

    /**
     * Получение списка id аниме, где есть автор по authorId в списке авторов или продюссеров
     * @param authorId - id искомого автора
     * @return - список аниме, которые подходят по роли автора
     */
    fun getAuthorAnimeIdList(authorId: Int): ArrayList<Int> {

        val animeIdList = arrayListOf<Int>()

        open()

        // The id is placed in LIKE patterns, which match substrings, so the loop splits author_id
        // and producer_id again and keeps only exact matches. For example, authorId 12 matches
        // '112;5' through LIKE but is dropped because neither piece equals '12'. The results keep
        // the rating order, highest first.
        val cursor: Cursor? = database?.rawQuery(
            "SELECT DISTINCT a.id, a.author_id, a.producer_id FROM anime a " +
                    "WHERE a.author_id LIKE '%$authorId%' OR a.producer_id LIKE '%$authorId%' " +
                    "ORDER BY a.raiting DESC",
            arrayOf()
        )

        cursor?.apply {
            // count is checked before moveToFirst, so an empty result skips the do-while, whose
            // body would otherwise read a row that does not exist.
            if (count > 0) {
                moveToFirst()
                do {
                    val authors = getString(1).split(";")
                    val producers = getString(2).split(";")
                    if (authors.any { it == authorId.toString() } || producers.any { it == authorId.toString() }) animeIdList.add(getInt(0))
                } while (moveToNext())
            }
            close()
        }

        close()
        return animeIdList
    }

    /**
     * Получение автора по его id
     * @param authorId
     * @return - строку с авторм
     */
    fun getAuthor(authorId: Int): String {

        // The author name for the id, "" when there is no row.
        open()

        var author = ""

        val cursor: Cursor? = database?.rawQuery(
            "SELECT author FROM authors WHERE id = ?", arrayOf(authorId.toString())
        )

        cursor?.apply {
            moveToFirst()
            if (count > 0) {
                author = getString(0)
            }
            close()
        }

        close()

        return author
    }

    /**
     * Получение Id тега по названию
     * @param tagName - название тега
     * @return - искомый id
     */
    fun getTagId(tagName: String): Int {

        open()

        var tagId = 0

        // Matches the name exactly with SQLite's default case-sensitive comparison. When several
        // tags share a name, the first row returned wins, and 0 means no match.
        val cursor: Cursor? = database?.rawQuery(
            "SELECT id FROM tags WHERE name = ?", arrayOf(tagName)
        )

        cursor?.apply {
            moveToFirst()
            if (count > 0) {
                tagId = getInt(0)
            }
            close()
        }

        close()

        return tagId
    }

    fun getTagAnimeIdList(tagId: Int): ArrayList<Int> {

        val animeIdList = arrayListOf<Int>()

        open()

        // The INNER JOIN keeps only anime linked to the tag. The ids come back highest rating
        // first, without the row with id 2200.
        val cursor: Cursor? = database?.rawQuery(
            "SELECT DISTINCT a.id FROM anime a " +
            "INNER JOIN anime_tags at ON at.anime_id = a.id " +
            "WHERE at.tag_id = ? and a.id <> 2200 ORDER BY a.raiting DESC",
            arrayOf(tagId.toString())
        )

        cursor?.apply {
            if (count > 0) {
                moveToFirst()
                do {
                    animeIdList.add(getInt(0))
                } while (moveToNext())
            }
            close()
        }

        close()

        return animeIdList
    }

    /**
     * Определение существования аниме в таблице реальных аниме по id
     * @param id
     * @return - true/false
     */
    fun hasAnimeId(id: Int): Boolean {
        open()

        var animeExist = false

        // True when at least one anime row has the id. The selected name serves only as a column
        // to fetch.
        val cursor: Cursor? = database?.rawQuery("SELECT name FROM anime WHERE id = ?", arrayOf(id.toString()))

        cursor?.apply {
            moveToFirst()
            if (count > 0) {
                animeExist = true
            }
            close()
        }

        close()

        return animeExist
    }

    fun updateStatuses(list: List<Anime>): Observable<List<Anime>> {
        // toMutableList() copies the list but not the Anime objects inside it, so the status and
        // favorite values set in updateStatusesDB also change the objects in the caller's list.
        return Observable.fromCallable { updateStatusesDB(list.toMutableList()) }
    }

    //Обновление статусов просмотра и избранного для аниме списка
    @SuppressLint("Recycle")
    private fun updateStatusesDB(list: MutableList<Anime>): MutableList<Anime>{
        // Index 0 and the loop from 1 run the same query, so every element is looked up once, all
        // on one open database. An anime with no user_anime row keeps whatever status and favorite
        // it already had, whereas updateSeasonStatusesDB resets seasons without a row to 0.
        if(!list.isNullOrEmpty()){
            open()
            database?.rawQuery("SELECT ua.status, ua.favorite FROM user_anime ua WHERE ua.anime_id = ?",
                arrayOf(list[0].id.toString()))?.let { cur ->
                cur.moveToFirst()
                if (cur.count > 0) {
                    list[0].status = cur.getInt(0)
                    list[0].favorite = cur.getInt(1) == 1
                }
                cur.close()
            }
            val count = list.size
            for (i in 1 until count) {
                database?.rawQuery("SELECT ua.status, ua.favorite FROM user_anime ua WHERE ua.anime_id = ?",
                    arrayOf(list[i].id.toString()))?.let { cur ->
                    cur.moveToFirst()
                    if (cur.count > 0) {
                        list[i].status = cur.getInt(0)
                        list[i].favorite = cur.getInt(1) == 1
                    }
                    cur.close()
                }
            }
            close()
        }
        return list
    }

//***SEASONS***
    //Получение списка всех релизов относящихся к сериалу
    @SuppressLint("Recycle")
    fun getAllSeasonsIdList(animeId: Int): HashMap<Int, Boolean>{
        // Collects the seasons linked to the anime directly, or through any franchise that
        // contains it, and maps each season id to true when the matched link belongs to another
        // anime. A direct link always ends as false: a later direct row overwrites true, and a
        // later indirect row is skipped by continue. For example, for anime 5, season 7 linked to
        // anime 9 and then to 5 ends as 7→false, and season 8 linked only to 9 ends as 8→true. A
        // HashMap does not keep the query's ORDER BY.
        open()
        val result: HashMap<Int, Boolean> = hashMapOf()
        database?.rawQuery("SELECT DISTINCT s.id, ase.anime_id FROM seasons s LEFT JOIN anime_seasons ase ON s.id = ase.season_id WHERE ase.anime_id = ? OR ase.anime_id IN (SELECT anime_id from franchise WHERE fr_id IN (SELECT fr_id FROM franchise WHERE anime_id = ?)) ORDER BY s.year, ase.id",
            arrayOf(animeId.toString(), animeId.toString())
        )?.let{ cur ->
            cur.moveToFirst()
            if(cur.count > 0){
                do{
                    val id = cur.getInt(0)
                    val ova = cur.getInt(1) != animeId
                    if(result.containsKey(id) && ova)
                        continue
                    result[id] = ova
                }while(cur.moveToNext())
            }
            cur.close()
        }
        close()

        return result
    }

    //Получение типов всех релизов относящихся к сериалу
    @SuppressLint("Recycle")
    fun getAllSeasonsTypeList(animeId: Int): String{
        // Each type string goes into the first of TV, Movie, OVA, ONA and Musical it contains, and
        // anything else counts as Special. The counts are rendered as 'count name', with an 's'
        // added for counts above 1. For example, types 'TV', 'TV' and 'OVA' give '2 TVs, 1 OVA' in
        // HashMap key order. contains() is case-sensitive and is checked in that order, so 'TV
        // Special' counts as TV.
        open()
        val map: HashMap<String, Int> = hashMapOf()
        database?.rawQuery("SELECT s.type FROM seasons s LEFT JOIN anime_seasons ase ON s.id = ase.season_id WHERE ase.anime_id = ? ORDER BY s.type",
            arrayOf(animeId.toString())
        )?.let{ cur ->
            cur.moveToFirst()
            if(cur.count > 0){
                do {
                    val type = cur.getString(0)
                        val type_name =
                            if (type.contains("TV"))
                                "TV"
                            else if (type.contains("Movie"))
                                "Movie"
                            else if (type.contains("OVA"))
                                "OVA"
                            else if (type.contains("ONA"))
                                "ONA"
                            else if (type.contains("Musical"))
                                "Musical"
                            else
                                "Special"
                        if (map.containsKey(type_name)) {
                            map[type_name] = (map[type_name] ?: 0) + 1
                        } else {
                            map[type_name] = 1
                        }
                    }while (cur.moveToNext())
            }
            cur.close()
        }
        var listStr = ""
        for (season_type in map.keys) {
            if (listStr.isNotEmpty())
                listStr += ", "
            map[season_type]?.let { type_count ->
                listStr = "$listStr$type_count $season_type"
                if (type_count > 1)
                    listStr += "s"
            }
        }
        close()
        return listStr
    }

    //Обновление статуса просмотра обьектов Season списка
    fun updateSeasonStatuses(list: MutableList<Season>): Observable<MutableList<Season>> {
        // list is passed on without a copy, so the caller's list and its Season objects are the
        // ones updated.
        return Observable
            .fromCallable {
                updateSeasonStatusesDB(list)
            }
            //Ошибки игнорируются
            .doOnError { }
    }

    //Обновление статусов просмотра релизов списка
    @SuppressLint("Recycle")
    private fun updateSeasonStatusesDB(list: MutableList<Season>): MutableList<Season>{
        // Every season takes its userStatus from user_seasons, and a season without a row gets 0,
        // which clears an earlier value.
        if(!list.isNullOrEmpty()){
            open()
            database?.rawQuery("SELECT us.status FROM user_seasons us WHERE us.season_id = ?",
                arrayOf(list[0].id.toString()))?.let { cur ->
                cur.moveToFirst()
                list[0].userStatus = if (cur.count > 0) cur.getInt(0) else 0
                cur.close()
            }
            val count = list.size
            for (i in 1 until count) {
                database?.rawQuery("SELECT us.status FROM user_seasons us WHERE us.season_id = ?",
                    arrayOf(list[i].id.toString()))?.let { cur ->
                    cur.moveToFirst()
                    list[i].userStatus = if (cur.count > 0) cur.getInt(0) else 0
                    cur.close()
                }
            }
            close()
        }
        return list
    }

    //Загрузка всех релизов в память
    fun getAllSeasonsObservable(): Observable<Boolean>{
        return Observable
            .fromCallable {
                getAllSeasons()
            }
    }

    /**
     * Builds a fresh id → Season map and assigns it to App.allSeasons whole, after the loop,
     * instead of filling the existing map in place. Seasons no longer in the table therefore drop
     * out of memory as well.
     */
    @SuppressLint("Recycle")
    private fun getAllSeasons(): Boolean{
        //Localy declaring script vars.
        val seasonRead: HashMap<Int, Season> = hashMapOf()

        var seasonsCount = 0
        var idFrom: Int

        open()
        //Выисление общего количества релизов
        database?.rawQuery("SELECT count(id) FROM seasons",
            arrayOf())?.let{ cur ->
            cur.moveToFirst()
            seasonsCount = if(cur.count > 0)
                cur.getInt(0)
            else
                0
            cur.close()
        }
        idFrom = 0
        //Основной цикл выгрузки данных порциями по 500 id
        while (idFrom < seasonsCount) {
            // Reads the id window (idFrom, idTo], for example 0 < id <= 500, then 500 < id <=
            // 1000. The loop stops once the lower bound reaches the row count.
            val idTo = idFrom + 500
            // The LEFT JOIN leaves use.status NULL when the user has no row for the season, and
            // the null check on column 15 turns that into 0.
            database?.rawQuery("select s.id, s.name_japan, s.name, s.raiting, s.alter_name, s.image, s.year, s.type, s.size, s.time, s.studio_id, s.video, s.status, s.anons_date, s.series_done, use.status, use.id from seasons s left join user_seasons use on s.id = use.season_id  where s.id > ? and s.id <= ?",
                arrayOf((idFrom).toString(), (idTo).toString())
            )?.let{ cur ->
                cur.moveToFirst()
                if(cur.count > 0){
                    do{
                        val season = Season(
                            cur.getInt(0) ,
                            cur.getString(1),
                            cur.getString(2),
                            cur.getDouble(3),
                            cur.getString(4),
                            cur.getString(5),
                            cur.getInt(6),
                            cur.getString(7),
                            cur.getInt(8),
                            cur.getInt(9),
                            cur.getString(10),
                            cur.getString(11),
                            cur.getInt(12),
                            cur.getString(13),
                            false,
                            cur.getInt(14),
                            if(cur.getString(15) == null) 0 else cur.getInt(15),
                            cur.getInt(16))

                        seasonRead[season.id] = season
                    }while(cur.moveToNext())
                }
                cur.close()
            }
            //Количественное управление
            idFrom = idTo
        }
        close()

        App.allSeasons = seasonRead

        return true
    }

    //Сохранение количества просмотренных серий релиза
    @SuppressLint("Recycle")
    fun setSeasonSeries(seasonId: Int, series: Int){
        // For an existing row, it updates series unless both the new series and the stored status
        // are 0; in that case the row is deleted. With no row, it inserts one with status 0 only
        // for series > 0. For example, a row (status 0, series 3) set to 0 is removed, while a row
        // (status 2, series 3) set to 0 keeps status 2 with series 0.
        open()
        var getCount = 0
        var getStatus = 0
        database?.rawQuery("SELECT season_id, status, series FROM user_seasons WHERE season_id = ?",
            arrayOf(seasonId.toString())
        )?.let{ cur ->
            cur.moveToFirst()
            getCount = cur.count
            if(getCount > 0)
                getStatus = cur.getInt(1)
            cur.close()
        }
        var result: Cursor? = null
        if(getCount > 0) {
            if (series != 0 || getStatus != 0) {
                result = database?.rawQuery("UPDATE user_seasons SET series = ? WHERE season_id = ?",
                    arrayOf(series.toString(), seasonId.toString())
                )
            } else {
                result = database?.rawQuery("DELETE FROM user_seasons WHERE season_id = ?",
                    arrayOf(seasonId.toString())
                )
            }
        }
        else if (series > 0){
            result = database?.rawQuery("INSERT INTO user_seasons (season_id, status, series) VALUES (?, ?, ?)",
                arrayOf(seasonId.toString(), "0", series.toString())
            )
        }

        result?.let { cur ->
            cur.moveToFirst()
            cur.close()
        }
        close()
    }

    //Сохранение статуса просмотра релиза
    @SuppressLint("Recycle")
    fun setSeasonStatus(seasonId: Int, status: Int){
        // Like setAnimeStatus, it deletes and re-inserts: the stored series count is kept, the
        // status is replaced, and the row exists afterwards only if status or series is positive.
        open()
        var result: Cursor?
        var getCount = 0
        var getSeries = 0
        var getPosId = 0
        database?.rawQuery("SELECT season_id, status, series FROM user_seasons WHERE season_id = ?",
            arrayOf(seasonId.toString())
        )?.let{ cur ->
            cur.moveToFirst()
            getCount = cur.count
            if(getCount > 0)
                getSeries = cur.getInt(2)
            cur.close()
        }
        if(getCount > 0) {
            result = database?.rawQuery("DELETE FROM user_seasons WHERE season_id = ?",
                arrayOf(seasonId.toString())
            )
            result?.let { cur ->
                cur.moveToFirst()
                cur.close()
            }
        }

        if(status > 0 || getSeries > 0){
            result = database?.rawQuery("INSERT INTO user_seasons (season_id, status, series) VALUES (?, ?, ?)",
                arrayOf(seasonId.toString(), status.toString(), getSeries.toString())
            )
            result?.let { cur ->
                cur.moveToFirst()
                cur.close()
            }
        }

        database?.rawQuery("SELECT id FROM user_seasons WHERE season_id = ?",
            arrayOf(seasonId.toString())
        )?.let { cur ->
            cur.moveToFirst()
            if(cur.count > 0){
                getPosId = cur.getInt(0)
            }
            cur.close()
        }

        // The new row id, or 0 once the row is gone, goes to the cached Season's userPositionId.
        // userStatus itself is not changed here.
        val season = App.allSeasons[seasonId]
        season?.userPositionId = getPosId

        close()
    }

    //Получение сезона по id
    @SuppressLint("Recycle")
    fun getSeason(seasonId: Int): Season?{
        // Builds a Season from its seasons row, overlays the user's status and series from
        // user_seasons, and resolves the ';'-separated studio_id into two parallel lists of ids
        // and Studio objects. It returns null when database is null.
        open()
        var season: Season? = null

        database?.rawQuery("SELECT id, name_japan, name, description, raiting, image, year, type, size, time, studio_id, video, status, anons_date, series_done FROM seasons WHERE id = ?",
            arrayOf(seasonId.toString())
        )?.let { cur ->
            cur.moveToFirst()
            season = Season(
                cur.getInt(0),
                cur.getString(1),
                cur.getString(2),
                cur.getString(3),
                cur.getDouble(4),
                cur.getString(5),
                cur.getInt(6),
                cur.getString(7),
                cur.getInt(8),
                cur.getInt(9),
                cur.getString(10),
                cur.getString(11),
                cur.getInt(12),
                cur.getString(13),
                cur.getInt(14))
            cur.close()
        }
        // userStatus and userSeries keep the Season's defaults when the user has no row for the
        // season.
        season?.let { s ->
            database?.rawQuery("SELECT status, series FROM user_seasons WHERE season_id = ?",
                arrayOf(seasonId.toString())
            )?.let { cur ->
                cur.moveToFirst()
                if(cur.count > 0){
                    s.userStatus = cur.getInt(0)
                    s.userSeries = cur.getInt(1)
                }
                cur.close()
            }

            // Studio ids without a studious row are left out of both lists, so studiousId and
            // studious always hold the same count.
            if(s.studioId.isNotEmpty()){
                val list = s.studioId.trim { it <= ' ' }.split(";")
                val totalStudios: MutableList<String> = mutableListOf()
                val totalStudiosObj: MutableList<Studio> = mutableListOf()
                for (id in list){
                    database?.rawQuery("SELECT id, name, image FROM studious WHERE id = ?",
                        arrayOf(id)
                    )?.let { cur ->
                        cur.moveToFirst()
                        if(cur.count > 0){
                            totalStudios.add(id)
                            // The third constructor argument is true when the studio's image text
                            // is non-empty.
                            totalStudiosObj.add(
                                Studio(
                                    cur.getInt(0),
                                cur.getString(1),
                                cur.getString(2) != ""))
                        }
                        cur.close()
                    }
                }
                s.studiousId = ArrayList(totalStudios)
                s.studious = ArrayList(totalStudiosObj)
            }
        }

        close()

        return season
    }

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
                        val studiosArr = studious.trim { it <= ' ' }.split(";").toTypedArray()
                        // For example, studioId '7' matches '17;27' through LIKE, but neither
                        // piece equals '7', so that season is skipped, while '3;7' is kept. The
                        // break adds each season at most once.
                        for (studio in studiosArr) {
                            if (studio == studioId) {
                                objectList.add(seasonId)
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
        // The name for a studio id given as text, "" when the id is unknown.
        this.open()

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
        return Observable.fromCallable { getReplacements() }
    }

    /**
     * A failure on the first read is retried once. If the retry also throws, the exception reaches
     * the Observable from getReplacementsObservable as onError.
     */
    private fun getReplacements(): HashMap<String, String> {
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

        App.replacements = result

        this.close()

        return result
    }

    @SuppressLint("Recycle")
    fun getSeasonAnimeIdList(seasonId: Int): ArrayList<Int> {
        // Lists the anime linked to the season through anime_seasons, highest rating first. A
        // season with no links gives an empty list.
        this.open()

        val objectList = ArrayList<Int>()

        var db = this.database
        if (db != null) {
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
            val query = "SELECT DISTINCT at.anime_id, at.tag_id " +
                    "FROM anime a " +
                    "LEFT JOIN anime_tags at ON a.id = at.anime_id " +
                    "WHERE a.id <> 2200 " +
                    "ORDER BY at.anime_id"
            val cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {
                if (cursor.count > 0) {
                    cursor.moveToFirst()

                    var current = AnimeTags(0)

                    do {
                        val animeId = cursor.getInt(0)

                        // A change of id files the previous AnimeTags and starts a new one. For
                        // example, rows (4,1), (4,9), (7,2) file AnimeTags 4 after addTag(1) and
                        // addTag(9) when id 7 appears, and AnimeTags 7 is filed after the loop.
                        if (current.animeId != animeId) {
                            if (current.animeId != 0) {
                                tagsDictionary[current.animeId] = current
                            }
                            current = AnimeTags(animeId)
                        }

                        current.addTag(cursor.getInt(1))
                    } while (cursor.moveToNext())

                    tagsDictionary[current.animeId] = current
                }
                cursor.close()
            }
        }

        db = this.database

        if (db != null) {
            // Uses the LEFT JOINs of getAnimeInnerFunc without base, so the user columns are NULL
            // for anime the user never touched. Anime receives the raw author and producer
            // strings.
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

                        // Entries from the first pass are reused, so every anime keeps its tags
                        // and gains its Anime object.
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

        // Assigned only after both passes, so the previous map stays in App.allAnime until the new
        // one is complete.
        App.allAnime = tagsDictionary

        return true
    }

    @SuppressLint("Recycle")
    fun getSeasonIdByAnime(animeId: Int): Int {
        // Returns the season whose anime_main_id is this anime. With no ORDER BY, the first row
        // SQLite returns wins when several match, and 0 means none.
        this.open()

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
        // Rows are ordered by season_id, so the types of each season arrive together and are
        // folded into one Notification through addNotification. DISTINCT keeps one row per
        // (season, type). Notification objects are created only for seasons found in
        // App.allSeasons, so getAllSeasons has to fill the map first.
        this.open()

        val objectList = ArrayList<Notification>()

        var db = this.database
        if (db != null) {
            val query = "SELECT DISTINCT n.season_id, n.notif_type " +
                    "FROM notifications n " +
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

                        // For example, rows (12,0), (12,4), (30,2) give two Notifications: season
                        // 12 with types 0 and 4, and season 30 with type 2, which is added after
                        // the loop.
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
    fun getNewNotifications(): ArrayList<Notification> {
        // Groups rows the same way as getAllNotifications, limited to rows still marked new = 1.
        this.open()

        val objectList = ArrayList<Notification>()

        var db = this.database
        if (db != null) {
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
            // Counts seasons rather than rows: three new rows for one season count as 1.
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
            // Same season count as getNewNotificationsCount, but over new and seen rows alike.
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
        // Sets new = 0 on every notification row of the season, so the season drops out of
        // getNewNotifications and getNewNotificationsCount but stays in getAllNotifications.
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
                val query = "UPDATE notifications SET new = 0 WHERE season_id = ?"
                cursor = db.rawQuery(query, arrayOf(seasonId.toString()))
                if (cursor != null) {
                    cursor.moveToFirst()
                    cursor.close()
                }
            }
        }

        this.close()
    }

    @SuppressLint("Recycle")
    fun deleteNotifications(seasonId: Int) {
        // Deletes every notification row of the season, whether new or already seen.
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
                val query = "DELETE FROM notifications WHERE season_id = ?"
                cursor = db.rawQuery(query, arrayOf(seasonId.toString()))
                if (cursor != null) {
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
            // allcount has one row per tag with its number of anime links. usercount counts, per
            // tag, the links to anime whose user row has status 2, 3 or 4 or favorite = 1. The
            // LEFT JOIN leaves usercount NULL for tags the user has no anime in, and tags supplies
            // the name.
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

                        // An integer percentage of the tag's anime that are in the user's set: 3
                        // out of 40 gives 3*100/40 = 7, rounded down.
                        if (tag.userCount == 0 || tag.tagCount <= 0) {
                            tag.percentFromAll = 0
                        } else {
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
            // Counts user_anime rows with status 2 or 3, or with favorite 1. A row that matches
            // several conditions counts once.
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
        // Walks anime rated above 7.5, newest year first and then best rating within a year. It
        // keeps those cached in App.allAnime that the user has not favourited and whose status is
        // below STATUS_NOW_WATCH, and keeps STATUS_WILL_WATCH entries only when showWillWatch is
        // true. Anime missing from App.allAnime are skipped, so getAllAnime must have run first.
        val objectList = ArrayList<Anime>()
        this.open()


        val db = this.database
        if (db != null) {
            val query = "select id from anime " +
                    "where raiting > 7.5 and id <> 2200 " +
                    "order by  year desc, raiting desc"
            val cursor = db.rawQuery(query, arrayOf<String>())
            if (cursor != null) {
                cursor.moveToFirst()

                if (cursor.count > 0 && objectList.size < 101) {

                    do {
                        val animeId = cursor.getInt(0)
                        val animeTags = App.allAnime[animeId]
                        if (animeTags != null) {
                            val anime = animeTags.anime
                            if (anime != null) {
                                if (anime.favorite || anime.status >= Constants.STATUS_NOW_WATCH) {
                                    // continue inside a do-while jumps to the while condition, so
                                    // moveToNext() still advances the cursor.
                                    continue
                                }
                                if (anime.status == Constants.STATUS_WILL_WATCH) {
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
            // Same filter as getAllUserAnimeCount, counting id instead of anime_id.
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
            // Opens the database once and runs six private summaries on it before closing. Each
            // helper assumes the database is already open, so the helper calls must stay between
            // these two calls. Every access to userInfo runs all the queries again.
            val animeInUser = UserAnimeData()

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

    private fun getUserAnimeTime(): String {
        // Adds up watched minutes over user_seasons rows with status above 1. A season with status
        // STATUS_WATCHED counts series_done episodes, any other status counts the user's series,
        // and each count is multiplied by the season's time.
        var animeTime = 0

        val cursor = database?.rawQuery(
            "SELECT us.status, us.series, s.series_done, s.time" +
                    " FROM user_seasons us" +
                    " LEFT JOIN seasons s ON us.season_id = s.id" +
                    " WHERE us.status > 1",
            arrayOf()
        )
        if (cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) {
                do {
                    val status = cursor.getInt(0)
                    val series = cursor.getInt(1)
                    val seriesDone = cursor.getInt(2)
                    val time = cursor.getInt(3)
                    if (status == Constants.STATUS_WATCHED) {
                        animeTime += seriesDone * time
                    } else {
                        animeTime += series * time
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        // For example, 1570 minutes give 1 day (1440), (1570-1440)/60 = 2 hours and 1570 % 60 = 10
        // minutes, so '1 д 2 ч 10 мин'. Zero parts are left out, so exactly 1440 gives '1 д ' with
        // its trailing space.
        val days = animeTime / (24 * 60)
        val hours = (animeTime - days * 24 * 60) / 60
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

        return if (textTime.isEmpty()) "0 мин" else textTime
    }

    private fun getUserRaitingArr(): String {
        // Puts the ratings of seasons with user status 2 or 3 into buckets below 4, below 6, below
        // 8 and the rest, then names the most frequent bucket. Buckets tied with the current
        // leader are appended after ',\n'.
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

        // For example, counts 2, 2, 1, 0 give 'низкий,\nсредний'. A later, larger bucket replaces
        // the whole string, so counts 1, 1, 3, 0 give 'выше среднего'. When every bucket is 0,
        // userRaitingCounts stays 0, and the string built by the tie branches is discarded.
        var raitingsStr = ""
        if (raitingLess > 0) {
            raitingsStr = "низкий"
            userRaitingCounts = raitingLess
        }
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

        return if (userRaitingCounts == 0) "неизвестно" else raitingsStr
    }

    private fun getUserSeriesArr(): String {
        // Puts episode counts of the user's anime (status 2 or 3, or favorite) into buckets for
        // exactly 1, under 100 and 100 or more, then applies the leader-and-ties rule of
        // getUserRaitingArr. For example, sizes 1, 24, 12, 500 give counts 1, 2, 1, so the result
        // is '< 100 серий'.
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

        return if (seriesCount == 0) "неизвестно" else seriesInfoStr
    }

    private fun getUserYears(): String {
        // Applies the same leader-and-ties scheme to seven decade buckets of the years of seasons
        // with user status 2 or 3.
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
        // For example, counts 0, 0, 3, 3, 3, 0, 0 (before 1980 through the 2030s) work out as
        // follows: the 1980s tie against 0 and are briefly appended, the 1990s then replace the
        // string, the 2000s join with ', ', and the 2010s begin a new line, giving '1990-е,
        // 2000-е,\n2010-е'.
        if (yearBefore1980 > 0) {
            yearsInfoStr = "до 1980-х"
            yearsCount = yearBefore1980
            seamEqCounter++
        }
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
            // The last bucket does not update seamEqCounter because no name follows it.
            yearsInfoStr += if (seamEqCounter == 2) ",\n" else ", "
            yearsInfoStr += "2030-е"
        }

        return if (yearsCount == 0) "неизвестно" else yearsInfoStr
    }

    private fun getUserAges(): String {
        // Groups the user's anime (status 2 or 3, or favorite) by age rating, most common first,
        // and returns the top name plus every name tied with it, with a line break after each
        // third name. For example, counts 5, 5, 5, 5, 2 give 'A, B, C,\nD', and the 2 ends the
        // loop. The INNER JOINs drop anime without an age_raiting row.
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

    private fun getUserAuthors(): ArrayList<Author> {
        // Counts, over the user's anime, how many anime each author id appears in as an author or
        // a producer. tmpAuthorMap is reset for each anime, so an id listed both as author and as
        // producer of one anime, or twice in one list, counts once for that anime. A first
        // sighting creates an Author and fills its name from authors, and later sightings call
        // addCount(). The list is sorted with Author.AuthorCountSorting at the end.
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
                    val tmpAuthorMap = HashMap<Int, Int>()
                    val authorStr = cursor.getString(0)
                    val producerStr = cursor.getString(1)

                    // '0' is the empty marker for the author and producer columns, as in
                    // getAnimeInnerFunc.
                    if (authorStr != "0") {
                        for (authorId in authorStr.split(";")) {
                            if (!tmpAuthorMap.containsKey(authorId.toInt())) {
                                if (authorMap.containsKey(authorId.toInt())) {
                                    authorMap[authorId.toInt()]?.addCount()
                                } else {
                                    val author = Author(authorId.toInt())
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
        Collections.sort(authorArray, Author.AuthorCountSorting())

        return authorArray
    }

    fun getUserInfoForRecomendationsObservable(): Observable<UserAnimeData> {
        return Observable.fromCallable { getUserInfoForRecomendations() }
    }

    fun getUserInfoForRecomendations(): UserAnimeData {
        // Uses the open-once pattern of userInfo, but the helpers return count maps instead of
        // display strings. A bucket that received no rows is missing from its map rather than
        // mapped to 0.
        val userAnimeData = UserAnimeData()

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

    private fun getUserRaitingsForRecomendations(): HashMap<RAITING, Int> {
        // Uses the boundaries of getUserRaitingArr: below 4 is LOW04, below 6 MIDDLE46, below 8
        // MIDDLEHIGH68, and anything else HIGH. For example, ratings 3.9, 6.0, 7.99, 8.0 give
        // {LOW04: 1, MIDDLEHIGH68: 2, HIGH: 1}.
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

    private fun getUserSeriesArrForRecomendations(): HashMap<SERIESINFO, Int> {
        // Uses the three buckets of getUserSeriesArr as a map: ONE for exactly 1 episode, SOME for
        // under 100 and MANY otherwise.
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

    private fun getUserYearsForRecomendations(): HashMap<YEAR, Int> {
        // Uses only four buckets here, split at 2000, 2010 and 2015. For example, years 1998, 2012
        // and 2016 give one each in BEFORE00, BETWEEN1015 and AFTER15. The decade keys filled by
        // getUserYearsForLikes below 2000 never appear in this map.
        val userYears: HashMap<YEAR, Int> = HashMap()
        val yearcur: Cursor? = database?.rawQuery("select s.year from user_seasons us left join seasons s on us.season_id = s.id where us.status = 2 or us.status = 3", Array<String>(0){""})
        yearcur?.let { yearcur ->
            yearcur.moveToFirst()
            if (yearcur.count > 0) {
                do {
                    val year = yearcur.getInt(0)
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
        // Maps min_age to the number of the user's anime with that age rating, grouped by
        // age_raiting id and ordered by min_age.
        val userAges: HashMap<Int, Int> = HashMap()
        val agecur: Cursor? = database?.rawQuery("SELECT ar.min_age , count(a.id) ca FROM anime a INNER JOIN user_anime ua ON a.id = ua.anime_id INNER JOIN age_raiting ar ON a.age_id = ar.id WHERE ua.status = 2 or ua.status = 3 or ua.favorite = 1 GROUP BY ar.id order by ar.min_age", Array<String>(0){""})
        agecur?.let { agecur ->
            agecur.moveToFirst()
            if (agecur.count > 0) {
                do {
                    val minAge = agecur.getInt(0)
                    val count = agecur.getInt(1)
                    userAges.set(minAge, count)
                } while (agecur.moveToNext())
            }
            agecur.close()
        }
        return userAges
    }

    private fun getUserTagsForRecomendations(): HashMap<Int, Tag> {
        // Combines the user's net liking with rarity into a score for each tag. Liked means status
        // 2 to 4, favorite or a score above 6; disliked means status 5 or a score of 1 to 3, and
        // one anime can count in both. allAnimeCount comes from the whole anime table.
        val userTags: HashMap<Int, Tag> = HashMap()
        var allAnimeCount = 0
        val animecur: Cursor? = database?.rawQuery("select count(*) from anime ", Array<String>(0){""})
        animecur?.let {animecur ->
            animecur.moveToFirst()
            if(animecur.count>0){
                allAnimeCount = animecur.getInt(0)
            }
            animecur.close()
        }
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
                        allAnimeCount / userselectedTag.tagCount
                    } else {0}
                    // For example, with 1000 anime and a tag on 50 of them, 10 liked and 2
                    // disliked give userCount 8, a percentage of 8*100/50 = 16, a multiplier of
                    // 1000/50 = 20, and a score of 320. More dislikes than likes give a negative
                    // score.
                    userselectedTag.percentFromAll = if (userselectedTag.userCount != 0 && userselectedTag.tagCount != 0) {
                        userselectedTag.userCount * 100 / userselectedTag.tagCount
                    } else {0}
                    userselectedTag.percentFromAll = userselectedTag.percentFromAll * multiplier
                    userTags.set(tagId, userselectedTag)
                } while (tagcur.moveToNext())
            }
            tagcur.close()
        }
        return userTags
    }

    private fun getUserAuthorsForRecomendations(): HashMap<Int, Author> {
        // Counts per anime like getUserAuthors but without name lookups or sorting, returning a
        // map keyed by author id.
        val userAuthors: HashMap<Int, Author> = HashMap()
        val authorcur: Cursor? = database?.rawQuery("select a.author_id, producer_id from user_anime ua left join anime a on ua.anime_id = a.id where ua.status = 2 or ua.status = 3 or ua.favorite = 1", Array<String>(0){""})
        authorcur?.let { authorcur ->
            authorcur.moveToFirst()
            if (authorcur.count > 0) {
                do {
                    // ids already counted for this anime
                    val animeAuthors: HashMap<Int, Int> = HashMap()
                    val authorsStr = authorcur.getString(0)
                    val producersStr = authorcur.getString(1)
                    if (authorsStr != "0") {
                        authorsStr.split(";").forEach {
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

    fun getUserInfoForLikes(animeId: Int): UserAnimeData {
        // Builds weights from one anime instead of the user's history. If the anime is missing
        // from App.allAnime or has no Anime yet, every field keeps the UserAnimeData defaults, and
        // the open/close pair still runs. Of the helpers, only the tag one queries the database.
        val userAnimeData = UserAnimeData()
        open()
        val animeOnAir: AnimeTags? = App.allAnime[animeId]
        animeOnAir?.let { animeOnAir ->
            animeOnAir.anime?.let { anime ->
                userAnimeData.userRaitings = getUserRaitingsForLikes(anime)
                userAnimeData.userYears = getUserYearsForLikes(anime)
                userAnimeData.userAges = getUserAgesForLikes(anime)
                userAnimeData.userSeries = getUserSeriesArrForLikes(anime)
                userAnimeData.userTags = getUserTagsForLikes(animeId)
                userAnimeData.userAuthorsMap = getUserAuthorsForLikes(anime)
            }
        }
        close()
        return userAnimeData
    }

    private fun getUserRaitingsForLikes(anime: Anime): HashMap<RAITING, Int> {
        // The anime's own rating bucket gets 10 and each neighbouring bucket gets 5. For example,
        // 6.5 falls in the below-8 bucket, giving MIDDLE46 5, MIDDLEHIGH68 10 and HIGH 5, while
        // 9.0 gives MIDDLEHIGH68 5 and HIGH 10.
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




    private fun getUserSeriesArrForLikes(anime: Anime): HashMap<SERIESINFO, Int> {
        // Applies the same scheme of 10 for the own bucket and 5 for neighbours over ONE, SOME and
        // MANY. A 24-episode anime gives ONE 5, SOME 10 and MANY 5, and a 1-episode anime gives
        // ONE 10 and SOME 5.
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

    private fun getUserYearsForLikes(anime: Anime): HashMap<YEAR, Int> {
        // Uses six buckets split at 1980, 1990, 2000, 2010 and 2015, with 10 for the own bucket
        // and 5 for each neighbour. For example, 2012 gives BETWEEN0010 5, BETWEEN1015 10 and
        // AFTER15 5, and 1975 gives BEFORE80 10 and BETWEEN8090 5.
        val userSeasons: HashMap<YEAR, Int> = HashMap()
        val year = anime.year
        if(year < 1980){
            if(userSeasons.containsKey(YEAR.BEFORE80)){
                userSeasons[YEAR.BEFORE80] = userSeasons[YEAR.BEFORE80]!! + 10
            } else {
                userSeasons.set(YEAR.BEFORE80, 10)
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
        // Returns a single entry that maps the anime's age to 10.
        val userAges: HashMap<Int, Int> = HashMap()
        val age = anime.age
        userAges.set(age, 10)
        return userAges
    }

    private fun getUserTagsForLikes(animeId: Int): HashMap<Int, Tag> {
        // Reads only the tags of this anime, each with its total count of linked anime, and scores
        // each one with getCountForTag. A tagCount or allAnimeCount of 0 gives a score of 0.
        val userTags: HashMap<Int, Tag> = HashMap()
        var allAnimeCount = 0
        val animecur: Cursor? = database?.rawQuery("select count(*) from anime ", Array<String>(0){""})
        animecur?.let {animecur ->
            animecur.moveToFirst()
            if(animecur.count>0){
                allAnimeCount = animecur.getInt(0)
            }
            animecur.close()
        }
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
        // For example, with 1000 anime the step is 50, and tagCount 120 exceeds 0, 50 and 100,
        // giving 11-3 = 8. tagCount 1 gives 10, and anything above 450 gives 1. With fewer than 20
        // anime the step is 0, so any positive tagCount gives 1.
        var count = 11
        var sum = 0
        for(i in 0..9) {
            if(tagCount > sum) {
                count -= 1
            }
            sum += allAnimeCount / 20
        }
        return count
    }

    private fun getUserAuthorsForLikes(anime: Anime): HashMap<Int, Author> {
        // An id repeated inside authorsId gets two addCount() calls per repeat. A producer id gets
        // one call per repeat, including a producer already added as an author. Id 0 is skipped,
        // and unlike the recommendation variant nothing here removes repeats per anime.
        val hashMap: HashMap<Int, Author> = HashMap()

        val authorsId: ArrayList<Int> = anime.authorsId
        val producersId: ArrayList<Int> = anime.producersId

        authorsId.forEach {
            if (it != 0) {
                if (hashMap.containsKey(it)) {
                    hashMap[it]?.addCount()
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
