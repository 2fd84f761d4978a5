/*
 * Screen contract for seasons; SeasonsListsPresenter calls only showList.
 */
package lili.anime.kokkuri.presentation.screen.lists.seasonlist

import lili.anime.kokkuri.data.Season

interface SeasonsListsView {
    fun showLoader(isShow: Boolean)
    fun showList(list: ArrayList<Season>)
    fun showError()
}
