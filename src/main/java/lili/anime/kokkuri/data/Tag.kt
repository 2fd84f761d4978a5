/*
 * Holds a tag's id, counts, check and delete flags, and display names, plus normalized keys that
 * the name-taking constructors derive. normalName comes from name via getNormalizeWithoutE, and
 * normalAlterName joins the normalized alternative name with the normalized name. The nested
 * Sorting classes delegate to the compare methods, which compare the other tag against this one,
 * so sorting with them puts larger values first.
 */
package lili.anime.kokkuri.data

import lili.anime.kokkuri.presentation.utils.Sorting
import lili.anime.kokkuri.presentation.utils.getNormalize
import lili.anime.kokkuri.presentation.utils.getNormalizeWithoutE

class Tag {
    var id: Int = 0
    var isDeleted: Boolean = false
    var tagCount: Int = 0
    var userCount: Int = 0
    var isChecked: Boolean = false

    var percentFromAll: Int = 0
    var name: String = ""
    var info:String = ""
    var alterName:String = ""
    var normalName: String = ""
    var normalAlterName: String = ""

    /**
     * Id-only constructor leaves the names and normalized keys at their empty defaults.
     */
    constructor(id: Int) {
        this.id = id
    }

    constructor(id: Int, name: String) {
        this.id = id
        this.name = name
        this.normalName = getNormalizeWithoutE(name)
        // alterName is not set by this constructor, so its default value is normalized here.
        this.normalAlterName = getNormalize(alterName) + getNormalize(name)
    }

    constructor(id: Int, name: String, alter_name: String) {
        this.id = id
        this.name = name
        this.alterName = alter_name
        this.normalName = getNormalizeWithoutE(name)
        this.normalAlterName = getNormalize(alter_name) + getNormalize(name)
    }

    constructor(id: Int, name: String, alter_name: String, info: String) {
        this.id = id
        this.name = name
        this.alterName = alter_name
        this.info = info
        this.normalName = getNormalizeWithoutE(name)
        this.normalAlterName = getNormalize(alterName) + getNormalize(name)
    }

    fun compareTag(tag: Tag): Int {
        // The argument is compared against the receiver, so the order is reversed: a tag with
        // normalName "b" sorts before one with "a".
        return tag.normalName.compareTo(normalName)
    }

    fun compareCount(tag:Tag): Int {
        return tag.userCount.compareTo(userCount)
    }

    fun comparePercent(tag:Tag): Int {
        return tag.percentFromAll.compareTo(percentFromAll)
    }

    class NameSorting : Sorting<Tag> {
        override fun compare(o1: Tag, o2: Tag): Int {
            return o1.compareTag(o2)
        }
    }

    class TagsCountSorting : Sorting<Tag> {
        override fun compare(o1: Tag, o2: Tag): Int {
            return o1.compareCount(o2)
        }
    }

    /**
     * Gives the same ordering as NameSorting.
     */
    class TagsNameSorting : Sorting<Tag> {
        override fun compare(o1: Tag, o2: Tag): Int {
            return o1.compareTag(o2)
        }
    }

    class TagsPercentSorting : Sorting<Tag> {
        override fun compare(o1: Tag, o2: Tag): Int {
            return o1.comparePercent(o2)
        }
    }
}
