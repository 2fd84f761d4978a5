/*
 * Screen callbacks for showing a result list, a loader and a sort icon, and for going to the menu.
 */
package lili.anime.kokkuri.presentation.screen.recomendation

import lili.anime.kokkuri.data.Anime

interface RecomendationView {

    fun showResultList(list: ArrayList<Anime>)

    fun goToMenu()

    fun showLoader(isShow: Boolean)

    fun updateSortIcon(type: Int)


}
