package lili.anime.kokkuri.data.database

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import io.reactivex.Observable

import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.data.Studio
import lili.anime.kokkuri.presentation.application.App

class DatabaseAccess {

    private var database: SQLiteDatabase? = null

    //Обновление статусов просмотра и избранного для аниме списка
    @SuppressLint("Recycle")
    private fun updateStatusesDB(list: MutableList<Anime>): MutableList<Anime>{
        // An empty list is returned as is, without opening the database.
        if(!list.isNullOrEmpty()){
            open()
            database?.rawQuery("SELECT ua.status, ua.favorite FROM user_anime ua WHERE ua.anime_id = ?",
                arrayOf(list[0].id.toString()))?.let { cur ->
                cur.moveToFirst()
                if (cur.count > 0) {
                    // An anime with no user_anime row keeps its current status and favorite.
                    list[0].status = cur.getInt(0)
                    // Favorite is stored as an integer, and only 1 means true.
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
        open()
        val result: HashMap<Int, Boolean> = hashMapOf()
        // Matches seasons of animeId plus seasons of every anime sharing any fr_id with it in
        // franchise. DISTINCT still allows one season to appear once per linked anime.
        database?.rawQuery("SELECT DISTINCT s.id, ase.anime_id FROM seasons s LEFT JOIN anime_seasons ase ON s.id = ase.season_id WHERE ase.anime_id = ? OR ase.anime_id IN (SELECT anime_id from franchise WHERE fr_id IN (SELECT fr_id FROM franchise WHERE anime_id = ?)) ORDER BY s.year, ase.id",
            arrayOf(animeId.toString(), animeId.toString())
        )?.let{ cur ->
            cur.moveToFirst()
            if(cur.count > 0){
                do{
                    val id = cur.getInt(0)
                    // A season is flagged true when this row links it to another anime of the same
                    // franchise rather than to animeId itself.
                    val ova = cur.getInt(1) != animeId
                    // A row for animeId itself always overwrites an earlier true with false. A row
                    // from another anime never replaces a stored entry. So a season linked to both
                    // animeId and a related anime ends as false.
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
        open()
        val map: HashMap<String, Int> = hashMapOf()
        database?.rawQuery("SELECT s.type FROM seasons s LEFT JOIN anime_seasons ase ON s.id = ase.season_id WHERE ase.anime_id = ? ORDER BY s.type",
            arrayOf(animeId.toString())
        )?.let{ cur ->
            cur.moveToFirst()
            if(cur.count > 0){
                do {
                    val type = cur.getString(0)
                        // The first matching substring wins, so a type containing both "TV" and
                        // "OVA" counts as TV. Any type matching none of the checks counts as
                        // Special.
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
        // The order of the parts follows HashMap key iteration, not the ORDER BY of the query.
        for (season_type in map.keys) {
            if (listStr.isNotEmpty())
                listStr += ", "
            map[season_type]?.let { type_count ->
                listStr = "$listStr$type_count $season_type"
                // Counts above one get a plural "s". For example, TV:2 and Movie:1 give "2 TVs, 1
                // Movie". With no rows the result is "".
                if (type_count > 1)
                    listStr += "s"
            }
        }
        close()
        return listStr
    }

    //Обновление статуса просмотра обьектов Season списка
    fun updateSeasonStatuses(list: MutableList<Season>): Observable<MutableList<Season>> {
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
        if(!list.isNullOrEmpty()){
            open()
            database?.rawQuery("SELECT us.status FROM user_seasons us WHERE us.season_id = ?",
                arrayOf(list[0].id.toString()))?.let { cur ->
                cur.moveToFirst()
                // A season with no user_seasons row is reset to 0, so an earlier status does not
                // carry over.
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

    @SuppressLint("Recycle")
    private fun getAllSeasons(): Boolean{
        //Localy declaring script vars.
        val seasonRead: HashMap<Int, Season> = hashMapOf()

        var scriptQuantity = 0
        var computeTemp: Int

        open()
        //Выисление общего количества релизов
        database?.rawQuery("SELECT count(id) FROM seasons",
            arrayOf())?.let{ cur ->
            cur.moveToFirst()
            scriptQuantity = if(cur.count > 0)
                cur.getInt(0)
            else
                0
            cur.close()
        }
        computeTemp = 0
        //Основной цикл выгрузки данных порциями по 500 id
        while (computeTemp < scriptQuantity) {
            // Reads the id window (computeTemp, idTo], for example 0 < id <= 500, then 500 < id <=
            // 1000. The loop stops once the lower bound reaches the row count.
            val idTo = computeTemp + 500
            database?.rawQuery("select s.id, s.name_japan, s.name, s.raiting, s.alter_name, s.image, s.year, s.type, s.size, s.time, s.studio_id, s.video, s.status, s.anons_date, s.series_done, use.status, use.id from seasons s left join user_seasons use on s.id = use.season_id  where s.id > ? and s.id <= ?",
                arrayOf((computeTemp).toString(), (idTo).toString())
            )?.let{ cur ->
                cur.moveToFirst()
                if(cur.count > 0){
                    do{
                        // The left join gives a null use.status for seasons with no user_seasons
                        // row. Those seasons get status 0.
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
            computeTemp = idTo
        }
        close()

        // The shared map is replaced only after every batch has been read.
        App.allSeasons = seasonRead

        return true
    }

    //Сохранение количества просмотренных серий релиза
    @SuppressLint("Recycle")
    fun setSeasonSeries(seasonId: Int, series: Int){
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
            // The row is updated if either value stays non-zero. When both series and status are
            // 0, the row is deleted.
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

        // Stepping the cursor is what runs the UPDATE, DELETE or INSERT passed to rawQuery.
        // Without moveToFirst the write would not take effect.
        result?.let { cur ->
            cur.moveToFirst()
            cur.close()
        }
        close()
    }

    //Сохранение статуса просмотра релиза
    @SuppressLint("Recycle")
    fun setSeasonStatus(seasonId: Int, status: Int){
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
            // Status is changed by deleting the row and inserting a new one that carries the old
            // series count. The row id can therefore change, which is why it is read again below.
            result = database?.rawQuery("DELETE FROM user_seasons WHERE season_id = ?",
                arrayOf(seasonId.toString())
            )
            result?.let { cur ->
                cur.moveToFirst()
                cur.close()
            }
        }

        // A row is kept only while it holds a status or a watched-series count.
        if(status > 0 || getSeries > 0){
            result = database?.rawQuery("INSERT INTO user_seasons (season_id, status, series) VALUES (?, ?, ?)",
                arrayOf(seasonId.toString(), status.toString(), getSeries.toString())
            )
            result?.let { cur ->
                cur.moveToFirst()
                cur.close()
            }
        }

        // Stores the current row id on the cached season. It is 0 when no row remains, for example
        // when status is 0 and no series were watched.
        database?.rawQuery("SELECT id FROM user_seasons WHERE season_id = ?",
            arrayOf(seasonId.toString())
        )?.let { cur ->
            cur.moveToFirst()
            if(cur.count > 0){
                getPosId = cur.getInt(0)
            }
            cur.close()
        }

        val season = App.allSeasons[seasonId]
        season?.userPositionId = getPosId

        close()
    }

    //Получение сезона по id
    @SuppressLint("Recycle")
    fun getSeason(seasonId: Int): Season?{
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
        // User status and series keep their defaults when the season has no user_seasons row.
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

            if(s.studioId.isNotEmpty()){
                // studioId is a ";"-separated id list, for example "3;7" becomes ["3","7"].
                // Characters <= ' ' are trimmed from the ends first.
                val list = s.studioId.trim { it <= ' ' }.split(";")
                val totalStudios: MutableList<String> = mutableListOf()
                val totalStudiosObj: MutableList<Studio> = mutableListOf()
                for (id in list){
                    database?.rawQuery("SELECT id, name, image FROM studious WHERE id = ?",
                        arrayOf(id)
                    )?.let { cur ->
                        cur.moveToFirst()
                        // An id with no studious row is skipped in both lists, so studiousId and
                        // studious stay aligned index by index.
                        if(cur.count > 0){
                            totalStudios.add(id)
                            totalStudiosObj.add(
                                Studio(
                                    cur.getInt(0),
                                cur.getString(1),
                                cur.getString(2) != ""))
                        }
                        cur.close()
                    }
                }
                s.studiousId = totalStudios
                s.studious = totalStudiosObj
            }
        }

        close()

        return season
    }

}
