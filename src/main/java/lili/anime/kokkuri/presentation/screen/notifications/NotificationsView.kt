/*
 * Lets the presenter refresh the notification tabs and toggle the loader.
 */
package lili.anime.kokkuri.presentation.screen.notifications

interface NotificationsView {
    fun updateTabs()
    fun showLoader(isShow: Boolean)
}
