/*
 * Pairs an id and text with a mutable checked flag; StatusSorting orders statuses by ascending id
 * through compareId.
 */
package lili.anime.kokkuri.data

import lili.anime.kokkuri.presentation.utils.Sorting

class Status(var id: Int, var text: String, var isChecked: Boolean) {

    class StatusSorting: Sorting<Status>{
        override fun compare(o1: Status, o2: Status): Int {
            return o1.compareId(o2)
        }
    }

    fun compareId (status: Status): Int {
        return id.compareTo(status.id)
    }
}
