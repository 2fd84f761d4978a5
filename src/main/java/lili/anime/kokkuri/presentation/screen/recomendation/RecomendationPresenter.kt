/*
 * Builds a list of at most 50 recommended anime and pushes it to the view, reusing the cached list
 * where it can. showResultList either redraws the cached resultList or starts a rebuild. A rebuild
 * loads the global anime map if it is empty, then fills recomendationList with either the newest
 * anime or every candidate scored against the user's stored preferences. getFirst50 cuts that down
 * into resultList, sortList orders it, and showResult hands it to the view and hides the loader.
 * Status and favorite changes write to the shared App maps first, then save through the profile
 * repository with a two-second timeout.
 */
package lili.anime.kokkuri.presentation.screen.recomendation

import android.annotation.SuppressLint

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Collections
import java.util.HashMap
import java.util.concurrent.TimeUnit

import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.RAITING
import lili.anime.kokkuri.data.SERIESINFO
import lili.anime.kokkuri.data.UserAnimeData
import lili.anime.kokkuri.data.YEAR
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Constants

class RecomendationPresenter: BasePresenter<RecomendationView>() {
    /**
     * When true, the next showResultList call discards the cached list, rebuilds it and clears
     * this flag.
     */
    var isNextChecked = false
    /**
     * Counts back-to-back reload attempts made while App.allAnime is empty. It is reset to 0 once
     * the map has entries.
     */
    private var refreshListCount = 0
    var updateStarted = false
    /**
     * Full candidate list in recommendation order. resultList holds at most its first 50 entries
     * after filtering.
     */
    private var recomendationList:MutableList<Anime> = ArrayList()
    private var resultList:ArrayList<Anime> = ArrayList()
    var sortType = -1
    /**
     * Whether anime with STATUS_WILL_WATCH may appear in resultList. It is also passed to the
     * newest-anime query.
     */
    var showWW = true
    /**
     * Stays empty until getForUserAnime replaces it with the loaded preference statistics.
     */
    var userData = UserAnimeData()

    /**
     * A rebuild happens only when nothing is cached or isNextChecked is set. Otherwise the list is
     * refiltered and resorted only if the will-watch choice changed, and is redrawn as is if it
     * did not.
     */
    fun showResultList(showWillWatch: Boolean) {
        mView.showLoader(true)

        if(resultList.isEmpty() || isNextChecked) {
            showWW = showWillWatch
            isNextChecked = false
            getNewRecomendationList()
        }
        else {
            if (showWW != showWillWatch) {
                showWW = showWillWatch
                getFirst50()
                sortList()
            }

            showResult()
        }
    }

    /**
     * Walks recomendationList in order and stops at 50 entries. For example, with showWW false and
     * 10 will-watch entries among the first 60, resultList gets the other 50.
     */
    private fun getFirst50() {
        resultList.clear()

        for (anime in recomendationList){
            if (anime.status == Constants.STATUS_WILL_WATCH) {
                if (showWW) resultList.add(anime)
            }
            else resultList.add(anime)

            if (resultList.size == 50) break
        }
    }

    private fun getNewRecomendationList() {
        if (App.allAnime.isEmpty()) {
            // With an empty map, the first call goes 0→1 and reloads, and the second goes 1→2 and
            // reloads. The third stops retrying and shows the current resultList.
            if (refreshListCount < 2) {
                refreshListCount++
                mView.showLoader(true)
                getAllAnimeMap()
            } else {
                showResult()
            }
        }
        else {
            refreshListCount = 0
            // A user with no anime of their own has nothing to score against, so they get the
            // newest list instead.
            if (App.databaseAccess.getUserAnimeCount() == 0) getAllNewestAnime()
            else getForUserAnime()
        }
    }

    private fun getAllNewestAnime() {
        mView.showLoader(true)

        App.databaseAccess.getAllNewestAnimeObservable(showWW)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                recomendationList = it

                // -1 means no sort chosen yet. The default SORT_YEAR_DOWN is set only then, so a
                // user's choice survives reloads.
                if (sortType == -1) {
                    sortType = Constants.SORT_YEAR_DOWN
                    mView.updateSortIcon(sortType)
                }

                getFirst50()
                sortList()
                showResult()

                } ,{
                // On failure the previous resultList is shown unchanged.
                showResult()
            })
    }

    private fun getForUserAnime() {
        App.databaseAccess.getUserInfoForRecomendationsObservable()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                userData = it

                // Must run before getFirst50, because it clears and refills recomendationList.
                getUserRecomendations()

                // Same rule as for the newest list, but defaulting to SORT_TAG_COUNT (by score).
                if (sortType == -1) {
                    sortType = Constants.SORT_TAG_COUNT
                    mView.updateSortIcon(sortType)
                }

                getFirst50()
                sortList()
                showResult()

            } ,{
                showResult()
            })
    }

    // Scores every not yet watched, non-favorite anime against the user's rating, year, age, series, author and tag preferences
    private fun getUserRecomendations() {
        recomendationList.clear()

        for (animeTags in App.allAnime.values) {
            val anime = animeTags.anime
            // Entries with status 2 or higher, and favorites, are never recommended.
            if (anime == null || anime.status >= 2 || anime.favorite) continue

            // The score lives on the Anime object shared through App.allAnime, so it is reset
            // before adding to it again.
            anime.count = 0.0

            // Each rating band adds 20 per user entry in the matching bucket. For example, a
            // rating of 7.5 falls in MIDDLEHIGH68, and 3 user entries there add 60.
            if (anime.raiting < 4) anime.count += ((userData.userRaitings[RAITING.LOW04]?: 0) * 20).toDouble()
            else if (anime.raiting < 6) anime.count += ((userData.userRaitings[RAITING.MIDDLE46]?: 0) * 20).toDouble()
            else if (anime.raiting < 8) anime.count += ((userData.userRaitings[RAITING.MIDDLEHIGH68]?: 0) * 20).toDouble()
            else anime.count += ((userData.userRaitings[RAITING.HIGH]?: 0) * 20).toDouble()

            // Year bands use the same ×20 weighting, with breaks at 2000, 2010 and 2015.
            if (anime.year < 2000) anime.count += ((userData.userYears[YEAR.BEFORE00]?: 0) * 20).toDouble()
            else if (anime.year < 2010) anime.count += ((userData.userYears[YEAR.BETWEEN0010]?: 0) * 20).toDouble()
            else if (anime.year < 2015) anime.count += ((userData.userYears[YEAR.BETWEEN1015]?: 0) * 20).toDouble()
            else anime.count += ((userData.userYears[YEAR.AFTER15]?: 0) * 20).toDouble()

            // Weighted by the age value itself. An age of 16 with 2 user entries adds 32.
            anime.count += (userData.userAges[anime.age]?: 0) * anime.age.toDouble()

            // Series buckets add the raw count without weighting: one episode, fewer than 100, or
            // 100 or more.
            if (anime.seriesCount == 1) anime.count += (userData.userSeries[SERIESINFO.ONE]?: 0).toDouble()
            else if (anime.seriesCount < 100) anime.count += (userData.userSeries[SERIESINFO.SOME]?: 0).toDouble()
            else anime.count += (userData.userSeries[SERIESINFO.MANY]?: 0).toDouble()

            // Used as a set, so an id that repeats or appears among both authors and producers
            // adds its ×20 weight only once.
            val authorsMap = HashMap<Int, Int>()
            for (id in anime.authorsId) {
                if (authorsMap.containsKey(id)) continue
                anime.count += ((userData.userAuthorsMap[id]?.count?: 0)*20).toDouble()
                authorsMap[id] = id
            }

            for (id in anime.producersId) {
                if (authorsMap.containsKey(id)) continue
                anime.count += ((userData.userAuthorsMap[id]?.count?: 0)*20).toDouble()
                authorsMap[id] = id
            }

            // Tags add percentFromAll directly, unscaled and once per tag listed.
            for (id in animeTags.tags) {
                anime.count += (userData.userTags[id]?.percentFromAll?: 0).toDouble()
            }

            recomendationList.add(anime)
        }

        // Sorts recomendationList in place by descending score. The returned list is not used.
        this.sorted(recomendationList)
    }

    fun goToMenu() {
        mView.goToMenu()
    }

    /**
     * This is the one place here that hides the loader and clears updateStarted, on success and
     * failure paths alike.
     */
    private fun showResult() {
        mView.showResultList(resultList)
        mView.showLoader(false)
        updateStarted = false
    }

    @SuppressLint("CheckResult")
    fun getAllAnimeMap() {
        mView.showLoader(true)

        // Replacements, all anime and seasons are loaded in sequence through flatMap, and the
        // emitted values are discarded. Both outcomes re-enter getNewRecomendationList, whose
        // refreshListCount caps the retries.
        App.databaseAccess.getReplacementsObservable()
            .flatMap { App.databaseAccess.getAllAnimeObservable() }
            .flatMap {
                App.databaseAccess.getAllSeasonsObservable()
            }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                getNewRecomendationList()
            }, {
                getNewRecomendationList()
            })
    }

    fun setAnimeStatus(animeId: Int, status: Int) {
        // The in-memory status changes first, so a later scoring pass skips this anime even if the
        // save fails or times out.
        App.allAnime[animeId]?.anime?.status = status

        connect(
            App.userProfileRepo.setAnimeStatus(animeId, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError {

                }
                .subscribe({
                    // The season is updated only after the anime status has been saved.
                    changeSeasonStatus(animeId, status)
                }, { })
        )
    }

    private fun changeSeasonStatus(animeId: Int, status: Int) {
        val seasonId = App.databaseAccess.getSeasonIdByAnime(animeId)
        val seasonModel = App.allSeasons[seasonId]

        // A season whose status is already chosen keeps it; only STATUS_NOT_SELECTED is
        // overwritten.
        if (seasonModel != null && seasonModel.userStatus == Constants.STATUS_NOT_SELECTED) {
            seasonModel.userStatus = status
            connect(
                App.userProfileRepo.setSeasonStatus(seasonId, status)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2, TimeUnit.SECONDS)
                    .subscribe({

                    }, {})
            )
        }
    }

    fun setAnimeFavorite(animeId: Int, favorite: Boolean) {
        // As with status, the shared map is changed before saving, and save errors are ignored.
        App.allAnime[animeId]?.anime?.favorite = favorite

        connect(App.userProfileRepo.setAnimeFavorite(animeId, favorite)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .timeout(2, TimeUnit.SECONDS)
            .doOnError {

            }
            .subscribe({
            }, {})
        )
    }

    /**
     * Ascending by score, then reversed, giving highest score first.
     */
    private fun sorted(list: MutableList<Anime>) : MutableList<Anime> {
        Collections.sort(list, Anime.AnimeCountSorting())
        Collections.reverse(list)
        return list
    }

    /**
     * Sorts the current resultList first. If showResultList then rebuilds, the loaders keep this
     * sortType because it is no longer -1.
     */
    fun makeSort(sortType: Int, showAll: Boolean) {
        this.sortType = sortType
        sortList()
        showResultList(showAll)
    }

    private fun sortList() {
        val list = resultList
        // Odd and even codes pair reversed and plain orders. Unknown codes fall back to the same
        // order as SORT_RAIT_DOWN.
        when (sortType) {
            Constants.SORT_RAIT_DOWN -> sortRaiting(list, true)
            Constants.SORT_RAIT_UP -> sortRaiting(list, false)
            Constants.SORT_NAME_RUS_AYA -> sortNameRus(list, false)
            Constants.SORT_NAME_RUS_YAA -> sortNameRus(list, true)
            Constants.SORT_NAME_JAP_AZ -> sortNameJap(list, false)
            Constants.SORT_NAME_JAP_ZA -> sortNameJap(list, true)
            Constants.SORT_YEAR_DOWN -> sortYear(list,true)
            Constants.SORT_YEAR_UP -> sortYear(list,false)
            Constants.SORT_ID_LAST -> sortId(list)
            Constants.SORT_TAG_COUNT -> sortCount(list)
            else -> sortRaiting(list, true)
        }
    }

    /**
     * Each helper sorts in place in ascending comparator order and reverses only when asked. It
     * returns the same list instance.
     */
    private fun sortRaiting(list: MutableList<Anime>, withReverse: Boolean) : MutableList<Anime> {
        Collections.sort(list, Anime.AnimeRaitingSorting())

        if(withReverse) Collections.reverse(list)

        return list
    }

    private fun sortNameRus(list: MutableList<Anime>, withReverse: Boolean) : MutableList<Anime> {
        Collections.sort(list, Anime.AnimeRusSorting())

        if(withReverse) Collections.reverse(list)

        return list
    }

    private fun sortNameJap(list: MutableList<Anime>, withReverse: Boolean) : MutableList<Anime> {
        Collections.sort(list, Anime.AnimeJapSorting())

        if(withReverse) Collections.reverse(list)

        return list
    }

    private fun sortYear(list: MutableList<Anime>, withReverse: Boolean) : MutableList<Anime> {
        Collections.sort(list, Anime.AnimeYearSorting())

        if(withReverse) Collections.reverse(list)

        return list
    }

    /**
     * Always reversed, so the highest ids come first.
     */
    private fun sortId(list: MutableList<Anime>) : MutableList<Anime> {
        Collections.sort(list, Anime.AnimeIdSorting())
        Collections.reverse(list)
        return list
    }

    /**
     * Same ordering as sorted, applied to resultList instead of the full candidate list.
     */
    private fun sortCount(list: MutableList<Anime>) : MutableList<Anime> {
        Collections.sort(list, Anime.AnimeCountSorting())
        Collections.reverse(list)
        return list
    }
}
