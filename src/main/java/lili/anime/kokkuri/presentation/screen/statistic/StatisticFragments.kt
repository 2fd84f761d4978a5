/*
 * Pages of the statistics screen, each carrying its tab title.
 */
package lili.anime.kokkuri.presentation.screen.statistic

enum class StatisticFragments(val title: String) {
    TAGS("Теги"),
    OTHER("Другое")
}
