/*
 * Builds the user's sorted season list for SeasonsListsView and sends season status changes to
 * App.userProfileRepo. getSeasonsList replaces seasonsList with a filtered copy of App.allSeasons.
 * showList then sorts it in place by sortType and passes it to the view, so getSeasonsList must
 * run first or the view gets an empty or stale list. makeSort stores a new sortType and runs both.
 * Status updates run on the io scheduler and each subscription goes to connect.
 */
package lili.anime.kokkuri.presentation.screen.lists.seasonlist

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.TimeUnit
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.getNormalize

class SeasonsListsPresenter : BasePresenter<SeasonsListsView>() {
    var sortType = Constants.SORT_ID_LAST
    /**
     * Starts empty and is replaced on each getSeasonsList call, then sorted in place, so the view
     * receives this instance.
     */
    private var seasonsList = ArrayList<Season>()


    // ИЗВЛЕЧЕНИЕ

    fun getSeasonsList(search: String) {
        val normalizeSearch = search.getNormalize()
        // Keeps seasons whose userStatus is above zero. A blank normalized search lets every such
        // season through; otherwise normalAlterName must contain it.
        seasonsList = ArrayList(App.allSeasons.values
                .filter { season ->
                    season.userStatus > 0
                            && (normalizeSearch.isBlank() || season.normalAlterName.contains(normalizeSearch))
                }
        )
    }


    // ОТОБРАЖЕНИЕ

    fun showList() {
        sortList()
        mView.showList(seasonsList)
    }


    // ФИЛЬТРАЦИЯ И СОРТИРОВКА

    fun makeSort(sortType: Int, search: String) {
        this.sortType = sortType
        // Rebuilding the list before sorting makes a changed search or changed statuses show
        // together with the new order.
        getSeasonsList(search)
        showList()
    }

    fun sortList() {
        // SORT_ID_LAST is the default code; SORT_YEAR_UP and any unlisted value fall through to
        // year order, and SORT_YEAR_DOWN is its reverse.
        when (sortType) {
            Constants.SORT_ID_LAST -> seasonsList.sortUserPositionId(false)
            Constants.SORT_ID_FIRST -> seasonsList.sortUserPositionId(true)
            Constants.SORT_RAIT_DOWN -> seasonsList.sortRaiting(true)
            Constants.SORT_RAIT_UP -> seasonsList.sortRaiting(false)
            Constants.SORT_NAME_RUS_AYA -> seasonsList.sortNameRus(false)
            Constants.SORT_NAME_RUS_YAA -> seasonsList.sortNameRus(true)
            Constants.SORT_NAME_JAP_AZ -> seasonsList.sortNameJap(false)
            Constants.SORT_NAME_JAP_ZA -> seasonsList.sortNameJap(true)
            Constants.SORT_YEAR_DOWN -> seasonsList.sortYear(true)
            else -> seasonsList.sortYear(false)
        }
    }

    /**
     * Each helper sorts in place with its Season comparator, then reverses the whole list when
     * withReverse is true, so descending order also reverses ties.
     */
    private fun MutableList<Season>.sortNameRus(withReverse: Boolean): List<Season> {
        Collections.sort(this, Season.SeasonRusSorting())
        if (withReverse) Collections.reverse(this)
        return this
    }

    private fun MutableList<Season>.sortNameJap(withReverse: Boolean): List<Season> {
        Collections.sort(this, Season.SeasonJapSorting())
        if (withReverse) Collections.reverse(this)
        return this
    }

    private fun MutableList<Season>.sortYear(withReverse: Boolean): List<Season> {
        Collections.sort(this, Season.SeasonYearSorting())
        if (withReverse) Collections.reverse(this)
        return this
    }

    private fun MutableList<Season>.sortRaiting(withReverse: Boolean): List<Season> {
        Collections.sort(this, Season.SeasonRaitingSorting())
        if (withReverse) Collections.reverse(this)
        return this
    }

    private fun MutableList<Season>.sortUserPositionId(withReverse: Boolean): List<Season> {
        Collections.sort(this, Season.SeasonUserPositionIdSorting())
        if (withReverse) Collections.reverse(this)
        return this
    }


    // ДЕЙСТВИЯ НАД ДОБАВЛЕННЫМИ СЕЗОНАМИ

    fun setSeasonStatus(seasonId: Int, status: Int) {
        // Status 3 needs the season's seriesCount, so the season is looked up first; an id missing
        // from App.allSeasons sends nothing.
        if (status == 3) {
            val season = App.allSeasons[seasonId]
            if (season != null) {
                val seriesCount = season.seriesCount

                // The call fails after 2 seconds without an emission, and the empty handlers
                // ignore both results and errors.
                val subscription = App.userProfileRepo.setSeasonWatched(seasonId, status, seriesCount)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .timeout(2L, TimeUnit.SECONDS)
                        .subscribe({}, {})

                connect(subscription)
            }
        } else {
            val subscription = App.userProfileRepo.setSeasonStatus(seasonId, status)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2L, TimeUnit.SECONDS)
                    .subscribe({}, {})

            connect(subscription)
        }
    }
}
