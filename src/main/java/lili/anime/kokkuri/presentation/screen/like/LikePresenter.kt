/*
 * Builds a list of up to 20 anime recommended from one chosen anime, hands it to a LikeView, and
 * sends status and favorite changes to the user profile repository. showAnime fixes the source
 * tag. The list is then either built once by getNewLikeList or reused from the cache.
 * getNewLikeList scores every other anime in App.allAnime against the user preference counts
 * loaded from the database. The 20 entries that come first after the score sort are kept and
 * reordered by the current sortType, which makeSort can change later. Status and favorite changes
 * are written to the shared anime objects at once and then sent off the main thread, with results
 * observed back on it; a successful status change may also set the season's status.
 */
package lili.anime.kokkuri.presentation.screen.like

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.TimeUnit
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.AnimeTags
import lili.anime.kokkuri.data.RAITING
import lili.anime.kokkuri.data.SERIESINFO
import lili.anime.kokkuri.data.UserAnimeData
import lili.anime.kokkuri.data.YEAR
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Constants

class LikePresenter() : BasePresenter<LikeView>() {
    /**
     * Id of the source anime, taken from animeTag when the list is built; it is 0 when there is no
     * tag, and that stops the build.
     */
    private var animeId: Int = 0
    private var animeTag: AnimeTags? = null
    /**
     * Cached result: an empty list means it has not been built yet, so showResultList starts a
     * fresh build instead of showing it.
     */
    private var likeList = arrayListOf<Anime>()
    private var animeInfo = UserAnimeData()
    private var sortType = Constants.SORT_TAG_COUNT //0 - raiting, 1 - raiting from last, 2 - russian name, 3 - russian name from last, 4 - jap name, 5 - jap name from last,
                             // 6 - year, 7 - year from last, 8 - sorted id, 9 - count

    fun makeSort(sortType: Int) {
        // The new type is kept so a later build also uses it, and the current list is reordered
        // right away.
        this.sortType = sortType
        sortList()
    }

    fun showResult() {
        mView.showResultList(likeList)
        mView.showLoader(false)
    }

    fun showAnime(animeId: Int) {
        // The tag is looked up only while none is set; once it is set, ids passed in later calls
        // are ignored and the same source anime is used.
        if (animeTag == null) {
            animeTag = App.allAnime[animeId]
        }
        showResultList()
    }

    private fun showResultList() {
        // The loader is hidden again only by showResult, which runs for a cached list or at the
        // end of a build.
        mView.showLoader(true)
        if (likeList.isEmpty()) {
            getNewLikeList()
        } else {
            showResult()
        }
    }

    fun goToMenu() {
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }

    private fun getNewLikeList() {
        animeId = if (animeTag != null) {
            animeTag!!.animeId
        } else {
            0
        }
        // Only a positive id leads to scoring; otherwise nothing is built and the view is not
        // updated.
        if (animeId > 0) {
            animeInfo = App.databaseAccess.getUserInfoForLikes(animeId)
            // Score every other anime by how well it matches the user's preferences
            for (animeTags in App.allAnime.values) {
                if (animeTags.animeId == animeId) continue
                val animeLast = animeTags.anime ?: continue
                // count is stored on the shared Anime objects held in App.allAnime, so it is reset
                // here before this build adds new points.
                animeLast.count = 0.0
                // Each anime falls into one rating band, one year band and one series band, and
                // the user's count for each band is added, with 0 for a missing key; for example
                // raiting 7.5, year 1995 and 12 series add the MIDDLEHIGH68, BETWEEN9000 and SOME
                // counts.
                if (animeLast.raiting < 4) {
                    animeLast.count += (animeInfo.userRaitings[RAITING.LOW04] ?: 0).toDouble()
                } else if (animeLast.raiting < 6) {
                    animeLast.count += (animeInfo.userRaitings[RAITING.MIDDLE46] ?: 0).toDouble()
                } else if (animeLast.raiting < 8) {
                    animeLast.count += (animeInfo.userRaitings[RAITING.MIDDLEHIGH68] ?: 0).toDouble()
                } else {
                    animeLast.count += (animeInfo.userRaitings[RAITING.HIGH] ?: 0).toDouble()
                }
                if (animeLast.year < 1980) {
                    animeLast.count += (animeInfo.userYears[YEAR.BEFORE80] ?: 0).toDouble()
                } else if (animeLast.year < 1990) {
                    animeLast.count += (animeInfo.userYears[YEAR.BETWEEN8090] ?: 0).toDouble()
                } else if (animeLast.year < 2000) {
                    animeLast.count += (animeInfo.userYears[YEAR.BETWEEN9000] ?: 0).toDouble()
                } else if (animeLast.year < 2010) {
                    animeLast.count += (animeInfo.userYears[YEAR.BETWEEN0010] ?: 0).toDouble()
                } else if (animeLast.year < 2015) {
                    animeLast.count += (animeInfo.userYears[YEAR.BETWEEN1015] ?: 0).toDouble()
                } else {
                    animeLast.count += (animeInfo.userYears[YEAR.AFTER15] ?: 0).toDouble()
                }
                animeLast.count += (animeInfo.userAges[animeLast.age] ?: 0).toDouble()
                if (animeLast.seriesCount == 1) {
                    animeLast.count += (animeInfo.userSeries[SERIESINFO.ONE] ?: 0).toDouble()
                } else if (animeLast.seriesCount < 100) {
                    animeLast.count += (animeInfo.userSeries[SERIESINFO.SOME] ?: 0).toDouble()
                } else {
                    animeLast.count += (animeInfo.userSeries[SERIESINFO.MANY] ?: 0).toDouble()
                }
                // Authors and producers are both looked up in userAuthorsMap. Id 0 is skipped, and
                // each match adds ten times its count, so a count of 3 adds 30.
                for (idAuthor in animeLast.authorsId) {
                    if (idAuthor != 0) {
                        animeLast.count += ((animeInfo.userAuthorsMap[idAuthor]?.count ?: 0) * 10).toDouble()
                    }
                }
                for (idProducer in animeLast.producersId) {
                    if (idProducer != 0) {
                        animeLast.count += ((animeInfo.userAuthorsMap[idProducer]?.count ?: 0) * 10).toDouble()
                    }
                }
                // Each tag adds its percentFromAll share from the user's tag stats, or nothing if
                // the user has no entry for that tag.
                for (idTag in animeTags.tags) {
                    animeLast.count += animeInfo.userTags[idTag]?.percentFromAll ?: 0
                }
                likeList.add(animeLast)
            }

            // The list is sorted by count and then reversed, so the loop below keeps the first 20
            // in that order; with fewer than 20 candidates, all of them are kept.
            sortCount(likeList)
            // Keep only the 20 best matches
            val finalsortedLikeList = arrayListOf<Anime>()
            for (anime in likeList) {
                if (finalsortedLikeList.size >= 20) break
                finalsortedLikeList.add(anime)
            }
            likeList = finalsortedLikeList
            // The kept entries are reordered by the chosen sortType before being shown.
            sortList()
            showResult()
        }
    }

    fun setAnimeStatus(animeId: Int, status: Int) {
        // The local anime object is changed before the request, and the handlers used here do not
        // undo it if the request fails or passes the 2 second timeout.
        App.allAnime[animeId]?.anime?.status = status
        val setAnimeStatusListener = App.userProfileRepo.setAnimeStatus(animeId, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError(LikePresenterSetAnimeStatusErrorLog)
                .subscribe({
                    // The season is only touched after the anime status request succeeded.
                    changeSeasonStatus(animeId, status)
                }, LikePresenterSetAnimeStatusFailure)
        connect(setAnimeStatusListener)
    }

    private fun changeSeasonStatus(animeId: Int, status: Int) {
        val seasonId = App.databaseAccess.getSeasonIdByAnime(animeId)
        val season = App.allSeasons[seasonId]
        // A season that already has a status keeps it; only a season still at STATUS_NOT_SELECTED
        // takes this anime's status.
        if (season != null  && season.userStatus == Constants.STATUS_NOT_SELECTED) {
            season.userStatus = status
            val setSeasonStatusListener = App.userProfileRepo.setSeasonStatus(seasonId, status)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2, TimeUnit.SECONDS)
                    .subscribe(LikePresenterChangeSeasonStatusSuccess, LikePresenterChangeSeasonStatusFailure)
            connect(setSeasonStatusListener)
        }
    }

    fun setAnimeFavorite(animeId: Int, favorite: Boolean) {
        // Same flow as setAnimeStatus: the local change comes first, then the request with a 2
        // second timeout and no follow-up work on success.
        App.allAnime[animeId]?.anime?.favorite = favorite
        val setAnimeFavoriteListener = App.userProfileRepo.setAnimeFavorite(animeId, favorite)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError(LikePresenterSetAnimeFavoriteErrorLog)
                .subscribe(LikePresenterSetAnimeFavoriteSuccess, LikePresenterSetAnimeFavoriteFailure)
        connect(setAnimeFavoriteListener)
    }

    /**
     * Sorts in place and returns the same list; the reverse turns the comparator's order around.
     */
    private fun sortCount(list: MutableList<Anime>): MutableList<Anime> {
        Collections.sort(list, Anime.AnimeCountSorting());
        Collections.reverse(list);
        return list;
    }

    private fun sortRaiting(list: MutableList<Anime>, withReverse: Boolean): MutableList<Anime> {
        Collections.sort(list, Anime.AnimeRaitingSorting());
        if (withReverse) Collections.reverse(list);
        return list
    }

    private fun sortedNameRus(list: MutableList<Anime>, withReverse: Boolean): MutableList<Anime> {
        Collections.sort(list, Anime.AnimeRusSorting());
        if (withReverse) Collections.reverse(list);
        return list
    }

    private fun sortNameJap(list: MutableList<Anime>, withReverse: Boolean): MutableList<Anime> {
        Collections.sort(list, Anime.AnimeJapSorting());
        if (withReverse) Collections.reverse(list);
        return list
    }

    private fun sortYear(list: MutableList<Anime>, withReverse: Boolean): MutableList<Anime> {
        Collections.sort(list, Anime.AnimeYearSorting());
        if (withReverse) Collections.reverse(list);
        return list
    }

    /**
     * Always reversed, unlike the other sorts, which take a flag.
     */
    private fun sortedId(list: MutableList<Anime>): MutableList<Anime> {
        Collections.sort(list, Anime.AnimeIdSorting());
        Collections.reverse(list);
        return list
    }

    private fun sortList() {
        // Values follow the sort codes listed in the field comment; 8 sorts by id, and 9 or any
        // unknown value falls back to sorting by count.
        when (sortType) {
            0 -> {
                sortRaiting(likeList, true)
                sortRaiting(likeList, true)
            }
            1 -> {
                sortRaiting(likeList, false)
                sortRaiting(likeList, false)
            }
            2 -> {
                sortedNameRus(likeList, false)
                sortedNameRus(likeList, false)
            }
            3 -> {
                sortedNameRus(likeList, true)
                sortedNameRus(likeList, true)
            }
            4 -> {
                sortNameJap(likeList, false)
                sortNameJap(likeList, false)
            }
            5 -> {
                sortNameJap(likeList, true)
                sortNameJap(likeList, true)
            }
            6 -> {
                sortYear(likeList, true)
                sortYear(likeList, true)
            }
            7 -> {
                sortYear(likeList, false)
                sortYear(likeList, false)
            }
            8 -> {
                sortedId(likeList)
                sortedId(likeList)
            }
            else -> {
                sortCount(likeList)
                sortCount(likeList)
            }
        }
    }
}
