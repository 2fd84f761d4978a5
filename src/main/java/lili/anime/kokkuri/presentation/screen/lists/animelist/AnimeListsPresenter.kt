/*
 * Builds a filtered list of anime from the app-wide anime map, sorts it by the chosen key and
 * passes it to the view, and records user status and favorite changes. getAnimeList replaces the
 * held list and showList sorts that list and shows it, so getAnimeList must run first for a fresh
 * filter; makeSort does both in that order. Status and favorite changes are written to the
 * in-memory anime before the user profile repository is called. A status change the repository
 * accepts is then copied to the anime's season, but only if that season has no status yet.
 */
package lili.anime.kokkuri.presentation.screen.lists.animelist

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.TimeUnit
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.getNormalize

class AnimeListsPresenter : BasePresenter<AnimeListsView>() {
    /**
     * getAnimeList replaces this list as a whole and sortList sorts it in place; showList passes
     * this same instance to the view.
     */
    private var animeList = ArrayList<Anime>()

    /**
     * Key read by sortList. It defaults to SORT_ID_LAST and is changed through makeSort or direct
     * assignment.
     */
    var sortType = Constants.SORT_ID_LAST

    /**
     * Keeps only anime with a positive status or marked as favorite. Entries whose anime is null
     * are skipped. A blank normalized search keeps every such anime; otherwise the normalized
     * alternate name must contain the search as a substring.
     */
    fun getAnimeList(search: String) {
        val normalSearch = search.getNormalize()
        val newAnimeList = ArrayList<Anime>()
        App.allAnime.values.forEach {
            it.anime?.let { anime ->
                if(anime.status > 0 || anime.favorite) {
                    if(normalSearch.isBlank() || anime.normalAlterName.contains(normalSearch))
                        newAnimeList.add(anime)
                }
            }
        }
        // Because a new list is assigned rather than the old one being cleared, a list the view
        // already holds stays unchanged.
        animeList = newAnimeList
    }

    fun showList() {
        sortList()
        mView.showList(animeList)
    }

    fun makeSort(sortType: Int, search: String) {
        this.sortType = sortType
        getAnimeList(search)
        showList()
    }

    fun sortList() {
        // Sorts animeList in place; any other value, such as SORT_TAG_COUNT, keeps the current
        // order. Each helper's return value is unused.
        when (sortType) {
            Constants.SORT_RAIT_DOWN -> sortRaiting(animeList, true)
            Constants.SORT_RAIT_UP -> sortRaiting(animeList, false)
            Constants.SORT_NAME_RUS_AYA -> sortNameRus(animeList, false)
            Constants.SORT_NAME_RUS_YAA -> sortNameRus(animeList, true)
            Constants.SORT_NAME_JAP_AZ -> sortNameJap(animeList, false)
            Constants.SORT_NAME_JAP_ZA -> sortNameJap(animeList, true)
            Constants.SORT_YEAR_DOWN -> sortYear(animeList, true)
            Constants.SORT_YEAR_UP -> sortYear(animeList, false)
            Constants.SORT_ID_LAST -> sortUserPositionId(animeList, false)
            Constants.SORT_ID_FIRST -> sortUserPositionId(animeList, true)
        }
    }

    fun setAnimeStatus(animeId: Int, status: Int) {
        // The local status is set before the request, so it stays changed even if the request
        // fails or passes the 2-second timeout.
        App.allAnime.get(animeId)?.anime?.status = status
        connect(App.userProfileRepo.setAnimeStatus(animeId, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError({})
                .subscribe({
                    // Runs only when the repository call succeeds within the timeout.
                    changeSeasonStatus(animeId, status)
                }, {

                })
        )
    }

    private fun changeSeasonStatus(animeId: Int, status: Int) {
        val seasonId = App.databaseAccess.getSeasonIdByAnime(animeId)
        App.allSeasons.get(seasonId)?.let {
            // Only a season still marked not selected takes the anime's status. A season that
            // already has a status keeps it.
            if (it.userStatus == Constants.STATUS_NOT_SELECTED) {
                it.userStatus = status
                connect(App.userProfileRepo.setSeasonStatus(seasonId, status)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .timeout(2, TimeUnit.SECONDS)
                        .subscribe(
                                {

                                },
                                {

                                }
                        )
                )
            }
        }
    }

    fun setAnimeFavorite(animeId: Int, favorite: Boolean) {
        // As with status, the in-memory favorite flag changes before the request and is not rolled
        // back on error.
        App.allAnime.get(animeId)?.anime?.favorite = favorite
        connect(App.userProfileRepo.setAnimeFavorite(animeId, favorite)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError({})
                .subscribe(
                        {

                        },
                        {

                        }
                )
        )
    }

    /**
     * Sorts ascending by the comparator, then reverses the list for the descending variant, which
     * also reverses the order of equal elements. The list is changed in place and also returned.
     */
    private fun sortRaiting(list: MutableList<Anime>, withReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeRaitingSorting())
        if (withReverse)
            Collections.reverse(list)
        return list
    }

    private fun sortNameRus(list: MutableList<Anime>, withReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeRusSorting())
        if (withReverse)
            Collections.reverse(list)
        return list
    }

    private fun sortNameJap(list: MutableList<Anime>, withReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeJapSorting())
        if (withReverse)
            Collections.reverse(list)
        return list
    }

    private fun sortYear(list: MutableList<Anime>, withReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeYearSorting())
        if (withReverse)
            Collections.reverse(list)
        return list
    }

    private fun sortUserPositionId(list: MutableList<Anime>, withReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeUserPositionIdSorting())
        if (withReverse)
            Collections.reverse(list)
        return list
    }
}
