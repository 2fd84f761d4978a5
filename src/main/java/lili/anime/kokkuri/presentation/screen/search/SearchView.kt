/*
 * Callbacks that SearchPresenter uses to update the search screen.
 */
package lili.anime.kokkuri.presentation.screen.search

import lili.anime.kokkuri.data.Anime

interface SearchView {
    fun showList(list: ArrayList<Anime>)
    fun showLoader(isShow: Boolean)
    fun updateSortIcon()
}
