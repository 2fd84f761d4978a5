package lili.anime.kokkuri.data.database

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.AnimeTags
import lili.anime.kokkuri.data.api.model.AnimeExtraResponse
import lili.anime.kokkuri.data.api.model.AnimeResponse
import lili.anime.kokkuri.data.api.model.AuthorsResponse
import lili.anime.kokkuri.data.api.model.FranchiseResponse
import lili.anime.kokkuri.data.api.model.StudioResponse
import lili.anime.kokkuri.presentation.application.App

/**
 * Each public call opens the database and closes it again. The private helpers assume open() was
 * already called; while database is null every query is skipped through the safe calls.
 */
class DatabaseAccess(context: Context?) {
    private var database: SQLiteDatabase? = null

    /**
     * Returns the timestamp of the last franchise in the list, or "" when the list is empty or any
     * write fails. A failure leaves the transaction unmarked, so endTransaction rolls back every
     * franchise in the batch.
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
            // Returning inside try still runs the finally block, so the transaction is ended and
            // the database closed before the value reaches the caller.
            return timestamp
        } catch (ignored: Throwable) {
            ""
        } finally {
            database?.endTransaction()
            close()
        }
    }

    @SuppressLint("Recycle")
    private fun setFranchise(franchise: FranchiseResponse) {
        // The trim lambda strips spaces and control characters at both ends. "12;15" gives two
        // rows, one for anime 12 and one for anime 15.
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
        // Old rows for this fr_id are dropped first, so the inserts below replace the franchise's
        // anime list rather than add to it.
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
        // Only an existing anime row is updated. Extras for an id with no row are not inserted,
        // but the in-memory copy below is still updated.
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
        App.allAnime[animeExtra.id]?.let { animeTags ->
            animeTags.anime?.let { anime ->
                c = database?.rawQuery(
                    "SELECT min_age FROM age_raiting WHERE id = ?",
                    arrayOf(animeExtra.age_id.toString())
                )
                if (c != null) {
                    c!!.moveToFirst()
                    // With no matching age_raiting row, anime.age keeps its previous value.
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
        // This is a select-then-write upsert. Like every write here, it runs only when the cursor
        // is moved below.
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

    @SuppressLint("Recycle")
    private fun setAnime(anime: AnimeResponse) {
        val animeTags = anime.tags.trim { it <= ' ' }.split(" ").toTypedArray()
        // This is a single pass over non-overlapping pairs: three spaces become two, not one.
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
        // A new row gets fixed defaults for age_id, base_id, author_id and producer_id. These are
        // later overwritten by setAnimeExtra.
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
            // The update path leaves age_id, base_id, author_id and producer_id alone, so values
            // stored by setAnimeExtra survive a refresh of the main fields.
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
            // An empty tags string keeps the stored tag rows instead of clearing them.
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
        var animeTag = App.allAnime[anime.id]
        if (animeTag != null) {
            animeTag.tags.clear()
            for (i in animeTags) {
                // Every tag token must parse as an integer. Otherwise parseInt throws
                // NumberFormatException to the caller.
                animeTag.tags.add(Integer.parseInt(i))
            }
        } else {
            animeTag = AnimeTags(anime.id)
            for (i in animeTags) {
                animeTag.tags.add(Integer.parseInt(i))
            }
            App.allAnime[anime.id] = animeTag
        }
        // An existing in-memory Anime keeps its other fields, such as age and user data. Only a
        // new one gets the constructor defaults.
        animeTag.anime?.let {
            it.id = anime.id
            it.nameJapan = anime.nameJapan
            it.name = anime.name
            it.year = anime.year
            it.normalNames = anime.alterName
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
     * This replaces the user_anime row for animeId, keeping its favorite and score. The row is
     * removed entirely when status, favorite and score are all 0.
     */
    @SuppressLint("Recycle")
    fun setAnimeStatus(animeId: Int, status: Int) {
        open()
        var c = database?.rawQuery(
            "SELECT anime_id, favorite, status, score FROM user_anime where anime_id = ?",
            arrayOf(animeId.toString())
        )
        var count = 0
        var sess = 0
        var sessf = 0
        var sessg = 0
        if (c != null) {
            c.moveToFirst()
            count = c.count
            if (count > 0) {
                // Column 1 is favorite and column 3 is score, per the SELECT order.
                sessf = c.getInt(1)
                sessg = c.getInt(3)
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
        // When nothing is non-zero, the row deleted above is not recreated.
        if (status > 0 || sessf > 0 || sessg > 0) {
            c = database?.rawQuery(
                "INSERT INTO user_anime (anime_id, favorite, status, score) VALUES (?, ?, ?, ?)",
                arrayOf(animeId.toString(), sessf.toString(), status.toString(), sessg.toString())
            )
            if (c != null) {
                c.moveToFirst()
                c.close()
            }
        }
        // The row may have been re-inserted, so its id is read back. userPositionId becomes 0 when
        // no row is left.
        c = database?.rawQuery(
            "SELECT id FROM user_anime where anime_id = ?",
            arrayOf(animeId.toString())
        )
        if (c != null) {
            c.moveToFirst()
            if (c.count > 0) {
                sess = c.getInt(0)
            }
            c.close()
        }
        App.allAnime[animeId]?.anime?.userPositionId = sess
        close()
    }

    /**
     * This sets or clears the favorite flag. A row is created only when favorite is true, and it
     * is deleted once favorite, status and score are all 0.
     */
    @SuppressLint("Recycle")
    fun setAnimeFavorite(animeId: Int, favorite: Boolean) {
        open()
        var c = database?.rawQuery(
            "SELECT anime_id, favorite, status, score FROM user_anime WHERE anime_id = ?",
            arrayOf(animeId.toString())
        )
        var count = 0
        var sess = 0
        var sessf = 0
        var sessg = 0
        if (c != null) {
            c.moveToFirst()
            count = c.count
            if (count > 0) {
                // sessf holds the status column (index 2) here, not favorite.
                sessf = c.getInt(2)
                sessg = c.getInt(3)
            }
            c.close()
        }
        if (count > 0) {
            // The row is deleted only when it would otherwise hold all zeros.
            c = if (sessf == 0 && sessg == 0 && !favorite) {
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
            // With no row and favorite false, nothing is written.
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
        // userPositionId is 0 when no user_anime row exists for animeId.
        c = database?.rawQuery(
            "SELECT id FROM user_anime WHERE anime_id = ?",
            arrayOf(animeId.toString())
        )
        if (c != null) {
            c.moveToFirst()
            if (c.count > 0) {
                sess = c.getInt(0)
            }
            c.close()
        }
        App.allAnime[animeId]?.anime?.userPositionId = sess
        close()
    }
}
