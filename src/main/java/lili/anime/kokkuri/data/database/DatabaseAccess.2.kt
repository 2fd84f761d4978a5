package lili.anime.kokkuri.data.database

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.data.api.model.AnimeExtraResponse
import lili.anime.kokkuri.data.api.model.AnimeSeasonsResponse
import lili.anime.kokkuri.data.api.model.ReplacesResponse
import lili.anime.kokkuri.data.api.model.SeasonsResponse
import lili.anime.kokkuri.data.api.model.StudioResponse
import lili.anime.kokkuri.presentation.application.App

/**
 * Each save method runs its whole batch in one transaction. The returned timestamp is the last
 * item's, so the list order decides which value comes back.
 */
class DatabaseAccess private constructor() {
    private var database: SQLiteDatabase? = null

    //сохранение списка студий
    fun saveStudiousList(studioResponses: ArrayList<StudioResponse>): String {
        // Stays empty for an empty list, and an empty string is also returned when any item
        // throws.
        var timestamp = ""
        try {
            open()
            database?.beginTransaction()
            for (firestoreStudio in studioResponses) {
                setStudio(firestoreStudio)
            }
            // Must come after every item is written; anything thrown before this point leaves the
            // batch uncommitted.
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

    @SuppressLint("Recycle")
    private fun setSeason(seasonsResponse: SeasonsResponse) {
        //убираем лишние пробелы в видео
        seasonsResponse.video = seasonsResponse.video.trim().replace("  ", " ")


        var oldSeriesCount = 0
        var oldSeasonYear = 0
        var oldSeasonStatus = 0
        var oldSeasonAnonsDate = ""
        var oldSeasonData = 0

        // The old values are read before any write so the checks below compare the stored row with
        // the incoming one.
        var cursor: Cursor? = database?.rawQuery("SELECT size, year, status, anons_date, series_done FROM seasons WHERE id = ?",
                arrayOf(seasonsResponse.id.toString()))
        cursor?.moveToFirst()
        // A null cursor counts as zero rows, so the season is treated as new and inserted.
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
            // rawQuery only compiles the statement, and the write runs when the cursor is first
            // moved. Every moveToFirst after an INSERT, UPDATE or DELETE here is what executes it.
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
            // Only the first user_seasons row for this season is looked at.
            var season_status = if (count_season > 0) cours?.getInt(1) ?: 0 else 0
            cours?.close()

            // Only user_seasons status 1 or 2 counts as subscribed; other statuses get no
            // notifications.
            var isSubscribedUser = count_season > 0 && (season_status == 1 || season_status == 2)

            //добавляем уведомление об изменении статуса сезона
            if (isSubscribedUser) {
                // One notification row per changed field: type 0 for size, 1 for year, 2 for
                // status, 3 for announce date, 4 for series_done. Several fields can change at
                // once.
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
                // An announce date change is reported only when the new status is 3.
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
        if (season != null) {
            season.nameJapan = seasonsResponse.name_japan
            season.name = seasonsResponse.name
            season.description = seasonsResponse.description
            season.seriesCount = seasonsResponse.size
            season.year = seasonsResponse.year
            season.normalNames = seasonsResponse.alter_name
            season.raiting = seasonsResponse.raiting
            season.video = seasonsResponse.video
            season.type = seasonsResponse.type
            season.seriesTime = seasonsResponse.time
            season.setNormalSeriesTime()
            // The map holds the full image URL, while the table keeps the bare image name.
            season.image = "http://anime-media.example/static/" + seasonsResponse.image + ".jpg"
            season.studioId = seasonsResponse.studioId
            season.status = seasonsResponse.status
            season.anonsDate = seasonsResponse.anons_date
            season.seriesDone = seasonsResponse.series_done
        } else {
            val new_season = Season(seasonsResponse.id, seasonsResponse.name_japan, seasonsResponse.name, seasonsResponse.raiting,
                    seasonsResponse.alter_name, seasonsResponse.image, seasonsResponse.year, seasonsResponse.type,
                    seasonsResponse.size, seasonsResponse.time, seasonsResponse.studioId, seasonsResponse.video,
                    seasonsResponse.status, seasonsResponse.anons_date, false, seasonsResponse.series_done, 0, 0)

            App.allSeasons[seasonsResponse.id] = new_season
        }
    }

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

    @SuppressLint("Recycle")
    private fun setReplacement(replacesResponse: ReplacesResponse) {
        // Stays 0 when rawQuery returns null, which leads to an insert.
        var count = 0
        database?.rawQuery("SELECT id FROM replacements WHERE id = ?",
                arrayOf(replacesResponse.id.toString()))?.run {
            moveToFirst()
            count = this.count
            this.close()
        }

        var cursor2: Cursor? = null
        // Existence is checked by id first, so the same id arriving again updates the row instead
        // of inserting it twice.
        if (count == 0) {
            cursor2 = database?.rawQuery("INSERT INTO replacements(id, original, mirror) VALUES (?, ?, ?)", arrayOf(replacesResponse.id.toString(), replacesResponse.original, replacesResponse.mirror))
        } else {
            cursor2 = database?.rawQuery("UPDATE replacements SET original = ?, mirror = ? WHERE id = ?", arrayOf(replacesResponse.original, replacesResponse.mirror, replacesResponse.id.toString()))
        }
        cursor2?.moveToFirst()
        cursor2?.close()
        // The map is keyed by original, not by id.
        App.replacements[replacesResponse.original] = replacesResponse.mirror
    }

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
        // All links for this anime are removed first, so the incoming list fully replaces the
        // stored set rather than merging with it.
        if (count > 0) {
            database?.rawQuery("DELETE FROM anime_seasons WHERE anime_id = ?",
                    arrayOf(animeSeasonsResponse.anime_id.toString()))?.run {
                this.moveToFirst()
                this.close()
            }
        }

        //каждую связку заносим заново
        if (!ids.isEmpty()) {
            // Ids are inserted as the raw strings from the split.
            for (id in ids) {
                database?.rawQuery("INSERT INTO anime_seasons (anime_id, season_id) VALUES (?, ?)",
                        arrayOf(animeSeasonsResponse.anime_id.toString(), id))?.run {
                    this.moveToFirst()
                    this.close()
                }
            }

            //проверка на наличие пользователя в подписчиках
            var isSubscribedUser = false
            database?.rawQuery("SELECT ua.status, ua.favorite FROM user_anime ua WHERE ua.anime_id = ?",
                    arrayOf(animeSeasonsResponse.anime_id.toString()))?.run {
                this.moveToFirst()
                // From here on count is the number of user_anime rows, no longer the anime_seasons
                // count from above.
                count = this.count
                if (count > 0) {
                    var anime_status = this.getInt(0)
                    var anime_favorite = this.getInt(1)

                    // Subscribed means user_anime status 2 or 3, or favorite set to 1.
                    isSubscribedUser = anime_status == 2 || anime_status == 3 || anime_favorite == 1
                }
                this.close()
            }

            //добавляем уведомление о новом сезоне в сервисе
            if (count > 0 && isSubscribedUser) {
                // Only one notification, type 5, is added per anime, and it is tied to the last id
                // in the list. For "4;7;9" that is season "9".
                database?.rawQuery("INSERT INTO notifications (season_id, notif_type, new) VALUES (?, ?, ?)",
                        arrayOf(ids[ids.size - 1], "5", "1"))?.run {
                    this.moveToFirst()
                    this.close()
                }
            }
        }
    }
}
