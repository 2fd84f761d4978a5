package lili.anime.kokkuri.data.database

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import io.reactivex.Observable
import io.reactivex.ObservableSource

import lili.anime.kokkuri.data.Age
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.Base
import lili.anime.kokkuri.data.UserAnime
import lili.anime.kokkuri.data.api.model.UserAnimeModel
import lili.anime.kokkuri.data.api.model.UserProfileResponse
import lili.anime.kokkuri.data.api.model.UserSeasonModel
import lili.anime.kokkuri.presentation.application.App

/**
 * Every cursor is closed by hand inside its apply block. Each method brackets its queries with
 * open() and close().
 */
@SuppressLint("Recycle")
class DatabaseAccess {

    /**
     * All access goes through ?. while this is null, so queries are skipped and methods return
     * their initial defaults: empty lists, 0, "" or false.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Установка/изменение/удаление оценки аниме
     * @param animeId - id аниме
     * @param score - новая оценка
     */
    fun setAnimeScore(animeId: Int, score: Int) {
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

        // An existing row is removed only when score, favorite and status are all 0. A zero score
        // with a favorite or status set is stored as score 0 and the row is kept.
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

        // rawQuery only prepares an INSERT, UPDATE or DELETE; the statement runs when the cursor
        // is first stepped. This moveToFirst is what applies the change, so removing it would
        // silently drop the write.
        cursor?.apply {
            moveToFirst()
            close()
        }

        // The row id is read again after the write. After a delete or a skipped insert, the count
        // is 0 and userPositionId is set to 0.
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

    fun insertInLocalDB(userProfile: UserProfileResponse): Boolean {
        open()

        var cursor: Cursor? = null
        var positionId = 0
        var dbOpCount = 0

        userProfile.userAnime.forEach {
            // A missing server id becomes "0", so a row for anime_id 0 is written. A non-numeric
            // id makes toInt() throw, which stops the whole sync partway through.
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
            // moveToFirst here is what runs the UPDATE or INSERT above, because rawQuery does not
            // execute a write until the cursor is stepped.
            cursor?.apply {
                moveToFirst()
                close()
            }

            // Если не обновили id записи, найдём его
            if (newUserAnime.positionId == 0) {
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

            // Only anime already loaded in App.allAnime are updated. Others change in the database
            // only.
            App.allAnime[animeId.toInt()]?.anime?.apply {
                status = newUserAnime.status
                // Only a stored value of exactly 1 counts as favorite here. getUserProfileLocal
                // turns any value above 0 into 1.
                isFavorite = newUserAnime.isFavorite == 1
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
            // This is reset for each season so an id from the previous season cannot leak into
            // this one.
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
                        newUserSeason.seasonStatus.toString(),
                        newUserSeason.seasonLastNum.toString(),
                        seasonId
                    )
                )
            } else {
                // Вставка
                cursor = database?.rawQuery(
                    "INSERT INTO user_seasons (season_id, status, series) VALUES (?, ?, ?)",
                    arrayOf(
                        seasonId,
                        newUserSeason.seasonStatus.toString(),
                        newUserSeason.seasonLastNum.toString()
                    )
                )
            }
            // Stepping the cursor is what executes the season UPDATE or INSERT. Without it,
            // user_seasons is never changed.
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

            App.allSeasons[seasonId.toInt()]?.apply {
                // Null status or series from the server falls back to 0 in the repository.
                userStatus = newUserSeason.seasonStatus ?: 0
                userSeries = newUserSeason.seasonLastNum ?: 0
                userPositionId = seasonPositionId
            }
        }
        close()

        // This always returns true. It does not report whether any statement succeeded.
        return true
    }

    /**
     * When a table is empty, the matching list keeps the value UserProfileResponse() was built
     * with.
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
                    // Favorite is normalised to 0 or 1 whatever integer is stored.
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

        open()

        // Repository entries are reset from the ids still in the tables. This has to happen before
        // the delete below, or the ids needed to find those entries are gone.
        var cursor = database?.rawQuery("select anime_id from user_anime", arrayOf())
        cursor?.apply {
            moveToFirst()
            if (count > 0) {
                do {
                    val animeId = getInt(0)
                    App.allAnime[animeId]?.anime?.apply {
                        isFavorite = false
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

        // Any error is swallowed. The replacement source signals nothing at all, not even
        // completion, so subscribers get neither a list nor onComplete.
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

        val bases = arrayListOf<Base>()

        open()

        // Ids with no base row are skipped, so the result can be shorter than basesId. Order
        // follows the input.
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

        // LIKE '%id%' is only a coarse filter on the ';'-separated id lists. For example, authorId
        // 5 matches author_id "3;15", but splitting gives ["3","15"] with no exact "5", so that
        // anime is not added. Results keep the raiting DESC order.
        val cursor: Cursor? = database?.rawQuery(
            "SELECT DISTINCT a.id, a.author_id, a.producer_id FROM anime a " +
                    "WHERE a.author_id LIKE '%$authorId%' OR a.producer_id LIKE '%$authorId%' " +
                    "ORDER BY a.raiting DESC",
            arrayOf()
        )

        cursor?.apply {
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

        open()

        // This returns "" when no author has this id.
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

        // This returns 0 when no tag has this name.
        var tagId = 0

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

        // Only the presence of a row matters. The name value is not read.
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
        // fromCallable defers the work until subscription. It runs on whatever scheduler the
        // subscriber uses.
        return Observable.fromCallable { updateStatusesDB(list) }
    }
}
