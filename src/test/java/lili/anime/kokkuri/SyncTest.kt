/*
 * Robolectric tests of the start-up catalogue sync, the main screen's update card and its
 * new-version dialog, run against AppRun's backend. A test starts the app through AppRun, changes
 * backend rows with change or put, then starts again with newBackend = false so the same backend
 * serves the second start. It compares the recorded calls in order. lists names the nine catalogue
 * requests, and settle waits 1.5 s so that replies still in flight arrive before a test checks
 * that something did not happen.
 */
package lili.anime.kokkuri

import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.auth.FirebaseAuth
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Start-up catalogue sync (SplashPresenter), the main screen's update card and new-version dialog (MainPresenter). */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * The nine list requests in the order the first start sends them, right after the token and
     * check calls.
     */
    private val lists = listOf("v2/taglist", "v1/animelist", "v1/authors", "v1/studious", "v2/anime-extra", "v1/seasons",
        "v1/replaces", "v1/anime-seasons", "v1/franchise").map { "POST /$it" }
    private val b get() = AppRun.backend

    @Before
    fun setUp() = FirebaseAuth.getInstance().signOut()

    @Test
    fun firstStartSyncsEveryListAndASecondStartOnlyAsks() {
        val main = AppRun.start()
        // take(11) covers get-token, check and the nine lists.
        assertEquals(listOf("POST /v1/get-token", "POST /v5/check") + lists, b.calls().take(11))
        val prefs = main.getSharedPreferences("animesettings", 0)
        assertEquals(App.token, prefs.getString("token", ""))
        // Each list's timestamp is stored under timestamp_<name>; the enter-count key shares the
        // prefix and is left out.
        assertEquals(mapOf("tag" to "2022-03-01 12:00:00", "anime" to "2023-05-10 10:00:02", "authors" to "2022-03-01 12:00:01",
            "studious" to "2022-03-01 12:00:02", "anime_extra" to "2023-05-11 10:00:02", "seasons" to "2023-05-12 10:00:03",
            "replaces" to "2021-03-01 10:00:02", "anime_seasons" to "2023-05-13 10:00:02", "anime_franchise" to "2022-03-06 10:00:01"),
            prefs.all.filterKeys { it.startsWith("timestamp_") && it != "timestamp_app_enter_count" }.mapKeys { it.key.removePrefix("timestamp_") })
        assertEquals(listOf(12, 18, 2), listOf(App.allAnime.values.count { it.anime != null }, App.allSeasons.size, App.replacements.size))
        assertEquals("Звёздный патруль 2", App.databaseAccess.getSeason(18)!!.name)

        val before = b.calls().size
        AppRun.start(newBackend = false)
        val again = b.calls().drop(before)
        // The second start still asks the check endpoint but fetches no list and no new token.
        assertTrue("POST /v5/check" in again)
        // every list, the studios too, is asked for from its stored timestamp: nothing is fetched again
        assertEquals(emptyList<String>(), again.filter { it in lists || it == "POST /v1/get-token" })
    }

    @Test
    fun updateCardShowsOnlyForChangedDataAndItsTapDownloadsThem() {
        val main = AppRun.start()
        val card = main.findViewById<View>(R.id.cvUpdate)
        // Two check calls, one from Splash and one from MainPresenter; the card state is read only
        // after both.
        AppRun.waitUntil { b.calls().count { it == "POST /v5/check" } == 2 } // Splash's and MainPresenter's
        settle()
        assertEquals(View.GONE, card.visibility)

        // a change on the backend: the card shows, and its tap downloads the lists named
        val update = { list: String, id: Int, fields: String ->
            b.change(list, id, fields)
            resume(main)
            AppRun.waitUntil { card.visibility == View.VISIBLE }
            val before = b.calls().size
            main.findViewById<View>(R.id.llUpdate).performClick()
            AppRun.waitUntil { card.visibility == View.GONE }
            b.calls().drop(before).filter { it in lists }
        }
        // A name change in animelist brings only animelist, and the new name reaches both the
        // cache and the database.
        assertEquals(listOf("POST /v1/animelist"), update("animelist", 3, """{"name":"Звёздный патруль: Начало"}"""))
        assertEquals("Звёздный патруль: Начало", App.allAnime[3]!!.anime!!.name)
        assertEquals("Звёздный патруль: Начало", App.databaseAccess.getAnime(3)!!.name)
        // a change to the studios alone shows the card too
        assertEquals(listOf("POST /v1/studious"), update("studious", 1, """{"name":"Studio Kumo Works"}"""))
    }

    @Test
    fun newVersionDialogOnlyForAHigherVersionAndNotNowStopsIt() {
        AppRun.start()
        AppRun.waitUntil { "GET /v1/appversion" in b.calls() }
        settle()
        // No dialog while the backend's version is not higher.
        assertNull(ShadowDialog.getLatestDialog())

        // Version 22 is set on the backend, so the next start shows the dialog.
        b.setAppVersion(22)
        AppRun.start(newBackend = false)
        AppRun.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Вышло обновление приложения", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The second button closes the dialog and clears App.showUpdateDialog.
        dialog.findViewById<View>(R.id.btnDialogSecond).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(App.showUpdateDialog)
    }

    @Test
    fun aRejectedTokenStartsWithTheLocalCatalogueAndNoCard() {
        AppRun.start()
        val main = AppRun.start() // a new backend that does not know the stored token: 401
        AppRun.waitUntil { b.calls().count { it == "POST /v5/check" } == 2 }
        settle()
        // sorted() makes the order irrelevant: only the version call and two checks appear, with
        // no list call and no get-token, so the catalogue stays the local one.
        assertEquals(listOf("GET /v1/appversion", "POST /v5/check", "POST /v5/check"), b.calls().sorted())
        assertEquals(12, App.allAnime.values.count { it.anime != null })
        assertEquals(View.GONE, main.findViewById<View>(R.id.cvUpdate).visibility)
    }

    @Test
    fun aFailedBatchIsRolledBackAndAskedForAgain() {
        AppRun.start()
        // Row 13 copies row 12 with the tags value "1 x"; that batch does not store anime 13 and
        // leaves the anime timestamp at its earlier value, so the next start asks for animelist
        // again.
        b.put("animelist", b.row("animelist", 12).apply { addProperty("_id", 13); addProperty("tags", "1 x") }.toString())
        val main = AppRun.start(newBackend = false)
        assertFalse(App.databaseAccess.hasAnimeId(13))
        assertEquals("2023-05-10 10:00:02", main.getSharedPreferences("animesettings", 0).getString("timestamp_anime", ""))
        val before = b.calls().size
        AppRun.start(newBackend = false)
        assertTrue("POST /v1/animelist" in b.calls().drop(before))
    }

    @Test
    fun newSeasonLinksReplaceTheOldOnesAndNotifyFollowersOnly() {
        AppRun.start()
        App.userProfileRepo.setAnimeStatus(4, 2).blockingFirst() // watching
        App.userProfileRepo.setAnimeFavorite(5, true).blockingFirst()
        for ((anime, season) in listOf(4 to 19, 5 to 20, 12 to 21)) {
            // Each new season copies season 7's row with a new id, main anime and status 3, and is
            // appended to that anime's season_id list after a semicolon.
            b.put("seasons", b.row("seasons", 7).apply { addProperty("_id", season); addProperty("anime_main_id", anime); addProperty("status", 3) }.toString())
            b.change("anime-seasons", anime, """{"season_id":"${b.row("anime-seasons", anime)!!["season_id"].asString};$season"}""")
        }
        AppRun.start(newBackend = false)
        // Anime 4 ends up linked to seasons 7 and 19.
        assertEquals(setOf(7, 19), App.databaseAccess.getAllSeasonsIdList(4).keys)
        // Only 19 and 20 get notifications: anime 4 is watched and 5 is a favourite, while 12 is
        // neither.
        assertEquals(listOf(19 to "Анонсирован новый сезон!", 20 to "Анонсирован новый сезон!"),
            App.databaseAccess.getAllNotifications().map { it.seasonId to it.getEvents() })
    }

    /**
     * Pauses and resumes main through the instrumentation, so its resume-time check runs again.
     */
    private fun resume(main: MainActivity) = InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) }

    /** Lets replies in flight reach the app before checking that something did not happen. */
    private fun settle() = System.currentTimeMillis().let { t -> AppRun.waitUntil { System.currentTimeMillis() > t + 1500 } }
}
