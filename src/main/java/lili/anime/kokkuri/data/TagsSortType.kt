/*
 * Lists the three orders a tag list can be sorted by.
 */
package lili.anime.kokkuri.data

enum class TagsSortType {
    COUNT,
    PERCENT,
    NAME
}
