/*
 * Drives the season details screen: showSeason stores the id and season, shows it, and marks its
 * notification old, and later calls rely on that stored state. Replies go to the REST API with a
 * bearer token, while status and episode changes go to the user profile repository, each
 * subscription passed to connect.
 */
package lili.anime.kokkuri.presentation.screen.aboutseason

import android.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.data.api.model.SendReplyRequest
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter

class AboutSeasonPresenter : BasePresenter<AboutSeasonView>() {

    /**
     * Stays 0 until showSeason runs; changeStatus and changeSeries send whatever value it holds.
     */
    private var seasonId: Int = 0
    private var season: Season? = null

    fun showSeason(seasonId: Int) {
        this.seasonId = seasonId
        season = App.databaseAccess.getSeason(seasonId)
        season?.let { mView.showSeason(it) }
        App.databaseAccess.setNotificationOld(seasonId)
    }

    fun goToMenu() {
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }

    fun sendReply(reply: SendReplyRequest) {
        // Empty subscribe handlers stop an error from surfacing as unhandled; the user sees only
        // the doOnError or doOnComplete message.
        connect(App.restApi.sendReply(reply, "Bearer " + App.token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                Log.e("-=====>>>", " ${it.message}")
                mView.showMessage(R.string.auth_message_sent_error)
            }
            .doOnComplete {
                mView.showMessage(
                    R.string.auth_message_sent,
                    R.string.auth_message_sent_will_check,
                    R.string.ok_button
                )
            }
            .subscribe({}, {}))
    }

    // Finds the id of the first studio whose name matches the given word
    fun setWord(word: String) {
        // Drops commas and trims chars at or below space, so " Madhouse," becomes "Madhouse"
        // before the name comparison.
        val s = word.replace(",", "").trim { it <= ' ' }
        var studioId: String = ""
        season?.let {
            // studious and studiousId are read as parallel lists by index; the first matching name
            // wins, and with no match studioId stays empty and the view is not called.
            for (i in 0 until it.studious.size) {
                if (it.studious[i].name.trim { c -> c <= ' ' } == s) {
                    studioId = it.studiousId[i]
                    break
                }
            }
        }
        if (studioId != "") {
            mView.showStudio(studioId)
        }
    }

    fun changeStatus(status: Int) {
        // Runs only if App.allSeasons holds this season; the cache and view change before the
        // server call, whose errors and 2 second timeout are ignored.
        App.allSeasons[seasonId]?.let { season ->
            season.userStatus = status
            mView.changeStatus(status)

            App.userProfileRepo
                .setSeasonStatus(seasonId, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .subscribe({}, {})
                .also { connect(it) }
        }
    }

    fun changeSeries(series: Int) {
        App.userProfileRepo
            .setSeasonLastNum(seasonId, series)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .timeout(2, TimeUnit.SECONDS)
            .subscribe({}, {})
            .also { connect(it) }
    }
}
