/*
 * Backs the anime search screen. It makes sure the shared App.allAnime map is loaded, copies its
 * anime into animeList, sorts that list in place and passes a filtered copy to the view. Loading
 * is tried at most twice while the map stays empty. Status and favorite changes are written to the
 * in-memory map first, then saved through the user profile repository on the io scheduler, with
 * errors ignored. A saved anime status may also set the status of its season.
 */
package lili.anime.kokkuri.presentation.screen.search

import android.annotation.SuppressLint
import android.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit

import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.getNormalize

class SearchPresenter : BasePresenter<SearchView>() {

    /**
     * Reset to false after every updateAdapter call, on success and on failure; nothing shown here
     * sets it to true.
     */
    var updateStarted = false
    /**
     * Counts load attempts made while App.allAnime is empty. The first two such calls reload; a
     * third calls updateAdapter with whatever animeList already holds.
     */
    private var refreshListCount = 0
    /**
     * Replaced as a whole in getAllAnimeList, then sorted in place by sortList; both filters only
     * read from it.
     */
    private var animeList = ArrayList<Anime>()

    fun getAnimeList(showAll: Boolean, search: String, sortType: Int) {
        mView.showLoader(true)
        if (App.allAnime.isEmpty()) {
            if (refreshListCount < 2) {
                refreshListCount++
                mView.showLoader(true)
                getAllAnimeMap(showAll, search, sortType)
            } else updateAdapter(showAll, search)
        } else getAllAnimeList(sortType, showAll, search)
    }

    /**
     * The three loads run one after another through flatMap. Their results are discarded, because
     * getAllAnimeList reads App.allAnime directly. It runs once for each item the final observable
     * emits, or once on error.
     */
    @SuppressLint("CheckResult")
    fun getAllAnimeMap(showAll: Boolean, search: String, sortType: Int) {
        // The list is built from whatever got loaded, even if loading failed
        connect(App.databaseAccess.getReplacementsObservable()
                .flatMap { App.databaseAccess.getAllAnimeObservable() }
                .flatMap { App.databaseAccess.getAllSeasonsObservable() }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ getAllAnimeList(sortType, showAll, search) },
                        { getAllAnimeList(sortType, showAll, search) }))
    }

    /**
     * Entries whose anime is null are dropped; the new list is sorted and then shown.
     */
    private fun getAllAnimeList(sortType: Int, showAll: Boolean, search: String) {
        mView.showLoader(true)
        animeList = ArrayList<Anime>()
        animeList.addAll(App.allAnime.values.mapNotNull { it.anime })
        makeSort(sortType, showAll, search)
    }

    /**
     * With showAll the search text filters the list; without it, only anime with status 0 are
     * shown and the search text is ignored. The loader is hidden only when an exception is caught.
     */
    private fun updateAdapter(showAll: Boolean, search: String) {
        try {
            if (showAll) showAllAnime(search)
            else showAllAnimeWithoutMine()
            updateStarted = false
        } catch (e: Exception) {
            Log.e("Tags", "Search thread is interrupted")
            mView.showLoader(false)
            updateStarted = false
        }
    }

    /**
     * The query and normalAlterName are compared as a normalized substring, so a blank query shows
     * every anime.
     */
    fun showAllAnime(search: String) {
        val searchFilter = search.getNormalize()
        val animeShowList = ArrayList<Anime>()
        if (searchFilter.isBlank()) animeShowList.addAll(animeList)
        else animeList.forEach { if (it.normalAlterName.contains(searchFilter)) animeShowList.add(it) }
        mView.showList(animeShowList)
    }


    fun showAllAnimeWithoutMine() {
        val animeShowList = ArrayList<Anime>()
        for (anime in animeList) {
            val status = anime.status
            if (status == 0) animeShowList.add(anime)
        }
        mView.showList(animeShowList)
    }

    /**
     * The local map changes before the request, so the UI keeps the new status even when saving
     * fails or runs past the 2-second timeout.
     */
    fun setAnimeStatus(animeId: Int, status: Int) {
        App.allAnime[animeId]?.anime?.status = status
        connect(
                App.userProfileRepo.setAnimeStatus(animeId, status)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .timeout(2, TimeUnit.SECONDS)
                        .doOnError { }
                        .subscribe({
                            // The season is only updated after the anime status was saved.
                            changeSeasonStatus(animeId, status)
                        }, {})
        )
    }

    /**
     * The status is copied only onto a season still marked STATUS_NOT_SELECTED. A season already
     * chosen, or one missing from App.allSeasons, is left alone.
     */
    private fun changeSeasonStatus(animeId: Int, status: Int) {
        val seasonId = App.databaseAccess.getSeasonIdByAnime(animeId)
        val season = App.allSeasons[seasonId]
        if (season?.userStatus == Constants.STATUS_NOT_SELECTED) {
            season.userStatus = status
            connect(
                    App.userProfileRepo.setSeasonStatus(seasonId, status)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .timeout(2, TimeUnit.SECONDS)
                            .subscribe({}, {})
            )
        }
    }

    /**
     * Works like setAnimeStatus, but there is no follow-up step when the save succeeds.
     */
    fun setAnimeFavorite(animeId: Int, favorite: Boolean) {
        App.allAnime[animeId]?.anime?.favorite = favorite
        connect(App.userProfileRepo.setAnimeFavorite(animeId, favorite)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError { }
                .subscribe({}, {})
        )
    }

    /**
     * The list is sorted before it is filtered, so both filtered views keep the chosen order.
     */
    fun makeSort(sortType: Int, showAll: Boolean, search: String) {
        sortList(sortType)
        updateAdapter(showAll, search)
    }

    /**
     * Sorts animeList in place. Types 0-7 pair each comparator with and without reversal,
     * SORT_ID_LAST is id reversed, anything else acts as SORT_RAIT_DOWN.
     */
    private fun sortList(sortType: Int): List<Anime?> = when (sortType) {
        Constants.SORT_RAIT_DOWN -> sortRaiting(animeList, true)
        Constants.SORT_RAIT_UP -> sortRaiting(animeList, false)
        Constants.SORT_NAME_RUS_AYA -> sortNameRus(animeList, false)
        Constants.SORT_NAME_RUS_YAA -> sortNameRus(animeList, true)
        Constants.SORT_NAME_JAP_AZ -> sortNameJap(animeList, false)
        Constants.SORT_NAME_JAP_ZA -> sortNameJap(animeList, true)
        Constants.SORT_YEAR_DOWN -> sortedYear(animeList, true)
        Constants.SORT_YEAR_UP -> sortedYear(animeList, false)
        Constants.SORT_ID_LAST -> sortedId(animeList)
        else -> sortRaiting(animeList, true)
    }

    /**
     * Sorts ascending by the comparator, then reverses for descending order. This mutates the list
     * passed in, which is always animeList.
     */
    private fun sortRaiting(list: List<Anime>, withReverse: Boolean): List<Anime?> {
        Collections.sort(list, Anime.AnimeRaitingSorting())
        if (withReverse) Collections.reverse(list)
        return list
    }

    private fun sortNameRus(list: List<Anime>, withReverse: Boolean): List<Anime?> {
        Collections.sort(list, Anime.AnimeRusSorting())
        if (withReverse) Collections.reverse(list)
        return list
    }

    private fun sortNameJap(list: List<Anime>, withReverse: Boolean): List<Anime?> {
        Collections.sort(list, Anime.AnimeJapSorting())
        if (withReverse) Collections.reverse(list)
        return list
    }

    private fun sortedYear(list: List<Anime>, withReverse: Boolean): List<Anime?> {
        Collections.sort(list, Anime.AnimeYearSorting())
        if (withReverse) Collections.reverse(list)
        return list
    }

    /**
     * Always reversed, so the highest id comes first.
     */
    private fun sortedId(list: MutableList<Anime>): List<Anime?> {
        list.sortWith(Anime.AnimeIdSorting())
        list.reverse()
        return list
    }
}
