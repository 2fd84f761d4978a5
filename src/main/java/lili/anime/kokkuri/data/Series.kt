/*
 * Carries three serializable boolean flags that all default to true.
 */
package lili.anime.kokkuri.data

import java.io.Serializable

class Series (var isOne: Boolean = true, var isSome: Boolean = true, var isMany: Boolean = true): Serializable {
}
