/*
 * Tabs of the seasons pager, each holding the title shown on its tab.
 */
package lili.anime.kokkuri.presentation.screen.seasons

enum class SeasonsFragments constructor(val title:String){
    CHRONO("Хронология"),
    FRANCHISE("Франшиза"),
    ALL("Все сезоны"),
    ONGOING("Онгоинги"),
    ANONS("Анонсы")
}
