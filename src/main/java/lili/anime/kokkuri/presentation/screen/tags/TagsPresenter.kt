package lili.anime.kokkuri.presentation.screen.tags

import java.util.Collections

import lili.anime.kokkuri.data.Tag
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter

class TagsPresenter : BasePresenter<TagsView>() {
    private var tags: ArrayList<Tag> = ArrayList()
    val addedTags = ArrayList<Int>()
    val deletedTags = ArrayList<Int>()


    // Sorts by name, then reverses the order in place
    private fun sorted(list: List<Tag>): List<Tag> {
        Collections.sort(list, Tag.NameSorting())
        Collections.reverse(list)
        return list
    }

    fun setTagChecked(tagId: Int, isAdded: Boolean) {
        if (isAdded) {
            // tagId must be in tags; findInTag returns -1 otherwise and indexing would throw.
            tags[findInTag(tags, tagId)].isChecked = true
            val i = findTag(addedTags, tagId)
            // Added only when absent, so addedTags never holds duplicates.
            if (i < 0) addedTags.add(tagId)
        } else {
            tags[findInTag(tags, tagId)].isChecked = false
            val i = findTag(addedTags, tagId)
            if (i >= 0) addedTags.removeAt(i)
        }
    }

    fun setTagDeleted(tagId: Int, isDeleted: Boolean) {
        if (isDeleted) {
            tags[findInTag(tags, tagId)].isDeleted = true
            val i = findTag(deletedTags, tagId)
            if (i < 0) deletedTags.add(tagId)
        } else {
            tags[findInTag(tags, tagId)].isDeleted = false
            val i = findTag(deletedTags, tagId)
            if (i >= 0) deletedTags.removeAt(i)
        }
    }

    fun goToMenu() {
        // Clears the shared App maps before leaving this screen.
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }


    fun getTags() {
        val list = ArrayList<Int>()
        // Collects each tag id once across all anime in App.ageAnime.
        for (anime in App.ageAnime.values) {
            for (i in anime.tags)
                if (!(list.contains(i))) list.add(i)
        }
        tags = App.databaseAccess.getAllTagsNames(list)
        // sorted works in place, so its return value is not needed.
        sorted(tags)
    }

    private fun findTag(tags: ArrayList<Int>, tagId: Int): Int {
        for ((j, integer) in tags.withIndex()) {
            if (integer == tagId) return j
        }
        return -1
    }

    private fun findInTag(tags: ArrayList<Tag>, tagId: Int): Int {
        for ((j, tag) in tags.withIndex()) {
            if (tag.id == tagId) return j
        }
        return -1
    }

    fun showTags() {
        mView.showResult(tags, addedTags, deletedTags)
    }

    fun chooseAll(isChecked: Boolean) {
        for (item in tags) {
            // Deleted tags keep their state. Going through setTagChecked keeps addedTags in sync
            // with the flags.
            if (!item.isDeleted) {
                item.isChecked = isChecked
                setTagChecked(item.id, isChecked)
            }
        }
        mView.showResult(tags, addedTags, deletedTags)
    }
}
