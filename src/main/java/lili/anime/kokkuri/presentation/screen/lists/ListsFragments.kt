/*
 * Pages of the lists screen, each carrying its tab label.
 */
package lili.anime.kokkuri.presentation.screen.lists

enum class ListsFragments(val title: String) {

    ANIME("Аниме"),
    SEASONS("Сезоны")
}
