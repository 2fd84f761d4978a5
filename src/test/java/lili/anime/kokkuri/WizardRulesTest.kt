/*
 * Checks the wizard's filter and sort rules without opening screens. Anime's range methods run on
 * hand-built anime. ChoosePresenter and FoundPresenter read anime put into the shared App.ageAnime
 * map and report through anonymous views that only record what they show. Each presenter gets its
 * view through setView before any other call, because the recorded values are all the assertions
 * read.
 */
package lili.anime.kokkuri

import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.data.AnimeTags
import lili.anime.kokkuri.data.Series
import lili.anime.kokkuri.data.api.model.TagResponse
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.choose.ChoosePresenter
import lili.anime.kokkuri.presentation.screen.choose.ChooseView
import lili.anime.kokkuri.presentation.screen.found.FoundPresenter
import lili.anime.kokkuri.presentation.screen.found.FoundView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the wizard's screens (WizardTest): range and status filters, question narrowing, tag matching and sort orders. */
@RunWith(RobolectricTestRunner::class)
class WizardRulesTest {
    /**
     * Defaults sit inside the first test's settings (2005, rating 7.0, 12 episodes, age 12), so
     * each case changes one field and that field alone decides the result.
     */
    private fun anime(id: Int, year: Int = 2005, rait: Double = 7.0, size: Int = 12, age: Int = 12, jap: String = "j$id", rus: String = "р$id") =
        Anime(id, jap, rus, year, "", age, size, rait, false, 0, 0, 1, "0", "0")

    /**
     * Maps each id to an AnimeTags holding the anime and its tag ids, the shape App.ageAnime
     * takes.
     */
    private fun tagged(vararg anime: Pair<Anime, List<Int>>) = HashMap(anime.associate { (a, tags) -> a.id to AnimeTags(a.id).apply { this.anime = a; tags.forEach { addTag(it) } } })

    @Test
    fun anAnimeIsInRangeWithBothBoundsIncludedItsEpisodeClassAnAgeAndABaseOrStatusOrFavourite() {
        val settings = AnimeSettings(2000, 2010, 6.0, 8.0, series = Series(isOne = false, isSome = true, isMany = false), ages = arrayListOf(0, 12))
        // Anime 1 and 2 sit on the year and rating bounds, so both ends count. 99 and 0 episodes
        // fall in the chosen length class, while 1 and 100 do not. Anime 5 to 8 each step just
        // past a bound, and 11 is 16+, outside ages 0 and 12.
        assertEquals(listOf(true, true, true, true, false, false, false, false, false, false, false),
            listOf(anime(1, year = 2000, rait = 6.0), anime(2, year = 2010, rait = 8.0), anime(3, size = 99), anime(4, size = 0), anime(5, year = 1999), anime(6, year = 2011),
                anime(7, rait = 5.9), anime(8, rait = 8.1), anime(9, size = 1), anime(10, size = 100), anime(11, age = 16)).map { it.inYRSARange(settings) })
        // With the other two length classes chosen, 1 and 100 episodes pass and the middle value
        // 50 fails.
        assertEquals(listOf(true, true, false), listOf(1, 100, 50).map { anime(1, size = it).inYRSARange(settings.copy(series = Series(isOne = true, isSome = false, isMany = true))) })
        val a = anime(1).apply { status = 3 }
        assertEquals(listOf(true, false, false, true), listOf(arrayListOf(1, 2), arrayListOf(2), arrayListOf()).map { a.inBasesRange(it) } + a.inStatusesRange(arrayListOf(0, 3)))
        // Status code 6 matches favourites: still at status 3, the anime passes [6] only once
        // favorite is true.
        assertEquals(listOf(false, true), listOf(false, true).map { a.apply { favorite = it }.inStatusesRange(arrayListOf(6)) })
    }

    @Test
    fun questionsAskTheCommonestTagThatSplitsTheAnimeAndAnswersNarrowThemOrAreUndone() {
        App.databaseAccess.saveTagsList(ArrayList((1..3).map { TagResponse().apply { id = it; question = "Хотите $it?"; timestamp = "t" } }))
        // tag 1 is on all three, so it tells nothing and is skipped; 2 and 3 tie, the lower id is asked
        App.ageAnime = tagged(anime(1) to listOf(1, 2), anime(2) to listOf(1, 2, 3), anime(3) to listOf(1, 3))
        // Every view call is appended in order, questions and "years" as strings and results as id
        // lists.
        val seen = ArrayList<Any>()
        val presenter = ChoosePresenter().apply {
            setView(object : ChooseView {
                override fun goToMenu() {}
                override fun showResult(animeIdList: ArrayList<Int>) { seen.add(animeIdList) }
                override fun backToYears() { seen.add("years") }
                override fun showQuestion(question: String) { seen.add(question) }
            })
        }
        // Back with no answer to undo leads to the years screen.
        presenter.back()
        presenter.start()
        presenter.yesClick() // 1 and 2 have tag 2; then no tag is on two anime
        presenter.back()
        presenter.noClick() // only 3 lacks tag 2
        presenter.back()
        presenter.unknownClick() // all stay; tag 3 is then the only tag left
        assertEquals(listOf("years", "Хочешь 2?", listOf(1, 2), "Хочешь 2?", listOf(3), "Хочешь 2?", listOf(1, 2, 3)), seen)
    }

    @Test
    fun foundKeepsAnimeWithoutExcludedTagsSplitsAllFromSomeAndSortsEitherWay() {
        val a = anime(1, 2001, 7.0, jap = "b", rus = "в"); val b = anime(2, 2003, 8.0, jap = "a", rus = "б")
        val c = anime(3, 2002, 9.0, jap = "c", rus = "а"); val d = anime(4, 2004, 6.0, jap = "d", rus = "г")
        // Wanted tags are 1 and 2, and 9 is excluded. a and b carry both wanted tags, c and d
        // carry one each, anime 5 drops out for tag 9 and anime 6 has neither.
        App.ageAnime = tagged(a to listOf(1, 2), b to listOf(1, 2, 5), c to listOf(2), d to listOf(1), anime(5) to listOf(1, 2, 9), anime(6) to listOf(3))
        var shown = listOf<List<Int>>()
        val presenter = FoundPresenter().apply {
            setView(object : FoundView {
                override fun goToMenu() {}
                override fun showLoader(isShow: Boolean) {}
                override fun showList(allList: ArrayList<Anime>, partList: ArrayList<Anime>) { shown = listOf(allList.map { it.id }, partList.map { it.id }) }
            })
        }
        presenter.getList(AnimeSettings(addedTags = arrayListOf(1, 2), deletedTags = arrayListOf(9)))
        // Codes 0 to 10 re-sort the same loaded lists. For 9 and 10, a and b match both wanted
        // tags, so rating puts b (8.0) first; c and d match one each, and c's 9.0 beats d's 6.0.
        val orders = (0..10).map { presenter.makeSort(it); presenter.showList(); shown }
        assertEquals(listOf(
            listOf(listOf(2, 1), listOf(3, 4)), listOf(listOf(1, 2), listOf(4, 3)), // rating down, up
            listOf(listOf(2, 1), listOf(3, 4)), listOf(listOf(1, 2), listOf(4, 3)), // Russian name А-Я, Я-А
            listOf(listOf(2, 1), listOf(3, 4)), listOf(listOf(1, 2), listOf(4, 3)), // Japanese name A-Z, Z-A
            listOf(listOf(2, 1), listOf(4, 3)), listOf(listOf(1, 2), listOf(3, 4)), // newest, oldest
            listOf(listOf(2, 1), listOf(4, 3)), // last added (id down)
            listOf(listOf(2, 1), listOf(3, 4)), listOf(listOf(2, 1), listOf(3, 4))), // matched tags, then rating: also the default
            orders)
    }
}
