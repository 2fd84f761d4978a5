/*
 * Loads one anime with its tags and seasons from the local database into the view, and sends the
 * user's status, score and favourite changes to the profile repository. Each remote call runs on
 * an IO thread and delivers its result on the main thread, and is passed to connect. showAnime
 * must run first, because it sets the anime id, the cached record and the linked season id that
 * the other methods read. Status changes also fill in the linked season's status after the call
 * succeeds. Clicked words open an author page or a tag page.
 */
package lili.anime.kokkuri.presentation.screen.about

import android.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.api.model.SendReplyRequest
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.screen.clicklisteners.WordClickListener
import lili.anime.kokkuri.presentation.utils.Constants

class AboutPresenter: BasePresenter<AboutView>() {
    /**
     * Set by showAnime; setWord matches against its author and producer lists.
     */
    private var anime: Anime? = null
    /**
     * Season the anime belongs to, as given by the database; changeSeasonStatus writes to it.
     */
    private var linkedSeasonId = 0
    private var animeId = 0

    fun showAnime(animeId: Int, clickListener: WordClickListener) {
        this.animeId = animeId
        anime = App.databaseAccess.getAnime(animeId)
        linkedSeasonId = App.databaseAccess.getSeasonIdByAnime(animeId)
        anime?.let {
            it.tags = App.databaseAccess.getStringAnimeTags(it.id, clickListener)
            it.seasons = App.databaseAccess.getAllSeasonsTypeList(animeId)
            mView.showResult(it)
        }
    }

    fun changeStatus(status: Int) {
        // The in-memory entry is changed before the request, and the view is told at the end
        // without waiting for the reply.
        val animeTags = App.allAnime[animeId]
        animeTags?.anime?.status = status
        connect(App.userProfileRepo.setAnimeStatus(animeId, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError{
                }.subscribe (
                        {
                            // Runs only on success; a reply slower than 2 seconds becomes an error
                            // through timeout, so the season is left unchanged.
                            changeSeasonStatus(status)
                        },
                        {
                        }
                ))
        mView.changeStatus(status)
    }

    private fun changeSeasonStatus(status: Int){
        val season = App.allSeasons[linkedSeasonId]
        // A season status the user already chose is kept; only an unselected one takes the anime's
        // status.
        if (season != null && season.userStatus == Constants.STATUS_NOT_SELECTED) {
            season.userStatus = status
            connect(App.userProfileRepo.setSeasonStatus(linkedSeasonId, status)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2, TimeUnit.SECONDS)
                    .subscribe (
                            {                                },
                            {                                }
                    ))
        }
    }

    fun changeScore(score: Int) {
        val animeTags = App.allAnime[animeId]
        // Nothing is changed or sent when the anime is absent from App.allAnime.
        animeTags?.let {
            it.anime?.score = score
            connect(App.userProfileRepo.setAnimeScore(animeId, score)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError{
                    }.subscribe (
                            {                        },
                            {                            }
                    ))
        }
    }

    fun setAnimeFavorite(favorite: Boolean) {
        val animeTags = App.allAnime[animeId]
        animeTags?.let {
            it.anime?.favorite = favorite
            connect(App.userProfileRepo.setAnimeFavorite(animeId, favorite)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError {
                }
                .subscribe(
                    {   },
                    {   }
                ))
        }
    }

    // A clicked word opens an author or producer when it matches one, otherwise a tag.
    fun setWord(word: String) {
        // Commas are dropped and surrounding spaces and control characters trimmed, so "Madhouse,
        // " becomes "Madhouse".
        val value = word.replace(",", "").trim { it <= ' ' }
        var index: Int? = null
        anime?.authors?.let {
            for (i in it.indices) {
                if (it[i].trim { item -> item <= ' ' } == value) {
                    index = anime?.authorsId?.get(i)
                    break
                }
            }
        }
        // This loop runs after the author loop, so a producer with the same name as an author
        // decides the id.
        anime?.producers?.let {
            for (i in it.indices) {
                if (it[i].trim { item -> item <= ' ' } == value) {
                    index = anime?.producersId?.get(i)
                    break
                }
            }
        }
        // Any matched id above zero opens the author view, for producers as well as authors. An id
        // of zero or below, or no match at all, looks up a tag by the cleaned text.
        index?.let {
            if (it > 0) mView.showAuthor(it)
            else mView.showTag(App.databaseAccess.getTagId(value))
        } ?: mView.showTag(App.databaseAccess.getTagId(value))
    }

    fun goToMenu() {
        // Shared lists in App are emptied before the view navigates away.
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }

    fun sendReply(reply: SendReplyRequest) {
        // The stored token is sent in the Bearer authorization form.
        App.restApi.sendReply(reply, "Bearer " + App.token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                Log.e("-=====>>>", " " + it.message)
                mView.showMessage(R.string.auth_message_sent_error)
            }
            .doOnComplete {
                // Shown on completion; an error instead shows the single error message above.
                mView.showMessage(
                    R.string.auth_message_sent, R.string.auth_message_sent_will_check, R.string.ok_button
                )
            }
            .subscribe({}, {})
    }
}
