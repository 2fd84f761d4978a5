/*
 * Three series-count categories, declared from one through some to many.
 */
package lili.anime.kokkuri.data

enum class SERIESINFO {
    ONE, SOME, MANY
}
