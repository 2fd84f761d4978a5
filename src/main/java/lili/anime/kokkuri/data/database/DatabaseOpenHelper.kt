/*
 * Opens an SQLite database that ships as an asset file and is copied into the app's database
 * directory, not built with SQL, which is why onCreate and onUpgrade are empty. Construction runs
 * initialize, which compares a version kept in default shared preferences with DATABASE_VERSION.
 * On a mismatch it reads the user_anime, user_seasons and notifications rows into memory, deletes
 * the file, copies the asset again and inserts the saved rows back. createDatabase stores the new
 * version only after a copy finishes without an IOException.
 */
package lili.anime.kokkuri.data.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.preference.PreferenceManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import lili.anime.kokkuri.data.Notification
import lili.anime.kokkuri.data.UserAnime
import lili.anime.kokkuri.data.UserSeason

class DatabaseOpenHelper(private val mContext: Context) : SQLiteOpenHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Set to 0, then to the stored version inside initialize, then to DATABASE_VERSION by the init
     * block, so after construction it equals the current version.
     */
    private var prevDB = 0

    init {
        // This runs before any caller can open the database, so the file on disk has already been
        // checked, and replaced if outdated, when the helper is first used.
        initialize()
        prevDB = DATABASE_VERSION
    }

    override fun onCreate(db: SQLiteDatabase) {}
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private fun initialize() {
        var needRestore = false
        val userAnimeBackup = ArrayList<UserAnime>()
        val userSeasonsBackup = ArrayList<UserSeason>()
        val notificationsBackup = ArrayList<Notification>()

        // An outdated database is backed up, deleted and replaced by the bundled copy
        if (databaseExists()) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
            // A file with no stored version counts as version 1, so with DATABASE_VERSION 24 it is
            // treated as outdated and rebuilt.
            prevDB = prefs.getInt(SP_KEY_DB_VER, 1)
            if (DATABASE_VERSION != prevDB) {
                val db = writableDatabase
                if (db != null) {
                    var query = db.rawQuery("SELECT id, anime_id, status, favorite, score FROM user_anime ORDER BY id", arrayOf())
                    // Moving to the first row before the count check lets the first row be read
                    // outside the loop, and moveToNext then reads the rest; an empty table adds
                    // nothing.
                    query.moveToFirst()
                    if (query.count > 0) {
                        userAnimeBackup.add(UserAnime(
                                query.getInt(0),
                                query.getInt(1),
                                query.getInt(2),
                                query.getInt(3),
                                query.getInt(4)
                        ))
                        while (query.moveToNext()) {
                            userAnimeBackup.add(UserAnime(
                                    query.getInt(0),
                                    query.getInt(1),
                                    query.getInt(2),
                                    query.getInt(3),
                                    query.getInt(4)
                            ))
                        }
                    }
                    query.close()

                    query = db.rawQuery("SELECT id, season_id, status, series FROM user_seasons ORDER BY id", arrayOf())
                    query.moveToFirst()
                    if (query.count > 0) {
                        userSeasonsBackup.add(UserSeason(
                                query.getInt(0),
                                query.getInt(1),
                                query.getInt(2),
                                query.getInt(3)
                        ))
                        while (query.moveToNext()) {
                            userSeasonsBackup.add(UserSeason(
                                    query.getInt(0),
                                    query.getInt(1),
                                    query.getInt(2),
                                    query.getInt(3)
                            ))
                        }
                    }
                    query.close()

                    // The id is not read here, and the restoring insert leaves it out as well.
                    query = db.rawQuery("SELECT season_id, notif_type, new FROM notifications ORDER BY id", arrayOf())
                    query.moveToFirst()
                    if (query.count > 0) {
                        notificationsBackup.add(Notification(
                                query.getInt(0),
                                query.getInt(1),
                                query.getInt(2)
                        ))
                        while (query.moveToNext()) {
                            notificationsBackup.add(Notification(
                                    query.getInt(0),
                                    query.getInt(1),
                                    query.getInt(2)
                            ))
                        }
                    }
                    query.close()
                    db.close()

                    // Set only when the writable database opened; if it was null the file is still
                    // deleted below, and nothing is restored.
                    needRestore = true
                }
                // Deleting the file makes the existence check below true, so the bundled copy
                // replaces it.
                mContext.getDatabasePath(DATABASE_NAME).delete()
            }
        }
        // This covers both a first install and a file that was just deleted as outdated.
        if (!databaseExists()) {
            createDatabase()
            if (needRestore) {
                // This skips reopening the database when all three tables were empty.
                if (userAnimeBackup.size > 0 || userSeasonsBackup.size > 0 || notificationsBackup.size > 0) {
                    val db = writableDatabase
                    if (db != null) {
                        // moveToFirst makes rawQuery execute the INSERT
                        for (userAnime in userAnimeBackup) {
                            // The saved row id goes back into the id column, so restored
                            // user_anime rows keep their original ids.
                            val query = db.rawQuery("INSERT INTO user_anime(id, anime_id, status, favorite, score) VALUES (?, ?, ?, ?, ?)", arrayOf(
                                    userAnime.positionId.toString(),
                                    userAnime.id.toString(),
                                    userAnime.status.toString(),
                                    userAnime.isFavorite.toString(),
                                    userAnime.score.toString()
                            ))
                            query.moveToFirst()
                            query.close()
                        }
                        for (userSeason in userSeasonsBackup) {
                            val query = db.rawQuery("INSERT INTO user_seasons(id, season_id, status, series) VALUES (?, ?, ?, ?)", arrayOf(
                                    userSeason.positionId.toString(),
                                    userSeason.id.toString(),
                                    userSeason.status.toString(),
                                    userSeason.series.toString()
                            ))
                            query.moveToFirst()
                            query.close()
                        }
                        for (notification in notificationsBackup) {
                            // Without an id, restored notifications get whatever ids the new table
                            // assigns, in the order they were saved.
                            val query = db.rawQuery("INSERT INTO notifications(season_id, notif_type, new) VALUES (?, ?, ?)", arrayOf(
                                    notification.seasonId.toString(),
                                    notification.notifType.toString(),
                                    notification.isNew.toString()
                            ))
                            query.moveToFirst()
                            query.close()
                        }
                        db.close()
                    }
                }
            }
        }
    }

    private fun databaseExists(): Boolean = mContext.getDatabasePath(DATABASE_NAME).exists()

    private fun createDatabase() {
        val dbFile = mContext.getDatabasePath(DATABASE_NAME)
        // If the database directory is missing and mkdir fails, the method returns without copying
        // and without storing a version.
        val path = dbFile.parent
        val dbPath = mContext.getDatabasePath(DATABASE_NAME).path
        val fileCreator: File? = File(path)
        if (fileCreator?.exists() != true) {
            if (fileCreator?.mkdir() != true) {
                return
            }
        }
        var input: InputStream? = null
        var output: OutputStream? = null
        try {
            input = mContext.assets.open(DATABASE_NAME)
            output = FileOutputStream(dbPath)
            var readBytes = 0
            val buffer = ByteArray(1024)
            // read returns -1 at end of stream, so the loop stops at the first value of 0 or less.
            readBytes = input!!.read(buffer)
            while (readBytes > 0) {
                output.write(buffer, 0, readBytes)
                readBytes = input.read(buffer)
            }
            output.flush()
            // This is reached only after the whole copy has been flushed; an IOException skips it,
            // so the stored version is not updated.
            val editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            editor.putInt(SP_KEY_DB_VER, DATABASE_VERSION)
            // commit writes the preferences synchronously, so the version is saved before
            // construction finishes.
            editor.commit()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // The two streams are closed in separate try blocks so that a failure closing the
            // input still lets the output be closed.
            try {
                input?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            try {
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private const val SP_KEY_DB_VER = "db_ver"
        private const val DATABASE_NAME = "kokkuriDB.db"
        /**
         * Changing this number makes the next construction back up the user rows, replace the file
         * with the asset and restore the rows.
         */
        private const val DATABASE_VERSION = 24
    }
}
