/*
 * A checkable pair of id and text that BaseSorting orders alphabetically by text.
 */
package lili.anime.kokkuri.data

import lili.anime.kokkuri.presentation.utils.Sorting

class Base(var id: Int, var text: String) {
    var isChecked = true
    /**
     * Uses String.compareTo, so case matters: "Zed" sorts before "apple".
     */
    fun compareText(base: Base): Int {
        return text.compareTo(base.text)
    }

    class BaseSorting : Sorting<Base> {
        override fun compare(o1: Base, o2: Base): Int {
            return o1.compareText(o2)
        }
    }
}
