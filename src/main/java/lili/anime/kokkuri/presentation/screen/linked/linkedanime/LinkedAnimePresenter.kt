/*
 * Keeps a list of anime, filters it by normalized search text for the view, and saves status and
 * favorite changes both to the App-wide caches and to the user profile repository. setAnimeList
 * must run before showList or sortList, because both use the stored list. sortList reorders that
 * list in place, so the next showList returns the new order. A saved anime status can then carry
 * over to the anime's season.
 */
package lili.anime.kokkuri.presentation.screen.linked.linkedanime

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Collections
import java.util.concurrent.TimeUnit

import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.getNormalize

class LinkedAnimePresenter : BasePresenter<LinkedAnimeView>() {

    /**
     * This holds the caller's own list reference, not a copy, so every sort here also reorders the
     * caller's list.
     */
    private var animeList = ArrayList<Anime>()

    fun setAnimeList(list: ArrayList<Anime>) {
        animeList = list
        // The list is sorted with the year comparator and not reversed, which is the same as
        // sortList code 7.
        sortAnimeYear(animeList, false)
    }

    fun showList(search: String) {
        val normalizeSearch = getNormalize(search)

        val result = ArrayList<Anime>()
        // Matching compares normalAlterName with the query after getNormalize, so an empty or
        // all-whitespace query shows the whole list.
        if (normalizeSearch.isBlank())
            result.addAll(animeList)
        else {
            animeList.forEach {
                if (it.normalAlterName.contains(normalizeSearch))
                    result.add(it)
            }
        }

        mView.showList(result)
    }

    fun setAnimeStatusClick(animeId: Int, status: Int) {
        // The cache is updated before the save starts. If there is no entry for animeId, the safe
        // calls skip the update and the repository call still runs.
        App.allAnime[animeId]?.anime?.status = status

        connect(
                App.userProfileRepo.setAnimeStatus(animeId, status)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .timeout(2, TimeUnit.SECONDS)
                        .doOnError {
                        }
                        .subscribe({
                            // This runs only after a successful save. An error, or no result
                            // within 2 seconds, leaves the season unchanged.
                            changeSeasonStatus(animeId, status)
                        }, {
                        })
        )
    }

    private fun changeSeasonStatus(animeId: Int, status: Int) {
        val seasonId = App.databaseAccess.getSeasonIdByAnime(animeId)

        val season = App.allSeasons[seasonId]
        // Only a season still at STATUS_NOT_SELECTED takes the anime's status. For example, if the
        // first anime sets the season to X, a later anime with status Y leaves it at X.
        if (season != null && season.userStatus == Constants.STATUS_NOT_SELECTED) {
            season.userStatus = status

            connect(
                    App.userProfileRepo.setSeasonStatus(seasonId, status)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .timeout(2, TimeUnit.SECONDS)
                            .subscribe({

                            }, {

                            })
            )
        }
    }

    fun setAnimeFavorite(animeId: Int, favorite: Boolean) {

        App.allAnime[animeId]?.anime?.favorite = favorite

        connect(
                App.userProfileRepo.setAnimeFavorite(animeId, favorite)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .timeout(2, TimeUnit.SECONDS)
                        .doOnError {
                        }
                        .subscribe({
                        }, {
                        })
        )
    }

    /**
     * Codes 0–7 choose one of four comparators in pairs, and the two codes in each pair differ
     * only in reversal. Any other code behaves like 0.
     */
    fun sortList(sortType: Int){
        when(sortType){
            0 -> sortAnimeRaiting(animeList,true)
            1 -> sortAnimeRaiting(animeList,false)
            2 -> sortAnimeNameRus(animeList,false)
            3 -> sortAnimeNameRus(animeList,true)
            4 -> sortAnimeNameJap(animeList,false)
            5 -> sortAnimeNameJap(animeList,true)
            6 -> sortAnimeYear(animeList,true)
            7 -> sortAnimeYear(animeList,false)
            else -> sortAnimeRaiting(animeList,true)
        }
    }

    /**
     * The list is sorted in place and then reversed as a whole. The return value is the same list
     * instance.
     */
    private fun sortAnimeRaiting(list: List<Anime>, withReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeRaitingSorting())
        if (withReverse) Collections.reverse(list)
        return list
    }

    private fun sortAnimeNameRus(list: List<Anime>, withReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeRusSorting())
        if (withReverse) Collections.reverse(list)
        return list
    }

    private fun sortAnimeNameJap(list: List<Anime>, withReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeJapSorting())
        if (withReverse) Collections.reverse(list)
        return list
    }

    private fun sortAnimeYear(list: List<Anime>, withReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeYearSorting())
        if (withReverse) Collections.reverse(list)
        return list
    }

}
