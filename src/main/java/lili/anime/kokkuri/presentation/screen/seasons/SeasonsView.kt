/*
 * Callbacks SeasonsPresenter uses to rebuild tabs, toggle the loader and open the menu.
 */
package lili.anime.kokkuri.presentation.screen.seasons

interface SeasonsView {

	fun updateTabs()

	fun showLoader(isShow: Boolean)

	fun goToMenu()

}
