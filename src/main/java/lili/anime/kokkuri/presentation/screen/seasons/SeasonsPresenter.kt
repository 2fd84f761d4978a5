/*
 * Loads and holds the season list for one screen. setAnimeId stores the screen and anime ids and
 * calls getNewSeasonsList. While App.allSeasons is empty, that method reloads replacements, anime
 * and seasons from App.databaseAccess, up to twice. It then fills seasonsList from either the
 * anime's season ids or all seasons, sorts it, and can ask the view to rebuild its tabs.
 * getSeasonsList filters this list by normalized search text, and setSeasonsStatus writes a status
 * to the user profile.
 */
package lili.anime.kokkuri.presentation.screen.seasons

import android.annotation.SuppressLint

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Collections
import java.util.concurrent.TimeUnit

import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.getNormalize

class SeasonsPresenter : BasePresenter<SeasonsView>() {

    /**
     * Replaced by a new list for a single anime; cleared and refilled for all seasons.
     */
    private var seasonsList = ArrayList<Season>()

    /**
     * Last requested sort type, reapplied whenever getNewSeasonsList rebuilds the list.
     */
    private var sortType = Constants.SORT_RAIT_DOWN
    /**
     * Counts reload attempts over the presenter's lifetime and is never reset.
     */
    private var refreshListCount = 0
    private var screenId = 0
    private var animeId = 0

    /**
     * Set to true once any season of the anime is flagged as franchise, and never set back to
     * false. The activity reads it to decide on the FRANCHISE tab.
     */
    var hasFranchise = false


    fun setAnimeId(screenId: Int, animeId:Int) {
        this.screenId = screenId
        this.animeId = animeId
        getNewSeasonsList(true)
    }

    /**
     * Returns a new list, so callers cannot change seasonsList. It stores sortType without
     * resorting. When seasonsList is empty it calls getNewSeasonsList(false), which fills the list
     * synchronously only if App.allSeasons already holds data.
     */
    fun getSeasonsList(search: String, sortType: Int): ArrayList<Season> {

        val answer = ArrayList<Season>()
        this.sortType = sortType
        val mSearch = search.getNormalize()
        if(seasonsList.isEmpty()){
            getNewSeasonsList(false)
        }
        when {
            mSearch.isBlank() -> answer.addAll(seasonsList)
            else -> {
                for (season in seasonsList) {
                    // Substring match on the normalized alternative name; a blank search returns
                    // every season instead.
                    if(season.normalAlterName.contains(mSearch)){
                        answer.add(season)
                    }
                }
            }
        }
        return answer
    }

    /**
     * Sorts in place but does not store sortType, so a later rebuild uses the value stored by
     * getSeasonsList.
     */
    fun makeSort(sortType: Int) {
        sortList(sortType)
    }

    fun goToMenu() {
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }


    @SuppressLint("CheckResult")
    fun getAllAnimeMap(withTabsUpdate: Boolean) {
        mView.showLoader(true)
        connect(App.databaseAccess.getReplacementsObservable()
                .flatMap { App.databaseAccess.getAllAnimeObservable() }
                .flatMap { App.databaseAccess.getAllSeasonsObservable() }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getNewSeasonsList(withTabsUpdate)
                }, {
                    getNewSeasonsList(withTabsUpdate)
                }))
    }

    private fun getNewSeasonsList(withTabsUpdate: Boolean) {
        // retry loading the seasons at most twice before giving up
        if (App.allSeasons.isEmpty() && refreshListCount < 2) {
            // Trace with data that never arrives: the first call sets the count to 1 and loads,
            // the callback sets it to 2 and loads, and the third call falls to the else branch.
            refreshListCount++
            getAllAnimeMap(withTabsUpdate)
        } else {
            if(App.allSeasons.isEmpty()){
                // With no data after the retries, the tabs are still built so the loader gets
                // hidden; withTabsUpdate is not consulted here.
                mView.updateTabs()
            }else {
                if (screenId == Constants.SCREEN_SEASONS) {
                    val answer = ArrayList<Season>()
                    // Used as a map from season id to franchise flag; ids absent from
                    // App.allSeasons are skipped.
                    val seasonsId = App.databaseAccess.getAllSeasonsIdList(animeId)
                    for (seasonId in seasonsId.keys) {
                        val season = App.allSeasons[seasonId]
                        val isFranchise = seasonsId[seasonId] ?: false
                        // Sets the flag on the Season object stored in App.allSeasons itself.
                        season?.isFranchise = isFranchise
                        if (isFranchise) {
                            hasFranchise = true
                        }
                        if (season != null) {
                            answer.add(season)
                        }
                    }
                    seasonsList = answer
                    if (answer.size > 1) {
                        sortList(sortType)
                    }
                }

                // A separate if rather than an else, so a screenId matching neither constant
                // leaves seasonsList untouched.
                if (screenId == Constants.SCREEN_ALL_SEASONS) {
                    seasonsList.clear()
                    seasonsList.addAll(App.allSeasons.values)
                    if (seasonsList.size > 1) {
                        sortList(sortType)
                    }
                }
                if (withTabsUpdate) {
                    mView.updateTabs()
                }
            }
        }
    }

    /**
     * Precondition for the watched status: seasonId must be present in App.allSeasons, or the !!
     * throws. Both writes time out after 2 seconds, and their results and errors are discarded.
     */
    fun setSeasonsStatus(seasonId: Int, status: Int) {
        if (status == Constants.STATUS_WATCHED) {
            val seriesCount = App.allSeasons[seasonId]!!.seriesCount
            connect(App.userProfileRepo.setSeasonWatched(seasonId, status, seriesCount)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2, TimeUnit.SECONDS)
                    .subscribe({

                    }, {

                    })
            )
        } else {
            connect(App.userProfileRepo.setSeasonStatus(seasonId, status)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2, TimeUnit.SECONDS)
                    .subscribe({
                    }, {
                    })
            )
        }
    }


    /**
     * Mapping: 0 and 1 sort by rating, reversed and not; 2 and 3 by Russian name, 3 reversed; 4
     * and 5 by Japanese name, 5 reversed; 6 by year, reversed; 8 by id, reversed. Any other value,
     * 7 included, sorts by year without reversing. For example, 3 sorts with SeasonRusSorting and
     * then reverses.
     */
    private fun sortList(sortType: Int) {
        when (sortType) {
            0 -> sortRaiting(true)
            1 -> sortRaiting(false)
            2 -> sortNameRus(false)
            3 -> sortNameRus(true)
            4 -> sortNameJap(false)
            5 -> sortNameJap(true)
            6 -> sortYear(true)
            8 -> sortId()
            else -> sortYear(false)
        }
    }

    /**
     * Each sort helper sorts seasonsList in place with a Season comparator, then optionally
     * reverses the whole list.
     */
    private fun sortNameRus(withReverse: Boolean) {
        Collections.sort(seasonsList, Season.SeasonRusSorting())
        if (withReverse) {
            seasonsList.reverse()
        }
    }

    private fun sortNameJap(withReverse: Boolean) {
        Collections.sort(seasonsList, Season.SeasonJapSorting())
        if (withReverse) {
            seasonsList.reverse()
        }
    }


    private fun sortYear(withReverse: Boolean) {
        Collections.sort(seasonsList, Season.SeasonYearSorting())
        if (withReverse) {
            seasonsList.reverse()
        }
    }

    private fun sortRaiting(withReverse: Boolean) {
        Collections.sort(seasonsList, Season.SeasonRaitingSorting())
        if (withReverse) {
            seasonsList.reverse()
        }
    }

    private fun sortId() {
        Collections.sort(seasonsList, Season.SeasonIdSorting())
        // Unlike the other helpers, this one always reverses.
        seasonsList.reverse()
    }

}
