/*
 * Builds and orders the anime lists for the found screen from App.ageAnime, and writes status and
 * favorite changes both to the in-memory App caches and to App.userProfileRepo. getList fills the
 * two lists only when no earlier result is cached. makeSort reorders them in place, and showList
 * passes those same list objects to the view, so the expected order of calls is getList, then
 * makeSort, then showList. goToMenu clears App.ageAnime and App.yearAnime before leaving.
 */
package lili.anime.kokkuri.presentation.screen.found

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Collections
import java.util.concurrent.TimeUnit

import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.data.AnimeTags
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Constants

class FoundPresenter : BasePresenter<FoundView>() {

    /**
     * Matching AnimeTags from the last build; while it is empty, getList rebuilds, so a filter
     * that matched nothing is recomputed on every resume.
     */
    private var allAnimeList = ArrayList<AnimeTags>()
    /**
     * Anime carrying every added tag, while partTagAnimeList holds those carrying only some; both
     * are sorted in place and handed directly to the view.
     */
    private val allTagAnimeList = ArrayList<Anime>()
    private val partTagAnimeList = ArrayList<Anime>()

    fun makeSort(sortType: Int) {
        sortList(sortType)
    }

    fun getList(animeSettings: AnimeSettings) {
        // The loader is switched off only by showList, which the activity reaches through makeSort
        // right after this call.
        mView.showLoader(true)
        if (allAnimeList.isNullOrEmpty()) {
            getNewList(animeSettings)
        }
    }

    private fun getNewList(animeSettings: AnimeSettings) {
        allAnimeList = ArrayList()

        for (animeTags in App.ageAnime.values) {
            // Any deleted tag excludes the anime outright; the rest are kept when at least one
            // added tag matches, and the match count is written onto the shared Anime object as a
            // Double.
            if (animeTags.hasAnyTag(animeSettings.deletedTags) == 0) {
                val found = animeTags.hasAnyTag(animeSettings.addedTags)
                if (found > 0) {
                    animeTags.anime?.count = found * 1.0
                    allAnimeList.add(animeTags)
                }
            }
        }

        allTagAnimeList.clear()
        partTagAnimeList.clear()

        allAnimeList.forEach {
            val anime = it.anime

            anime?.let {
                // A full match means the count equals the number of added tags: with three added
                // tags, an anime matching three goes to allTagAnimeList and one matching two goes
                // to partTagAnimeList. AnimeTags with a null anime land in neither list.
                if (it.count == animeSettings.addedTags.size * 1.0) {
                    allTagAnimeList.add(it)
                } else {
                    partTagAnimeList.add(it)
                }
            }
        }
        // Initial order by match count; sortList replaces it once the activity applies its chosen
        // sort.
        allTagAnimeList.sortCount()
        partTagAnimeList.sortCount()
    }

    fun showList() {
        mView.showList(allTagAnimeList, partTagAnimeList)
        mView.showLoader(false)
    }

    fun goToMenu() {
        // Empties the shared maps that getNewList reads, before the menu opens.
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }

    fun setAnimeStatus(animeId: Int, status: Int) {

        // The cached Anime is updated before the repository call, so the screen shows the new
        // status even if the call fails or exceeds the two-second timeout; errors are swallowed.
        App.allAnime[animeId]?.anime?.let {
            it.status = status
        }

        connect(
                App.userProfileRepo.setAnimeStatus(animeId, status)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .timeout(2, TimeUnit.SECONDS)
                        .doOnError {}
                        .subscribe({
                            // Runs only after the anime status was saved successfully.
                            changeSeasonStatus(animeId, status)
                        }, {
                        }))
    }

    private fun changeSeasonStatus(malId: Int, status: Int) {
        val seasonId = App.databaseAccess.getSeasonIdByAnime(malId)
        // The season takes the anime's status only while its own status is still unselected; a
        // season that already has a status keeps it.
        if (App.allSeasons[seasonId]?.userStatus == Constants.STATUS_NOT_SELECTED) {

            App.allSeasons[seasonId]?.let {
                it.userStatus = status

                connect(
                        App.userProfileRepo.setSeasonStatus(seasonId, status)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .timeout(2, TimeUnit.SECONDS)
                                .subscribe({}, {}))
            }
        }
    }

    fun setAnimeFavorite(animeId: Int, favorite: Boolean) {

        // Same pattern as setAnimeStatus: local cache first, then a repository write with a
        // two-second timeout and ignored errors, but no season update.
        App.allAnime[animeId]?.anime?.let {
            it.favorite = favorite
        }

        connect(
                App.userProfileRepo.setAnimeFavorite(animeId, favorite)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .timeout(2, TimeUnit.SECONDS)
                        .doOnError {}
                        .subscribe({}, {}))
    }

    private fun List<Anime>.sortCount(): List<Anime> {
        // Sorts with AnimeCountSorting and then reverses; like the other helpers it mutates the
        // receiver in place through Collections and returns that same list object.
        Collections.sort(this, Anime.AnimeCountSorting())
        Collections.reverse(this)
        return this
    }

    private fun List<Anime>.sortRaiting(isReverse: Boolean): List<Anime> {
        Collections.sort(this, Anime.AnimeRaitingSorting())
        if (isReverse) Collections.reverse(this)
        return this
    }

    private fun List<Anime>.sortedNameRus(isReverse: Boolean): List<Anime> {
        Collections.sort(this, Anime.AnimeRusSorting())
        if (isReverse) Collections.reverse(this)
        return this
    }

    private fun List<Anime>.sortNameJap(isReverse: Boolean): List<Anime> {
        Collections.sort(this, Anime.AnimeJapSorting())
        if (isReverse) Collections.reverse(this)
        return this
    }

    private fun List<Anime>.sortYear(isReverse: Boolean): List<Anime> {
        Collections.sort(this, Anime.AnimeYearSorting())
        if (isReverse) Collections.reverse(this)
        return this
    }

    private fun List<Anime>.sortedId(): List<Anime> {
        Collections.sort(this, Anime.AnimeIdSorting())
        Collections.reverse(this)
        return this
    }

    // sort type ids are the indices of R.array.sorting_types
    private fun sortList(sortType: Int) {
        // Both lists always get the same order; any index without its own branch here,
        // SORT_TAG_COUNT among them, falls back to the match-count order.
        when (sortType) {
            Constants.SORT_RAIT_DOWN -> {
                allTagAnimeList.sortRaiting(true)
                partTagAnimeList.sortRaiting(true)
            }

            Constants.SORT_RAIT_UP -> {
                allTagAnimeList.sortRaiting(false)
                partTagAnimeList.sortRaiting(false)
            }

            Constants.SORT_NAME_RUS_AYA -> {
                allTagAnimeList.sortedNameRus(false)
                partTagAnimeList.sortedNameRus(false)
            }

            Constants.SORT_NAME_RUS_YAA -> {
                allTagAnimeList.sortedNameRus(true)
                partTagAnimeList.sortedNameRus(true)
            }

            Constants.SORT_NAME_JAP_AZ -> {
                allTagAnimeList.sortNameJap(false)
                partTagAnimeList.sortNameJap(false)
            }

            Constants.SORT_NAME_JAP_ZA -> {
                allTagAnimeList.sortNameJap(true)
                partTagAnimeList.sortNameJap(true)
            }

            Constants.SORT_YEAR_DOWN -> {
                allTagAnimeList.sortYear(true)
                partTagAnimeList.sortYear(true)
            }

            Constants.SORT_YEAR_UP -> {
                allTagAnimeList.sortYear(false)
                partTagAnimeList.sortYear(false)
            }

            Constants.SORT_ID_LAST -> {
                allTagAnimeList.sortedId()
                partTagAnimeList.sortedId()
            }

            else -> {
                allTagAnimeList.sortCount()
                partTagAnimeList.sortCount()
            }
        }
    }
}
