/*
 * Keeps a private copy of a season list, sorts it by one of several numbered modes and hands the
 * view a filtered copy for a search string; it also sends season status changes to the user
 * profile repository. setSeasonsList must run before showList, because showList only reads the
 * stored list. makeSeasonsSort re-sorts in place without redrawing, so callers follow it with
 * showList to see the new order. Repository requests are registered through connect from
 * BasePresenter.
 */
package lili.anime.kokkuri.presentation.screen.linked.linkedseason

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Collections
import java.util.concurrent.TimeUnit

import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.getNormalize

class LinkedSeasonsPresenter: BasePresenter<LinkedSeasonsView>() {
    /**
     * Owned by the presenter: setSeasonsList replaces its contents wholesale, the sort helpers
     * reorder it in place, and the view only ever receives copies.
     */
    private val seasonsList = ArrayList<Season>()

    /**
     * Copies the caller's items rather than keeping its reference, so later changes to the passed
     * list do not reach this presenter.
     */
    fun setSeasonsList(list: ArrayList<Season>, sortType: Int) {
        this.seasonsList.clear()
        this.seasonsList.addAll(list)
        sortSeasonsList(sortType)
    }

    fun showList(search: String) {
        val searchText = search.getNormalize()
        // A fresh list is built on each call so the view never holds the stored list, and matches
        // keep the current sort order.
        val newList: ArrayList<Season> = ArrayList<Season>()
        // A search that is blank after normalizing shows every season.
        if (searchText.isBlank()) {
            newList.addAll(this.seasonsList)
        } else {
            for (season in this.seasonsList) {
                if (season.normalAlterName.contains(searchText)) {
                    newList.add(season)
                }
            }
        }
        mView.showList(newList)
    }

    fun setSeasonStatus(seasonId: Int, status: Int) {
        if (status == Constants.STATUS_WATCHED) {
            // Marking a season watched needs its series count, so seasonId must be a key in
            // App.allSeasons or the non-null assertion throws.
            val currentSeason = App.allSeasons[seasonId]
            // Both branches run the request on the io scheduler, deliver on the main thread and
            // fail with a timeout after two seconds.
            connect(
                    App.userProfileRepo.setSeasonWatched(seasonId, status, currentSeason!!.seriesCount)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .timeout(2, TimeUnit.SECONDS)
                            .subscribe({ request ->
                            }, { throwable ->
                            }))
        } else {
            connect(App.userProfileRepo.setSeasonStatus(seasonId, status)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2, TimeUnit.SECONDS)
                    .subscribe({ request ->

                    }, { throwable ->

                    }))
        }
    }

    /**
     * Mode numbers map to a comparator and a direction: 0 and any unknown value give reversed
     * rating order, 1 plain rating, 2 plain and 3 reversed Russian name, 4 plain and 5 reversed
     * Japanese name, 6 reversed and 7 plain year.
     */
    private fun sortSeasonsList(sortMode: Int) {
        when (sortMode) {
            1 -> sortSeasonsRaiting(this.seasonsList, false)
            0 -> sortSeasonsRaiting(this.seasonsList, true)
            3 -> sortSeasonsNameRus(this.seasonsList, true)
            2 -> sortSeasonsNameRus(this.seasonsList, false)
            5 -> sortSeasonsNameJap(this.seasonsList, true)
            4 -> sortSeasonsNameJap(this.seasonsList, false)
            6 -> sortSeasonsYear(this.seasonsList, true)
            7 -> sortSeasonsYear(this.seasonsList, false)
            else -> sortSeasonsRaiting(this.seasonsList, true)
        }
    }

    /**
     * Each sort helper sorts the given list in place with a Season comparator, then reverses it
     * when asked, so reversed means the comparator's order turned around; the same list object is
     * returned.
     */
    private fun sortSeasonsNameRus(seasonsList: List<Season>, isReverse: Boolean): List<Season> {
        Collections.sort(seasonsList, Season.SeasonRusSorting())
        if (isReverse) {
            Collections.reverse(seasonsList)
        }
        return seasonsList
    }

    private fun sortSeasonsNameJap(seasonsList: List<Season>, isReverse: Boolean): List<Season> {
        Collections.sort(seasonsList, Season.SeasonJapSorting())
        if (isReverse) {
            Collections.reverse(seasonsList)
        }
        return seasonsList
    }

    private fun sortSeasonsYear(seasonsList: List<Season>, isReverse: Boolean): List<Season> {
        Collections.sort(seasonsList, Season.SeasonYearSorting())
        if (isReverse) {
            Collections.reverse(seasonsList)
        }
        return seasonsList
    }

    private fun sortSeasonsRaiting(seasonsList: List<Season>, isReverse: Boolean): List<Season> {
        Collections.sort(seasonsList, Season.SeasonRaitingSorting())
        if (isReverse) {
            Collections.reverse(seasonsList)
        }
        return seasonsList
    }

    /**
     * Only reorders the stored list; nothing reaches the view until showList is called.
     */
    fun makeSeasonsSort(sortType: Int) {
        sortSeasonsList(sortType)
    }

}
