/*
 * Checks of the rules behind the browse screens, run against the app started through AppRun. They
 * cover the similarity scores of LikePresenter, the normalisation of names for search, how the
 * user profile repository keeps local rows and when it sends them, and the sort codes shared by
 * SortDialog and SearchPresenter. Presenters get small inline views that only store the list they
 * are handed in shown, and BrowseTest.track signs out and counts background tasks around each
 * test.
 */
package lili.anime.kokkuri

import android.view.View
import android.widget.CheckBox
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.dialog.SortDialog
import lili.anime.kokkuri.presentation.screen.like.LikePresenter
import lili.anime.kokkuri.presentation.screen.like.LikeView
import lili.anime.kokkuri.presentation.screen.search.SearchPresenter
import lili.anime.kokkuri.presentation.screen.search.SearchView
import lili.anime.kokkuri.presentation.utils.getNormalize
import lili.anime.kokkuri.presentation.utils.getNormalizeWithoutE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the browse screens rest on: similarity scores, name normalisation, user rows, sort orders. */
@RunWith(RobolectricTestRunner::class)
class BrowseRulesTest {
    @Before
    fun setUp() = BrowseTest.track()

    @After
    fun tearDown() = BrowseTest.untrack()

    /**
     * Holds the last list a presenter handed to its view; each test reads it straight after the
     * presenter call.
     */
    private var shown = ArrayList<Anime>()

    @Test
    fun likeScoresRatingYearAgeLengthAuthorsAndTagsOfTheOtherAnime() {
        AppRun.start()
        LikePresenter().apply {
            setView(object : LikeView {
                override fun showLoader(isShow: Boolean) {}
                override fun showResultList(list: ArrayList<Anime>) { shown = list }
                override fun goToMenu() {}
            })
            showAnime(3)
        }
        // anime 3: rating 8.4, 2020, 12+, 28 episodes, author 6, producers 6 and 7, tags 3 6 10
        val score = shown.associate { it.id to it.count }
        // Twelve catalogue anime minus anime 3 itself leave 11 scored entries.
        assertEquals(11, score.size)
        assertFalse(3 in score)
        // 10: rating 6-8 5, year 10, age 10, length 10, author 6 (twice in 3) 20, tags 6 and 10 1+1
        assertEquals(57.0, score[10])
        // 12: rating 6-8 5, year 10, age 10, unknown length 5, producer 7 10, tag 3 1
        assertEquals(41.0, score[12])
        // 7: rating 8+ 10, year 10, age 18+ 0, length 10, nothing shared
        assertEquals(30.0, score[7])
        // The result is expected to arrive already ordered by score, highest first.
        assertEquals(shown.map { it.count }.sortedDescending(), shown.map { it.count })
    }

    @Test
    fun namesAreNormalisedForSearch() {
        // Normalising lower-cases the name, drops spaces, hyphens and punctuation, and turns ё and
        // э into е; the WithoutE variant keeps э.
        assertEquals("звездныйпатруль2", getNormalize("  Звёздный ПАТРУЛЬ-2!"))
        assertEquals("поет", getNormalize("Поэт"))
        assertEquals("поэт", getNormalizeWithoutE("Поэт"))
        val anime = Anime(1, "Shi to Hari", "Поэт и Ёж", 2020, "The Poet", 12, 12, 7.0, false, 0, 0, 1, "0", "0")
        // normalAlterName joins the normalised English, Japanese and Russian names in that order:
        // "thepoet" + "shitohari" + "поетиеж".
        assertEquals("thepoetshitohariпоетиеж", anime.normalAlterName)
    }

    @Test
    fun statusFavouriteAndScoreRowsAreKeptWhileAnyIsSetAndSentWhenSignedIn() {
        AppRun.start()
        val db = App.databaseAccess
        val repo = App.userProfileRepo
        repo.setAnimeFavorite(4, true).blockingFirst()
        repo.setAnimeStatus(4, 2).blockingFirst()
        repo.setAnimeScore(4, 6).blockingFirst()
        repo.setAnimeFavorite(4, false).blockingFirst()
        // Clearing the favourite flag keeps the row, because status 2 and score 6 are still set.
        db.getAnime(4)!!.apply { assertEquals(listOf(false, 2, 6), listOf(favorite, status, score)) }
        assertTrue(App.allAnime[4]!!.anime!!.userPositionId > 0)
        repo.setAnimeStatus(4, 0).blockingFirst()
        repo.setAnimeScore(4, 0).blockingFirst()
        // Only once status and score are also 0 does the user position id go back to 0.
        assertEquals(0, App.allAnime[4]!!.anime!!.userPositionId)
        // a season keeps its episodes across status changes; "watched" sets both
        repo.setSeasonLastNum(7, 5).blockingFirst()
        repo.setSeasonStatus(7, 1).blockingFirst()
        db.getSeason(7)!!.apply { assertEquals(listOf(1, 5), listOf(userStatus, userSeries)) }
        repo.setSeasonWatched(7, 3, 12).blockingFirst()
        db.getSeason(7)!!.apply { assertEquals(listOf(3, 12), listOf(userStatus, userSeries)) }
        // Signed out, none of these changes reaches the backend.
        assertTrue(AppRun.backend.calls().none { it.startsWith("PUT") })
        com.google.firebase.auth.FirebaseAuth.getInstance().createUserWithEmailAndPassword("rules@mail.example", "secret1")
        // The results of these calls are ignored; the test checks only which requests the backend
        // received and that the local status was written.
        runCatching { repo.setAnimeStatus(5, 1).blockingFirst() }
        runCatching { repo.setSeasonStatus(8, 1).blockingFirst() }
        assertEquals(listOf("PUT /v1/put-anime", "PUT /v1/put-season"), AppRun.backend.calls().filter { it.startsWith("PUT") })
        assertEquals(1, db.getAnime(5)!!.status)
    }

    @Test
    fun sortDialogOffersElevenOrdersThatTheListsApply() {
        val main = AppRun.start()
        for (id in 0..10) {
            var picked = -1
            val dialog = SortDialog(main, id, true, true, true)
            dialog.setOnSortCheckedListener(object : SortDialog.OnSortCheckedListener { override fun onCheck(sortType: Int) { picked = sortType } })
            dialog.show()
            // A box's index in this list is the sort code it stands for.
            val boxes = listOf(R.id.cbRaitingDown, R.id.cbRaitingUp, R.id.cbRusUp, R.id.cbRusDown, R.id.cbJapUp, R.id.cbJapDown, R.id.cbYearDown, R.id.cbYearUp, R.id.cbIdLast, R.id.cbTagsCount, R.id.cbIdFirst)
            assertEquals(listOf(id), boxes.indices.filter { dialog.findViewById<CheckBox>(boxes[it]).isChecked })
            // Clicking the next box, which wraps from 10 back to 0, must report that box's code
            // and close the dialog.
            dialog.findViewById<View>(boxes[(id + 1) % 11]).performClick()
            assertEquals((id + 1) % 11, picked)
            assertFalse(dialog.isShowing)
        }
        val plain = SortDialog(main, 0, false, false, false).apply { show() }
        // With all three flags false, the extra sort section and the rows for codes 8, 9 and 10
        // are hidden.
        assertTrue(listOf(R.id.addSort, R.id.llIdLast, R.id.llIdFirst, R.id.llTagsCount).all { plain.findViewById<View>(it).visibility == View.GONE })
        // the orders of the search list (year ties go by rating; 9 and 10 are not offered there)
        val search = SearchPresenter()
        search.setView(object : SearchView {
            override fun showList(list: ArrayList<Anime>) { shown = list }
            override fun showLoader(isShow: Boolean) {}
            override fun updateSortIcon() {}
        })
        // Loads all 12 anime with an empty query before any order is applied.
        search.getAnimeList(true, "", 0)
        val orders = mapOf(
            0 to listOf(11, 3, 1, 7, 5, 8, 2, 4, 10, 6, 9, 12), 1 to listOf(12, 9, 6, 10, 4, 2, 8, 5, 7, 1, 3, 11),
            2 to listOf(2, 8, 1, 11, 4, 12, 3, 9, 6, 7, 10, 5), 3 to listOf(5, 10, 7, 6, 9, 3, 12, 4, 11, 1, 8, 2),
            4 to listOf(2, 3, 5, 9, 1, 11, 4, 6, 8, 10, 12, 7), 5 to listOf(7, 12, 10, 8, 6, 4, 11, 1, 9, 5, 3, 2),
            6 to listOf(12, 7, 11, 4, 6, 9, 1, 2, 10, 3, 8, 5), 7 to listOf(5, 8, 3, 10, 2, 1, 9, 6, 4, 11, 7, 12),
            8 to (12 downTo 1).toList())
        for ((code, ids) in orders) {
            // Each code re-sorts the same loaded list; code 8 lists the ids from highest to
            // lowest.
            search.makeSort(code, true, "")
            assertEquals("order $code", ids, shown.map { it.id })
        }
    }
}
