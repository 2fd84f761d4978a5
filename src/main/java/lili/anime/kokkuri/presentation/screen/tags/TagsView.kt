/*
 * Contract the presenter uses to return to the menu and render tags.
 */
package lili.anime.kokkuri.presentation.screen.tags

import lili.anime.kokkuri.data.Tag

interface TagsView {
    fun goToMenu()
    fun showResult(
        tagList: ArrayList<Tag>,
        addedTags: ArrayList<Int>,
        deletedTags: ArrayList<Int>
    )
}
