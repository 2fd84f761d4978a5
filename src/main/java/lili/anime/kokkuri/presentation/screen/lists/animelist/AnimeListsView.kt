/*
 * Lets the anime lists presenter show a list, an error or a loader.
 */
package lili.anime.kokkuri.presentation.screen.lists.animelist

import lili.anime.kokkuri.data.Anime

interface AnimeListsView {
    fun showList(list: ArrayList<Anime>)
    fun showError()
    fun showLoader(isShow: Boolean)
}
