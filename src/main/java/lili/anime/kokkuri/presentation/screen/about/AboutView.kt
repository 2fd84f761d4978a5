/*
 * Screen callbacks the about presenter drives: anime details, messages, status, tag or author
 * pages, and the menu.
 */
package lili.anime.kokkuri.presentation.screen.about

import lili.anime.kokkuri.data.Anime

interface AboutView {
    fun showResult(anime: Anime)
    fun showMessage(text: Int)
    fun changeStatus(status: Int)
    fun showTag(id: Int)
    fun showAuthor(id: Int)
    fun showMessage(title: Int, text: Int, button: Int)
    fun goToMenu()
}
