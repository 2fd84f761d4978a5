/*
 * Narrows a working list of anime, each with its remaining tag ids, by asking about one tag at a
 * time until no tag can split the list, then reports the remaining anime ids. Every answer first
 * pushes a snapshot onto allAnimeTags, so back can restore the previous list and pick its question
 * again; with no snapshots left, back leaves to the year screen. setView must come before start,
 * since start immediately asks the view for output.
 */
package lili.anime.kokkuri.presentation.screen.choose

import java.util.Arrays

import lili.anime.kokkuri.data.AnimeTags
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter

class ChoosePresenter : BasePresenter<ChooseView>() {


    /**
     * Tag currently being asked about; 0 means no question is left.
     */
    private var choosedTag:Int = 0

    private var animeTags: ArrayList<AnimeTags> = arrayListOf()

    private var allAnimeTags: ArrayList<List<AnimeTags>> = arrayListOf()

    fun start() {
        animeTags = arrayListOf()
        allAnimeTags = arrayListOf()

        // Seeds the working list from clone() of each App.ageAnime value rather than from the
        // shared entries.
        App.ageAnime.values.forEach {
            animeTags.add(it.clone())
        }

        chooseNextTag()
    }

    fun back() {
        if (allAnimeTags.size == 0)
            mView.backToYears()
        else {
            val list = arrayListOf<AnimeTags>()

            list.addAll(allAnimeTags[allAnimeTags.size - 1])
            animeTags = list
            allAnimeTags.removeAt(allAnimeTags.size - 1)
            chooseNextTag()
        }
    }

    fun yesClick() {
        cloneAnimeTagsList()
        // Yes keeps only the anime that have the tag and strips it from them so it is not asked
        // again; i-- makes up for the removal shifting the next item into index i.
        var i = 0
        while (i < animeTags.size) {
            if (animeTags[i].tags.contains(choosedTag))
                animeTags[i].removeTag(choosedTag)
            else {
                animeTags.remove(animeTags[i])
                i--
            }
            i++
        }

        chooseNextTag()
    }

    fun noClick() {
        cloneAnimeTagsList()
        var i = 0
        while (i < animeTags.size) {
            // No drops every anime that has the tag and leaves the rest unchanged.
            if (animeTags[i].tags.contains(choosedTag)) {
                animeTags.remove(animeTags[i])
                i--
            }
            i++
        }

        chooseNextTag()
    }

    fun unknownClick() {
        cloneAnimeTagsList()
        animeTags.forEach {
            // Unknown keeps every anime and only strips the tag, so the question is not repeated.
            if (it.tags.contains(choosedTag))
                it.removeTag(choosedTag)
        }
        chooseNextTag()
    }

    private fun showResult() {
        val list = arrayListOf<Int>()
        animeTags.forEach {
            list.add(it.animeId)
        }
        mView.showResult(list)
    }

    private fun chooseNextTag() {
        choosedTag = findMaxCountTag()
         if(choosedTag == 0)
            showResult()
        else
            showQuestion()
    }

    private fun showQuestion() {
        mView.showQuestion(App.databaseAccess.getTagQuestion(choosedTag).replace("Хотите", "Хочешь", false))

    }

    // Picks the most frequent tag; a tag shared by every anime can't split them, so it is dropped and the search repeats
    private fun findMaxCountTag(): Int {
        val tagList = IntArray(App.databaseAccess.getMaxTag())
        var countTags: Int

        // Example: A{1,2}, B{2,3}, C{3} give counts 1,2,2. Strict < keeps the lowest id on a tie,
        // so tag 2 wins, and C lacks it, so 2 is asked. After yes, A{1} and B{3} give a max count
        // of 1, so the result is 0.
        while (true) {
            var choosedTag = 0
            var maxValue = 0
            countTags = 0
            Arrays.fill(tagList, 0)

            for (at in animeTags) {
                for (tag in at.tags) {
                    // Ids outside 1..getMaxTag() are ignored.
                    if (tag - 1 in 0 until tagList.size)
                        tagList[tag - 1]++
                }
            }
            for (i in tagList.indices) {
                if (maxValue < tagList[i]) {
                    maxValue = tagList[i]
                    choosedTag = i + 1
                }

                if (tagList[i] > 0)
                    countTags++
            }

            if (maxValue < 2)
                return 0

            if (countTags < 2)
                return 0

            if (!isAllAnimeHasTag(choosedTag))
                return choosedTag

            animeTags.forEach { a -> a.removeTag(choosedTag) }
        }
    }

    private fun isAllAnimeHasTag(id: Int): Boolean {
        for (at in animeTags) {
            if (!at.tags.contains(id)) {
                return false
            }
        }
        return true
    }

    private fun cloneAnimeTagsList() {
        val list = arrayListOf<AnimeTags>()
        animeTags.forEach {
            list.add(it.clone())
        }
        allAnimeTags.add(list)
    }

    fun goToMenu() {
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }


}
