/*
 * Holds the statistics screen's data. User profile data is loaded from App.databaseAccess, and the
 * tag list is re-read and sorted on demand. The getters read userData, which stays a default
 * UserAnimeData until updateUserData runs. Sorting keeps a current type and direction. Choosing
 * the same type again flips the direction.
 */
package lili.anime.kokkuri.presentation.screen.statistic

import java.util.Collections
import lili.anime.kokkuri.data.Author
import lili.anime.kokkuri.data.Tag
import lili.anime.kokkuri.data.TagsSortType
import lili.anime.kokkuri.data.UserAnimeData
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter

class StatisticPresenter : BasePresenter<StatisticView>() {

    /**
     * getNewStatisticList replaces this with a new list, so an earlier reference does not see the
     * reload.
     */
    var statisticList: ArrayList<Tag> = ArrayList()

    //sort params
    private var sortType: TagsSortType = TagsSortType.PERCENT

    private var userData = UserAnimeData()

    fun updateUserData() {
        userData = App.databaseAccess.userInfo
    }

    fun getSeasonsTime(): String = userData.time
    fun getUserRaiting(): String = userData.userRaitingArr
    fun getUserYears(): String = userData.userYearArr
    fun getUserAge(): String = userData.userAge
    fun getUserSeries(): String = userData.userSeriesArr
    fun getAuthorsList(): ArrayList<Author> = userData.userAuthors

    private var isReverse = false

    /**
     * Reverses in place the same list that getAuthorsList returns, so a holder of it sees the new
     * order.
     */
    fun reverseAuthors() {
        userData.userAuthors.reverse()
    }

    //|-----------
    //|----------- STATISTIC LOGIC
    //|-----------

    fun getNewStatisticList() {
        // The list is loaded first so that the sort applies to the fresh data.
        setTagsCount()
        sortTags()
    }

    private fun setTagsCount() {
        statisticList = App.databaseAccess.getAllUserTags()
    }

    fun sortTags() {
        when (sortType) {
            TagsSortType.COUNT -> sortCount(statisticList)
            TagsSortType.NAME -> sortName(statisticList)
            else -> sortPercent(statisticList)
        }
    }

    //|-----------
    //|----------- ON UI CLICKS
    //|-----------

    fun goToMenu() = mView.goToMenu()

    //|-----------
    //|----------- SORT LOGIC
    //|-----------

    private fun sortPercent(list: MutableList<Tag>): MutableList<Tag> {
        Collections.sort(list, Tag.TagsPercentSorting())
        // Reversing after the sort turns the comparator's order around.
        if (isReverse) Collections.reverse(list)
        return list
    }

    private fun sortCount(list: MutableList<Tag>): MutableList<Tag> {
        Collections.sort(list, Tag.TagsCountSorting())
        if (isReverse) Collections.reverse(list)
        return list
    }

    private fun sortName(list: MutableList<Tag>): MutableList<Tag> {
        Collections.sort(list, Tag.TagsNameSorting())
        if (isReverse) Collections.reverse(list)
        return list
    }

    fun setSortType(type: TagsSortType) {
        // Example starting from PERCENT, not reversed: setSortType(PERCENT) gives reversed, a
        // second PERCENT gives normal, and then NAME gives normal.
        isReverse = sortType == type && !isReverse
        sortType = type
        sortTags()
    }
}
