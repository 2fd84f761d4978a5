/*
 * Callbacks the main screen implements and hands to its presenter through setView: update button
 * and result, anime lookup outcome, notification badge counts, rating, app-update and message
 * dialogs.
 */
package lili.anime.kokkuri.presentation.screen.main

import lili.anime.kokkuri.data.api.model.AppVersionsResponse

interface MainView {
    fun showUpdateBtn()
    fun goToAnimeFromVk(id: Int, hasAnime: Boolean)
    fun showNotifications(countNew: Int, countAll: Int)
    fun showRaitAppDialog()
    fun showMessage(messageId: Int)
    fun showMessage(titleId: Int, messageId: Int, buttonTextId: Int)
    fun showUpdateAppDialog(appVersionsResponse: AppVersionsResponse)
    fun finishUpdate(result: Boolean)
}
