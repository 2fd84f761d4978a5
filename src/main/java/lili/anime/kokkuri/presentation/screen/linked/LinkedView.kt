/*
 * Lets the presenter ask its screen to return to the main menu.
 */
package lili.anime.kokkuri.presentation.screen.linked

interface LinkedView {
    fun goToMenu()
}
