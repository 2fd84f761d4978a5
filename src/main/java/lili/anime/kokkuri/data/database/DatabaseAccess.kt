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

import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.Tag
import lili.anime.kokkuri.data.api.model.AnimeResponse
import lili.anime.kokkuri.data.api.model.AuthorsResponse
import lili.anime.kokkuri.data.api.model.TagResponse
import lili.anime.kokkuri.presentation.component.WordSpan
import lili.anime.kokkuri.presentation.screen.clicklisteners.WordClickListener

class DatabaseAccess(var context: Context) {
    private var openHelper: SQLiteOpenHelper = DatabaseOpenHelper(context)
    private var database: SQLiteDatabase? = null

    // открыть базу данных
    private fun open() {
        // Every public method opens the database here and closes it before returning. Nested calls
        // such as setTag rely on the caller's open connection.
        this.database = this.openHelper.writableDatabase
    }

    // закрыть базу данных
    private fun close() {
        // The reference is kept after closing, so open must run again before the next query.
        if (this.database != null) {
            this.database?.close()
        }
    }

    // получить стартовый год самых древних аниме
    fun getStartYear(): Observable<Int> {
        // fromCallable runs the query only when the Observable is subscribed to, and on the
        // subscriber's scheduler.
        return Observable.fromCallable { getStartYearDB() }
    }

    // метод получения стартового года в БД
    @SuppressLint("Recycle")
    private fun getStartYearDB(): Int {
        var startYear = 0
        open()
        // The row with id 2200 is left out of the range. An aggregate without GROUP BY always
        // returns one row, so count is never 0 here. On an empty table that row holds NULL.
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
        // Excludes id 2200 in the same way as getStartYearDB, so the two bounds describe the same
        // set of rows.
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
        // Excludes id 2200 in the same way as the year bounds.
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
        // Excludes id 2200 in the same way as the year bounds.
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
        // count(*) always yields one row, so the result is 0 when the tag has no anime.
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
        // Returns an empty string when no tag has this id.
        var res = ""
        open()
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
        // On an empty tags table, max(id) yields one row holding NULL.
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
        // The user_anime columns come from a LEFT JOIN and may be NULL for an anime the user has
        // not touched.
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
                // favorite is true only when the column holds exactly 1.
                val favorite = cursor.getInt(8) == 1
                val status = cursor.getInt(9)
                val collectUserId = cursor.getInt(10)
                anime = Anime(
                    animeId, nameJapan, nameRus, description,
                    year, video, ageRaiting, size, raiting,
                    favorite, status, collectUserId
                )
                anime.score = cursor.getInt(11)
                anime.baseId = cursor.getInt(12)
                anime.base = cursor.getString(13)
                authorsStr = cursor.getString(14)
                producersStr = cursor.getString(15)
            }
            cursor.close()
        }
        // The author and producer fields hold "0" when there are none. Otherwise they hold ids
        // separated by ";". A piece that is not a number makes toInt throw.
        if (anime != null) {
            if (authorsStr != "0") {
                val authorsString = authorsStr.split(";")
                val authorsList = ArrayList<String>()
                val authorsIdList = ArrayList<Int>()
                // Every id is kept even when the authors table has no name for it, so authorsId
                // can be longer than authors.
                for (authId in authorsString) {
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
            if (producersStr != "0") {
                val producersString = producersStr.split(";")
                val producersList = ArrayList<String>()
                val producersIdList = ArrayList<Int>()
                // Producer names are looked up in the same authors table as authors.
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
        // Ids with no row in tags are skipped, so the result can be shorter than the input. Its
        // order follows the input list.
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
        // Returns an empty string when no tag has this id.
        var res = ""
        open()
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
        // Returns an empty string when no tag has this id.
        var res = ""
        open()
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
        var AnimeTags = SpannableStringBuilder()
        // LEFT JOIN followed by a WHERE on at.anime_id keeps only tags linked to this anime.
        // DISTINCT drops duplicate names, and the result is sorted by name. If no tag matches, the
        // method returns an empty builder.
        val cursor = database?.rawQuery(
            "SELECT DISTINCT t.name FROM tags t LEFT JOIN anime_tags at " +
                    "ON tag_id = t.id WHERE at.anime_id = ? ORDER BY t.name",
            arrayOf("$animeId")
        )
        if (database != null && cursor != null) {
            cursor.moveToFirst()
            if (cursor.count > 0) {
                AnimeTags = SpannableStringBuilder(cursor.getString(0))
                AnimeTags.setSpan(
                    WordSpan(cursor.getString(0), clickListener), 0, AnimeTags.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                AnimeTags.setSpan(
                    UnderlineSpan(), 0, AnimeTags.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Each later tag is appended after a comma and two spaces. Its span covers only
                // the name, found by counting back from the end. For example, "Drama" takes 0..5,
                // then appending ",  Magic" gives length 13, so "Magic" takes 8..13. The
                // separators are neither clickable nor underlined.
                while (cursor.moveToNext()) {
                    AnimeTags.append(",  ").append(cursor.getString(0))
                    AnimeTags.setSpan(
                        WordSpan(cursor.getString(0), clickListener),
                        AnimeTags.length - cursor.getString(0).length,
                        AnimeTags.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    AnimeTags.setSpan(
                        UnderlineSpan(), AnimeTags.length - cursor.getString(0).length,
                        AnimeTags.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            cursor.close()
        }
        close()
        return AnimeTags
    }

    // сохранение тэга из объекта ответа: добавить новый или обновить существующий
    @SuppressLint("Recycle")
    fun setTag(tagResponse: TagResponse) {
        // This method neither opens nor closes the database, so it relies on an open connection
        // from the caller, as in saveTagsList. It checks whether the id exists, then inserts or
        // updates that row.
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
        // rawQuery runs its statement only when the cursor is first moved, so moveToFirst is what
        // makes the INSERT or UPDATE happen. Without it, nothing would be written.
        if (cursor != null) {
            cursor.moveToFirst()
            cursor.close()
        }
    }

    // функция перезаписи тэгов в базе
    fun saveTagsList(tagsResponces: ArrayList<TagResponse>): String {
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
            // The returned timestamp comes from the last element in list order. It is empty when
            // the list is empty or the save failed.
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
        var animeTimestamp = ""
        try {
            open()
            // начинаем транзакцию
            database?.beginTransaction()

            // Same transaction pattern as saveTagsList: all records are kept, or none are.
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
        var authorsTimestamp = ""
        try {
            open()
            // начинаем транзакцию
            database?.beginTransaction()

            // Same transaction pattern as saveTagsList: all records are kept, or none are.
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

}
