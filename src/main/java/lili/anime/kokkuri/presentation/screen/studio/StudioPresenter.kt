/*
 * Holds the seasons shown on a studio screen and hands filtered or re-sorted views of them to
 * StudioView. getSeasonsList fills the cached seasonsList once from App.allSeasons: all seasons
 * when the studio id is empty, otherwise those whose ids the database lists for that studio.
 * updateAdapter, showList, makeSort and getStudioName read that cache and the stored studioId, so
 * getSeasonsList has to run first. setSeasonsStatus writes the user's status for one season
 * through the profile repository on the IO scheduler.
 */
package lili.anime.kokkuri.presentation.screen.studio

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.TimeUnit
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.getNormalize

class StudioPresenter : BasePresenter<StudioView>() {

    private var seasonsList = ArrayList<Season>()
    private var studioId = ""

    /**
     * STATUS_WATCHED also sends the season's seriesCount; when the season is missing from
     * App.allSeasons, nothing is sent. Both requests time out after 2 seconds, and their success
     * and error handlers are empty, so the view never hears the outcome.
     */
    fun setSeasonsStatus(seasonId: Int, status: Int) {
        if (status == Constants.STATUS_WATCHED) {
            val seriesCount = App.allSeasons[seasonId]?.seriesCount
            if (seriesCount != null) {
                connect(
                    App.userProfileRepo.
                    setSeasonWatched(seasonId, status, seriesCount)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2, TimeUnit.SECONDS)
                    .subscribe({}, {  })    )
            }
        } else {
            connect(
                    App.userProfileRepo.
                    setSeasonStatus(seasonId, status)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2, TimeUnit.SECONDS)
                    .subscribe({}, {  })    )
        }
    }

    fun getSeasonsList(studioId: String) {
        this.studioId = studioId
        // The list is built only while empty, so a later call with another studio id updates
        // studioId but keeps the old seasons and their current order.
        if (seasonsList.isEmpty()) {
            if (studioId == "") {
                seasonsList.addAll(App.allSeasons.values)
                // The default order is rating reversed, the same as sort type 0.
                if (seasonsList.size > 1) {
                    sortRaiting(seasonsList, true)
                }
            } else {
                // Ids with no entry in App.allSeasons are skipped.
                val list = App.databaseAccess.getStudioSeasonsIdList(studioId)
                seasonsList = ArrayList()
                list.forEach { seasonId ->
                    App.allSeasons[seasonId]?.let { seasonsList.add(it) }
                }
                if (seasonsList.size > 1) {
                    sortRaiting(seasonsList, true)
                }
            }
        }
    }

    /**
     * The search text is normalized and matched as a substring of each season's normalAlterName; a
     * blank search shows every season. The result is a new list, so seasonsList and its order stay
     * unchanged.
     */
    fun updateAdapter(search: String) {
        val normalizeSearch = getNormalize(search)
        val list = ArrayList<Season>()
        if (normalizeSearch.isBlank()) {
            list.addAll(seasonsList)
        } else {
            seasonsList.forEach {
                if (it.normalAlterName.contains(normalizeSearch)) {
                    list.add(it)
            }
        }
        }
        mView.showList(list)
    }

    fun showList() {
        mView.showList(seasonsList)
    }

    fun getStudioName(): String {
        return App.databaseAccess.getStudio(studioId)
    }

    fun makeSort(sortType: Int) {
        sortList(sortType)
    }

    /**
     * Sort type mapping: 0 and 1 are rating, reversed and not; 2 and 3 are the Russian name; 4 and
     * 5 the Japanese name, reversed on the odd one; 6 is year reversed; 8 is id reversed; 7 or any
     * other value is year in comparator order.
     */
    private fun sortList(sortType: Int) {
        when (sortType) {
            0 -> sortRaiting(seasonsList, true)
            1 -> sortRaiting(seasonsList, false)
            2 -> sortNameRus(seasonsList, false)
            3 -> sortNameRus(seasonsList, true)
            4 -> sortNameJap(seasonsList, false)
            5 -> sortNameJap(seasonsList, true)
            6 -> sortYear(seasonsList, true)
            8 -> sortId(seasonsList)
            else -> sortYear(seasonsList, false)
        }
    }

    /**
     * Sorts the given list in place and returns the same list; callers here ignore the return
     * value.
     */
    private fun sortNameRus(list: MutableList<Season>, withReverse: Boolean): MutableList<Season> {
        Collections.sort(list, Season.SeasonRusSorting())
        if (withReverse) Collections.reverse(list)
        return list

    }

    private fun sortNameJap(list: MutableList<Season>, withReverse: Boolean): MutableList<Season> {
        Collections.sort(list, Season.SeasonJapSorting())
        if (withReverse) Collections.reverse(list)
        return list
    }

    private fun sortYear(list: MutableList<Season>, withReverse: Boolean): MutableList<Season> {
        Collections.sort(list, Season.SeasonYearSorting())
        if (withReverse) Collections.reverse(list)
        return list
    }

    private fun sortRaiting(list: MutableList<Season>, withReverse: Boolean): MutableList<Season> {
        Collections.sort(list, Season.SeasonRaitingSorting())
        if (withReverse) Collections.reverse(list)
        return list
    }

    /**
     * Always reversed, unlike the other helpers.
     */
    private fun sortId(list: MutableList<Season>): MutableList<Season> {
        Collections.sort(list, Season.SeasonIdSorting())
        Collections.reverse(list)
        return list
    }

}
