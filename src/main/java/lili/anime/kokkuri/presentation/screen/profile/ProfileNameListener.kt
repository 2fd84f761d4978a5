/*
 * Callback through which the presenter hands over the loaded profile name.
 */
package lili.anime.kokkuri.presentation.screen.profile

interface ProfileNameListener {
    fun updateName(nameProfile: String)
}
