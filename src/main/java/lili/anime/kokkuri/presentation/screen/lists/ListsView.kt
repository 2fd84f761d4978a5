/*
 * Callbacks the lists presenter uses to toggle the loader and build tabs.
 */
package lili.anime.kokkuri.presentation.screen.lists

interface ListsView {
    fun updateTabs()
    fun showLoader(isShow: Boolean)
}
