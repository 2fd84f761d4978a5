/*
 * Comparator that re-declares compare, so sort strategies implement this single interface.
 */
package lili.anime.kokkuri.presentation.utils

import java.util.Comparator

interface Sorting<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int
}
