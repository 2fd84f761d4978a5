/*
 * Callbacks TypesPresenter uses to move the activity elsewhere.
 */
package lili.anime.kokkuri.presentation.screen.types

interface TypesView {

    fun showRandomAnime(animeId: Int)
    fun goToMenu()
    fun showNothing()

}
