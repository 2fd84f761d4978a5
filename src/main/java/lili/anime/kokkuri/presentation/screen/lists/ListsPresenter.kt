/*
 * Makes sure season data exists before the lists screen builds its tabs. It loads from the
 * database at most twice and then shows the tabs whether or not data arrived.
 */
package lili.anime.kokkuri.presentation.screen.lists

import android.annotation.SuppressLint

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter

class ListsPresenter : BasePresenter<ListsView>() {

    /**
     * Counts load attempts made by this presenter instance.
     */
    private var refreshListCount: Int = 0

    /**
     * With App.allSeasons empty, the first call loads (count 1), the load callback calls back here
     * and loads again (count 2), and the third check shows the list anyway.
     */
    fun getAnimeAndSeasons() {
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
        mView.updateTabs()
    }

    @SuppressLint("CheckResult")
    fun getAllAnimeMap() {
        mView.showLoader(true)
        // Replacements, anime and seasons load in sequence; emitted values are ignored, and both
        // success and error just re-check App.allSeasons.
        App.databaseAccess.getReplacementsObservable()
                .flatMap {
                    App.databaseAccess.getAllAnimeObservable()
                }
                .flatMap {
                    App.databaseAccess.getAllSeasonsObservable()
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getAnimeAndSeasons()
                }, {
                    getAnimeAndSeasons()
                })
    }
}
