/*
 * Pages the profile pager can show, each with its tab title.
 */
package lili.anime.kokkuri.presentation.screen.profile

enum class ProfileFragments(val title: String) {
    PROFILE(title = "Профиль"),
    AUTH(title = "Логин"),
    REGISTER(title = "Регистрация")
}
