/*
 * Counts how often an author appears and orders authors with the most frequent first, breaking
 * ties by name.
 */
package lili.anime.kokkuri.data

import lili.anime.kokkuri.presentation.utils.Sorting

data class Author(val id: Int) {
    var name: String = ""
    var count: Int = 1
    fun addCount() {
        count++
    }
    /**
     * The comparison is reversed, so an author with count 5 comes before one with count 2; equal
     * counts fall back to alphabetical name order.
     */
    fun compareCount(author: Author): Int {
        return if (author.count == count) name.compareTo(author.name)
        else author.count.compareTo(count)
    }

    class AuthorCountSorting : Sorting<Author> {
        override fun compare(o1: Author, o2: Author): Int {
            return o1.compareCount(o2)
        }
    }


}
