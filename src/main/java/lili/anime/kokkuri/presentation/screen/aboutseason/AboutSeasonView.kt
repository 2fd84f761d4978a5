/*
 * Callbacks through which AboutSeasonPresenter shows a season, a studio, messages and status
 * changes, and leaves for the menu.
 */
package lili.anime.kokkuri.presentation.screen.aboutseason

import lili.anime.kokkuri.data.Season

interface AboutSeasonView {
    fun showSeason(season: Season)
    fun showStudio(studioId: String)
    fun showMessage(titleId: Int, messageId: Int, buttonTextId: Int)
    fun showMessage(messageId: Int)
    fun changeStatus(status: Int)
    fun goToMenu()
}
