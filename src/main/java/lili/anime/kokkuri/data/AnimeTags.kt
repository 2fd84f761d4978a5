/*
 * Tracks the tag ids attached to one anime, along with its age, status, favorite flag and a
 * numeric count used to sort these records.
 */
package lili.anime.kokkuri.data

import lili.anime.kokkuri.presentation.utils.Sorting

class AnimeTags(var animeId: Int) {
    var age = 0
    var anime: Anime? = null
    var favorite = false
    val tags: ArrayList<Int> = ArrayList()
    var counts: ArrayList<Int> = ArrayList()
    var status = 0
    var count = 0.0


    fun addTag(tag: Int) {
        tags.add(tag)
    }

    /**
     * Removes only the first matching id, and stopping right after removeAt keeps the loop from
     * stepping on after the list has changed.
     */
    fun removeTag(tag: Int) {
        for ((index, id) in tags.withIndex()) {
            if (id == tag) {
                tags.removeAt(index)
                break
            }
        }
    }

    /**
     * Returns a number of matches, not a yes/no flag: with tags [1,2] and tagsList [2,3,2] the
     * result is 2, since repeated ids in tagsList count again.
     */
    fun hasAnyTag(tagsList: ArrayList<Int>): Int {
        var res = 0
        for (tagId in tagsList) {
            if (tags.contains(tagId)) res++
        }
        return res
    }

    /**
     * The copy carries animeId and tags only, so age, anime, favorite, counts, status and count
     * return to their defaults.
     */
    fun clone(): AnimeTags {
        val anime = AnimeTags(animeId)
        for (tagId in tags) {
            anime.addTag(tagId)
        }
        return anime
    }

    /**
     * Sorts in ascending order of count, so 2.0 comes before 3.5.
     */
    fun compareCount(anime: AnimeTags): Int {
        return count.compareTo(anime.count)
    }

    class AnimeTagsCountSorting : Sorting<AnimeTags> {
        override fun compare(o1: AnimeTags, o2: AnimeTags): Int {
            return o1.compareCount(o2)
        }
    }
}
