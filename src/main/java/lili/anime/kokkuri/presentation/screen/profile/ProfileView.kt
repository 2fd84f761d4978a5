/*
 * Callback contract the profile presenter drives: refresh sign-in state, show string-resource
 * messages or titled dialogs, and toggle the loading indicator.
 */
package lili.anime.kokkuri.presentation.screen.profile

import com.google.firebase.auth.FirebaseUser

import lili.anime.kokkuri.presentation.screen.profile.model.UserModel

interface ProfileView {
    fun updateUI(user: FirebaseUser? = null, userModel: UserModel? = null)
    fun showMessage(messageId: Int)
    fun showMessage(titleId: Int, messageId: Int, buttonTextId: Int)
    fun showLoader(show: Boolean)
}
