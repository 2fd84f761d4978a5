/*
 * Screen contract the result presenter drives: listing results, opening an author or tag,
 * returning to menu, and messages.
 */
package lili.anime.kokkuri.presentation.screen.result

import lili.anime.kokkuri.data.Anime

interface ResultView {

    fun showResult(animeList: ArrayList<Anime>)
    fun goToMenu()
    fun showAuthor(authorId:Int)
    fun showTag(tagId:Int)
    fun showMessage(messageId:Int)
    fun showMessage(titleId:Int, messageId:Int, buttonTextId:Int)
}
