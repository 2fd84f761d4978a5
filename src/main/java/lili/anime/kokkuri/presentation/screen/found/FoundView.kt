/*
 * Operations FoundPresenter calls on its screen: navigation, loader toggling and list display.
 */
package lili.anime.kokkuri.presentation.screen.found

import lili.anime.kokkuri.data.Anime

interface FoundView {

    fun goToMenu()

    fun showLoader(isShow: Boolean)

    fun showList(allList: ArrayList<Anime>, partList: ArrayList<Anime>)
}
