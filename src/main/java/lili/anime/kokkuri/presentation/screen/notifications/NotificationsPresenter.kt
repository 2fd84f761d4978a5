package lili.anime.kokkuri.presentation.screen.notifications

import android.annotation.SuppressLint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import lili.anime.kokkuri.data.Notification
import lili.anime.kokkuri.data.api.model.SimpleResponse
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter

class NotificationsPresenter : BasePresenter<NotificationsView>() {
    /**
     * Counts reloads made while App.allSeasons stays empty; it is never reset, so there are at
     * most two per presenter.
     */
    private var refreshListCount = 0
    var updateStarted = false
    var notifications: ArrayList<Notification> = ArrayList()
    fun getNewNotifications(): ArrayList<Notification> {
        notifications = App.databaseAccess.getNewNotifications()
        return notifications
    }

    fun getAllNotifications(): ArrayList<Notification> {
        notifications = App.databaseAccess.getAllNotifications()
        return notifications
    }

    /**
     * While seasons are missing and retries remain this reloads; otherwise it hides the loader and
     * refreshes the tabs. With counts 0 and 1 it reloads, and the third empty call shows the list.
     */
    fun getSeasonsList() {
        if (App.allSeasons.isEmpty()) {
            if (refreshListCount < 2) {
                refreshListCount++
                getAllAnimeMap()
            } else {
                showList()
            }
        } else {
            showList()
        }
    }

    fun showList() {
        mView.showLoader(false)
        updateStarted = false
        mView.updateTabs()
    }

    @SuppressLint("CheckResult")
    fun getAllAnimeMap() {
        mView.showLoader(true)
        // Replacements, all anime, then seasons load in that order. Success and error both call
        // getSeasonsList again, so a failed load still uses up one retry.
        App.databaseAccess.getReplacementsObservable()
                .flatMap { s: HashMap<String, String> -> App.databaseAccess.getAllAnimeObservable() }
                .flatMap { aBoolean: Boolean -> App.databaseAccess.getAllSeasonsObservable() }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ b: Boolean? -> getSeasonsList() }) { t: Throwable? -> getSeasonsList() }
    }

    fun setSeasonStatus(seasonId: Int, status: Int) {
        val season = App.allSeasons[seasonId]
        if (season != null) {
            // The local status changes before the request is made; a request error or the 2-second
            // timeout leaves it as set.
            season.userStatus = status
            connect(App.userProfileRepo.setSeasonStatus(seasonId, status)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2, TimeUnit.SECONDS)
                    .subscribe({ r: SimpleResponse? -> },
                            { t: Throwable? -> }))
        }
    }

    fun setNotificationOld(seasonId: Int) {
        App.databaseAccess.setNotificationOld(seasonId)
    }

    fun deleteNotifications(seasonId: Int) {
        App.databaseAccess.deleteNotifications(seasonId)
    }
}
