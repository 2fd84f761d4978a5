/*
 * Names year ranges, in two groups separated by a blank line.
 */
package lili.anime.kokkuri.data

enum class YEAR {
    BEFORE80,
    BETWEEN8090,
    BETWEEN9000,
    BETWEEN0010,
    BETWEEN1020,
    BETWEEN2030,
    AFTER30,

    BEFORE00,
    BETWEEN1015,
    AFTER15
}
