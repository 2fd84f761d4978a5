/*
 * Callbacks for leaving to the menu and toggling the loader.
 */
package lili.anime.kokkuri.presentation.screen.statistic

interface StatisticView {
    fun goToMenu()
    fun showLoader(isShow: Boolean)
}
