/*
 * Screen contract the presenter drives: toggle the loader, show results, return to the menu.
 */
package lili.anime.kokkuri.presentation.screen.like

import lili.anime.kokkuri.data.Anime

interface LikeView {
    fun showLoader(isShow: Boolean)
    fun showResultList(list: ArrayList<Anime>)
    fun goToMenu()
}
