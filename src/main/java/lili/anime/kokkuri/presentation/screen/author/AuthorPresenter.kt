/*
 * Builds, sorts and searches the anime list for one author or one tag. Each list method reads that
 * author's or tag's anime ids from App.databaseAccess, looks them up in the shared App.allAnime
 * map, sorts the result into animeList by sortType, and then filters it by the search text before
 * sending it to the view. If the shared map is empty, it reloads the map in the background and
 * calls the same list method again, up to two times. Status and favorite changes update the anime
 * in memory first, then save through App.userProfileRepo. The list methods use whichever author or
 * tag id was set last.
 */
package lili.anime.kokkuri.presentation.screen.author

import android.annotation.SuppressLint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.getNormalize
import java.util.Collections
import java.util.concurrent.TimeUnit

class AuthorPresenter : BasePresenter<AuthorView>() {
    /**
     * Counts map reloads for both the author and tag lists. Once it reaches 2, an empty map no
     * longer triggers a reload: the current animeList is shown instead, which ends the
     * reload-and-retry loop.
     */
    private var refreshListCount = 0

    var updateStarted = false

    var authorName = ""
    var tagName = ""
    var tagInfo = ""
    private var selectedAuthorId = 0
    private var selectedTagId = 0
    private var selectedSeasonId = 0

    /**
     * Holds the sorted list for the current author or tag, with no search applied. Searching
     * builds a filtered copy, so a search never removes items from this list.
     */
    private val animeList = ArrayList<Anime>()
    var sortType = Constants.SORT_RAIT_DOWN


    fun setAuthorId(authorId: Int) {
        this.selectedAuthorId = authorId
        authorName = App.databaseAccess.getAuthor(selectedAuthorId)
    }

    fun setTagId(tagId: Int) {
        this.selectedTagId = tagId
        tagName = App.databaseAccess.getTag(tagId)
        tagInfo = App.databaseAccess.getTagInfo(tagId)
    }

    fun showTagInfo() {
        mView.showTagInfoDialog(tagName, tagInfo)
    }


    fun getAllAuthorAnimeList(search: String) {
        if (App.allAnime.isEmpty()) {
            // Example: on the first call with an empty map, the count goes to 1 and a reload
            // starts, and its callback calls this method again. The count then goes to 2 and a
            // second reload starts. On the third call, getAnimeList shows whatever animeList
            // holds.
            if (refreshListCount < 2) {
                refreshListCount++
                mView.showLoader(true)
                getAllAnimeMap(search, Constants.SCREEN_AUTHOR)
            } else {
                getAnimeList(search)
            }
        } else {
            // Ids that are missing from App.allAnime, or whose anime is null, are skipped.
            val allAuthorIds = App.databaseAccess.getAuthorAnimeIdList(selectedAuthorId)
            animeList.clear()
            for (number in allAuthorIds) {
                val key = number.toInt()
                val animeTags = App.allAnime[key]
                val anime = animeTags?.anime
                if (anime != null) {
                    animeList.add(anime)
                }
            }
            // Sorting comes before filtering, so search results keep the chosen order.
            sortList(sortType)
            getAnimeList(search)
        }
    }

    fun getAllTagAnimeList(search: String) {
        if (App.allAnime.isEmpty()) {
            if (refreshListCount < 2) {
                refreshListCount++
                mView.showLoader(true)
                getAllAnimeMap(search, Constants.SCREEN_TAG)
            } else {
                getAnimeList(search)
            }
        } else {
            // Builds the list the same way as the author branch, using the selected tag instead.
            val list = App.databaseAccess.getTagAnimeIdList(selectedTagId)
            animeList.clear()
            for (number in list) {
                val key = number.toInt()
                val animeTags = App.allAnime[key]
                val anime = animeTags?.anime
                if (anime != null) {
                    animeList.add(anime)
                }
            }
            sortList(sortType)
            getAnimeList(search)
        }
    }

    fun getAnimeList(search: String) {
        // The query is normalized and matched against the stored normalAlterName. A blank query
        // shows the whole list.
        val normalizeSearch = getNormalize(search)
        val searchAnimeList = ArrayList<Anime>()
        if (normalizeSearch.isBlank()) {
            searchAnimeList.addAll(animeList)
        } else {
            for (anime in animeList) {
                if (anime.normalAlterName.contains(normalizeSearch)) {
                    searchAnimeList.add(anime)
                }
            }
        }
        // Every list path ends here, so the loader is hidden and updateStarted is cleared even
        // when the list is empty after failed reloads.
        mView.showLoader(false)
        updateStarted = false
        mView.showList(searchAnimeList)
    }

    // SCREEN_AUTHOR reloads the author list, any other value reloads the tag list
    @SuppressLint("CheckResult")
    fun getAllAnimeMap(search: String, screenId: Int) {
        mView.showLoader(true)
        // Loads replacements, then all anime, then all seasons; each flatMap starts the next load
        // only after the previous one emits.
        connect(App.databaseAccess.getReplacementsObservable()
                .flatMap { App.databaseAccess.getAllAnimeObservable() }
                .flatMap { App.databaseAccess.getAllSeasonsObservable() }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (screenId == Constants.SCREEN_AUTHOR) {
                        getAllAuthorAnimeList(search)
                    } else {
                        getAllTagAnimeList(search)
                    }
                }, {
                    if (screenId == Constants.SCREEN_AUTHOR) {
                        getAllAuthorAnimeList(search)
                    } else {
                        getAllTagAnimeList(search)
                    }
                }))
    }

    fun setAnimeStatus(animeId: Int, status: Int) {
        val animeTags = App.allAnime[animeId]
        val anime = animeTags?.anime
        // The change is applied in memory right away and is not undone if saving fails or times
        // out after 2 seconds.
        anime?.status = status

        connect(App.userProfileRepo.setAnimeStatus(animeId, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError { }
                .subscribe({
                    // The season is updated only after the anime status has been saved.
                    changeSeasonStatus(animeId, status)
                }, { }))
    }

    private fun changeSeasonStatus(animeId: Int, status: Int) {
        val seasonId = App.databaseAccess.getSeasonIdByAnime(animeId)
        val season = App.allSeasons[seasonId]

        // Only a season still at STATUS_NOT_SELECTED takes the anime's status; a season that
        // already has a status keeps it. A null season fails this check.
        if (season?.userStatus == Constants.STATUS_NOT_SELECTED) {
            season.userStatus = status
            connect(App.userProfileRepo.setSeasonStatus(seasonId, status)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2, TimeUnit.SECONDS)
                    .subscribe({ }, { }))
        }
    }

    fun setAnimeFavorite(animeId: Int, favorite: Boolean) {
        val animeTags = App.allAnime[animeId]
        val anime = animeTags?.anime
        anime?.favorite = favorite

        connect(App.userProfileRepo.setAnimeFavorite(animeId, favorite)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError { }
                .subscribe({ }, { }))
    }

    fun goToMenu() {
        // Clears the shared year and age caches before leaving for the menu.
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }


    fun makeSort(sortType: Int, search: String){
        sortList(sortType)
        getAnimeList(search)
    }

    private fun sortList(sortType: Int) {
        this.sortType = sortType
        // Odd codes below 9 keep the comparator's order, and even codes below 8 reverse it, except
        // that 2/3 and 4/5 swap this pattern. Code 8 sorts by id in reverse. Any other code leaves
        // the order as it is but is still stored in sortType.
        when(sortType){
            0 -> sortRaiting(animeList, true)
            1 -> sortRaiting(animeList, false)
            2 -> sortNameRus(animeList, false)
            3 -> sortNameRus(animeList, true)
            4 -> sortNameJap(animeList, false)
            5 -> sortNameJap(animeList, true)
            6 -> sortYear(animeList, true)
            7 -> sortYear(animeList, false)
            8 -> sortId(animeList)
        }
    }
    /**
     * Sorts in place and then reverses. The returned list is the same list that was passed in, and
     * sortList ignores the return value.
     */
    private fun sortId(list: List<Anime>): List<Anime> {
        Collections.sort(list, Anime.AnimeIdSorting())
        Collections.reverse(list)
        return list
    }


    private fun sortRaiting(list: List<Anime>, isReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeRaitingSorting())
        if (isReverse) {
            Collections.reverse(list)
        }
        return list
    }

    private fun sortNameRus(list: List<Anime>, isReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeRusSorting())
        if (isReverse) {
            Collections.reverse(list)
        }
        return list
    }

    private fun sortNameJap(list: List<Anime>, isReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeJapSorting())
        if (isReverse) {
            Collections.reverse(list)
        }
        return list
    }

    private fun sortYear(list: List<Anime>, isReverse: Boolean): List<Anime> {
        Collections.sort(list, Anime.AnimeYearSorting())
        if (isReverse) {
            Collections.reverse(list)
        }
        return list
    }

}
