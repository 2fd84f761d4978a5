/*
 * Immutable code and message pair, with the equality and copy that a data class provides.
 */
package lili.anime.kokkuri.data.api.model

data class SimpleResponse(val code: Int, val message: String)
