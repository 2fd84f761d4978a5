/*
 * Lists notification tabs, each constant holding its display title.
 */
package lili.anime.kokkuri.presentation.screen.notifications

enum class NotificationsFragment(val title: String) {
    NEW("Новые"),
    OLD("Все уведомления")
}
