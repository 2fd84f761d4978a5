package lili.anime.kokkuri.presentation.screen.author

import lili.anime.kokkuri.data.Anime

/**
 * Callbacks the presenter uses to show lists, the loader and the tag dialog, and to navigate.
 */
interface AuthorView {
    fun showList(list: List<Anime>)

    fun showLoader(isShow: Boolean)

    fun goToMenu()

    fun showTagInfoDialog(title: String , message: String)
}
