/*
 * Four rating bands, declared from lowest to highest, so ordinals follow that order.
 */
package lili.anime.kokkuri.data

enum class RAITING {
    LOW04, MIDDLE46, MIDDLEHIGH68, HIGH
}
