/*
 * Carries a user's name, email and password to authUser.
 */
package lili.anime.kokkuri.presentation.screen.profile.model

data class UserModel(
    val userName: String,
    val userEmail: String,
    val userPassword: String
)
