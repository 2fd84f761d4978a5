/*
 * Six main-screen event constants, from WantWatch through to None.
 */
package lili.anime.kokkuri.presentation.screen.main

enum class MainEvents {
    WantWatch,
    WantLike,
    OnSearch,
    WantRecommend,
    WantHide,
    None
}
