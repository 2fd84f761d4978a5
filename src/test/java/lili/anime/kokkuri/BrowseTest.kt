/*
 * End-to-end Robolectric tests that reach each detail and browse screen by tapping from the main
 * menu, then check the shown texts, row order, started intents and database rows. The companion
 * installs Track as the RxJava io scheduler, so settled can wait until no background task is
 * running before it reads the database. Helpers lay lists out tall enough that every row has a
 * view, read each row's visible texts, and chain the taps to a detail screen through openAbout and
 * openSeason.
 */
package lili.anime.kokkuri

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.about.AboutActivity
import lili.anime.kokkuri.presentation.screen.search.SearchActivity
import lili.anime.kokkuri.presentation.screen.author.AuthorActivity
import lili.anime.kokkuri.presentation.screen.like.LikeActivity
import lili.anime.kokkuri.presentation.screen.lists.ListsActivity
import lili.anime.kokkuri.presentation.screen.lists.animelist.AnimeListsFragment
import lili.anime.kokkuri.presentation.screen.lists.seasonlist.SeasonsListsFragment
import lili.anime.kokkuri.presentation.screen.aboutseason.AboutSeasonActivity
import lili.anime.kokkuri.presentation.screen.linked.LinkedActivity
import lili.anime.kokkuri.presentation.screen.studio.StudioActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Detail and browse screens, each reached by tapping through the app from the main menu. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @Before
    fun setUp() = track()

    @After
    fun tearDown() = untrack()

    companion object {
        // The number of zero-delay io tasks that have been scheduled and have not yet finished.
        val busy = java.util.concurrent.atomic.AtomicInteger()

        /** Signed out; counts the app's background tasks at work (its database allows one user at a time). */
        fun track() {
            com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
            // With a stretch of 1, delayed io tasks keep their delay; only immediate tasks are
            // counted.
            io.reactivex.plugins.RxJavaPlugins.setIoSchedulerHandler { s -> Track(s, 1) }
        }

        fun untrack() {
            // Passing null restores RxJava's default io scheduler for the next test.
            io.reactivex.plugins.RxJavaPlugins.setIoSchedulerHandler(null)
        }

        /** Waits until the background work is done and [cond] holds (reading the database then is safe). */
        fun settled(cond: () -> Boolean) = AppRun.waitUntil { busy.get() == 0 && cond() }
    }

    /**
     * Wraps another scheduler. Delayed tasks are passed on with their delay multiplied by stretch
     * and are not counted. Each immediate task raises busy when it is scheduled and lowers it in a
     * finally block, so a task that throws still brings the count back down.
     */
    class Track(val s: io.reactivex.Scheduler, val stretch: Long) : io.reactivex.Scheduler() {
        override fun createWorker(): Worker {
            val w = s.createWorker()
            return object : Worker() {
                override fun schedule(run: Runnable, delay: Long, unit: java.util.concurrent.TimeUnit): io.reactivex.disposables.Disposable {
                    if (delay > 0) return w.schedule(run, delay * stretch, unit)
                    busy.incrementAndGet()
                    return w.schedule({ try { run.run() } finally { busy.decrementAndGet() } }, 0, unit)
                }
                override fun dispose() = w.dispose()
                override fun isDisposed() = w.isDisposed
            }
        }
    }

    /**
     * Each overload looks the id up in its own receiver's view tree, and the id must be present
     * there.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * The latest dialog Robolectric has seen, which is the one the previous tap opened.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun Activity.texts() = AppRun.texts(window.decorView)

    /** The rows of a list once laid out. */
    private fun rows(rv: RecyclerView): List<View> =
        AppRun.laidOut(rv).let { (0 until it.adapter!!.itemCount).map { i -> it.findViewHolderForAdapterPosition(i)!!.itemView } }

    /** Visible texts of each row, joined. */
    private fun rowTexts(rv: RecyclerView) = rows(rv).map { AppRun.texts(it).joinToString("|") }

    /** The first text (the Japanese name) of each row. */
    private fun names(rv: RecyclerView) = rowTexts(rv).map { it.substringBefore("|") }

    /** The ids of the seasons listed, in id order. */
    private fun seasonIds(rv: RecyclerView) = names(rv).map { n -> App.allSeasons.values.first { it.nameJapan == n }.id }.sorted()

    /** Main menu -> search -> the anime found by [query] -> its details. */
    private fun openAbout(query: String, newBackend: Boolean = true): AboutActivity {
        // With newBackend false the current backend is kept, along with any changes made to it.
        AppRun.start(newBackend = newBackend).tap(R.id.searchAnime)
        val search = AppRun.next(SearchActivity::class.java)
        val rv = search.findViewById<RecyclerView>(R.id.recyclerView)
        search.findViewById<EditText>(R.id.mSearch).setText(query)
        // The query must narrow the list to exactly one anime before its row is tapped.
        AppRun.waitUntil { rv.adapter!!.itemCount == 1 }
        rows(rv)[0].tap(R.id.clLayout)
        return AppRun.next(AboutActivity::class.java)
    }

    @Test
    fun aboutShowsAnimeAndSavesStatusScoreFavouriteReportAndShare() {
        val about = openAbout("Hoshikuzu")
        assertTrue(about.texts().containsAll(listOf("Hoshikuzu Patrol", "Звёздный патруль", "Меха,  Приключения,  Фантастика")))
        // Season kinds are compared as a set, so their order in the text is not checked.
        assertEquals(setOf("2 TVs", "1 OVA"), about.findViewById<TextView>(R.id.tvAnimeSeasons).text.split(", ").toSet())
        // screenshots page in the zoom dialog, back closes it
        val shots = about.findViewById<RecyclerView>(R.id.rvScrenshots)
        // The third screenshot is tapped; the dialog, found by the tag its Builder uses, must page
        // over all 4 screenshots.
        rows(shots)[2].tap(R.id.image)
        AppRun.waitUntil { about.supportFragmentManager.findFragmentByTag("ZoomImageDialog")?.view != null }
        val zoom = about.supportFragmentManager.findFragmentByTag("ZoomImageDialog") as DialogFragment
        assertEquals(4, zoom.requireView().findViewById<RecyclerView>(R.id.rvPhotos).adapter!!.itemCount)
        about.onBackPressed()
        assertTrue(!about.isFinishing)
        // status 2 (watching) goes to user_anime and to the anime's main season
        about.tap(R.id.llStatus)
        dialog().tap(R.id.llWatch)
        // settled reads the row only when no io task is running, and it retries until the row
        // matches.
        settled { App.databaseAccess.getAnime(3)!!.status == 2 }
        assertEquals("Смотрю", about.findViewById<TextView>(R.id.tvStatus).text)
        settled { App.databaseAccess.getSeason(App.databaseAccess.getSeasonIdByAnime(3))!!.userStatus == 2 }
        // score 3.5 stars = 7, favourite
        about.tap(R.id.llScore)
        dialog().findViewById<RatingBar>(R.id.ratingBarScore).rating = 3.5f
        dialog().tap(R.id.btnDialog)
        settled { App.databaseAccess.getAnime(3)!!.score == 7 }
        about.tap(R.id.cbFavorite)
        // Favourite is checked together with score and status, so a write that reset the other
        // fields would show up here.
        settled { App.databaseAccess.getAnime(3)!!.let { it.score == 7 && it.favorite && it.status == 2 } }
        assertEquals(3.5f, about.findViewById<RatingBar>(R.id.rbScoreBar).rating)
        // report
        about.tap(R.id.ibSendReply)
        dialog().findViewById<EditText>(R.id.message).setText("Опечатка")
        dialog().findViewById<EditText>(R.id.email).setText("user@mail.example")
        dialog().tap(R.id.send)
        AppRun.waitUntil { dialog().findViewById<TextView>(R.id.tvTitle)?.text == "Отправлено" }
        // The report body the backend received must contain the typed message.
        assertTrue(AppRun.backend.replies().single().toString().contains("Опечатка"))
        // share, with an app that takes text
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
        // Registers an activity that takes plain-text sends, so the share has somewhere to go.
        shadowOf(about.packageManager).addResolveInfoForIntent(share, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "share.app"; name = "Share" }
        })
        about.tap(R.id.ibShare)
        val text = shadowOf(about).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)
        // The shared text must end with the anime's link, which carries anime id 3.
        assertTrue(text, text!!.endsWith("https://anime-share.example/hoshikuzu?data=3"))
    }

    @Test
    fun searchFindsByNormalisedNamesHidesOwnAndSorts() {
        AppRun.start().tap(R.id.searchAnime)
        val search = AppRun.next(SearchActivity::class.java)
        val rv = search.findViewById<RecyclerView>(R.id.recyclerView)
        val query = search.findViewById<EditText>(R.id.mSearch)
        AppRun.waitUntil { rv.adapter!!.itemCount == 12 }
        // The spellings differ in case, ё/е, spaces, hyphens or language, and each must find only
        // that one anime.
        for (q in listOf("  Звездный ПАТРУЛЬ", "hoshikuzu-patrol", "Stardust")) {
            query.setText(q)
            assertEquals(q, listOf("Hoshikuzu Patrol"), names(rv))
        }
        query.setText("")
        assertEquals(12, rv.adapter!!.itemCount)
        // a status set from the list, then "show mine" off hides it
        val row = rows(rv).first { AppRun.texts(it).contains("Yoru no Tantei") }
        row.tap(R.id.cbWatch)
        settled { App.databaseAccess.getAnime(7)!!.status == 2 }
        // The first tap hides anime the user already has, leaving 11; the second tap below brings
        // back all 12.
        search.tap(R.id.mShowFromLists)
        assertEquals(11, rv.adapter!!.itemCount)
        assertTrue(rowTexts(rv).none { it.contains("Yoru no Tantei") })
        search.tap(R.id.mShowFromLists)
        // the sort icon opens the sort dialog: Japanese A-Z
        search.tap(R.id.rlCount)
        dialog().tap(R.id.llJapUp)
        val texts = rowTexts(rv)
        assertTrue(texts.first().startsWith("Hashire! Tetsu no Kokoro") && texts.last().startsWith("Yoru no Tantei"))
        // Sorting leaves the found count at 12.
        assertEquals("Найдено: 12", search.findViewById<TextView>(R.id.mCount).text)
    }

    /** Taps the link [word] in a text of clickable words. */
    private fun TextView.tapWord(word: String) {
        val t = text as android.text.Spanned
        // Finds the ClickableSpan that covers exactly this word and calls onClick, as a tap would;
        // first fails when no span matches.
        t.getSpans(0, t.length, android.text.style.ClickableSpan::class.java).first { t.substring(t.getSpanStart(it), t.getSpanEnd(it)) == word }.onClick(this)
    }

    @Test
    fun authorAndTagScreensListTheirAnimeSearchAndSort() {
        val about = openAbout("Kaze no Kishi")
        about.findViewById<TextView>(R.id.tvAuthors).tapWord("Кэнта Морияма")
        val author = AppRun.next(AuthorActivity::class.java)
        val rv = author.findViewById<RecyclerView>(R.id.rvAnimes)
        // This author is expected to have 4 anime.
        AppRun.waitUntil { rv.adapter!!.itemCount == 4 }
        assertEquals("Кэнта Морияма", author.findViewById<TextView>(R.id.tvInfo).text)
        author.tap(R.id.rlCount)
        dialog().tap(R.id.llYearUp)
        // The year-ascending order puts the oldest first.
        assertEquals(listOf("Kaze no Kishi", "Shiroi Ookami", "Kumo no Ue no Toshokan", "Umi no Soko no Shiro"), names(rv))
        // The Russian query matches only one of the author's anime.
        author.findViewById<EditText>(R.id.etSearch).setText("библиотека")
        assertEquals(1, rv.adapter!!.itemCount)
        // tag screen, with the tag's info
        about.findViewById<TextView>(R.id.tvTags).tapWord("Фэнтези")
        // The tag screen is the same AuthorActivity, opened for a tag.
        val tag = AppRun.next(AuthorActivity::class.java)
        val tagRv = tag.findViewById<RecyclerView>(R.id.rvAnimes)
        AppRun.waitUntil { tagRv.adapter!!.itemCount == 4 }
        assertEquals("Найдено: 4", tag.findViewById<TextView>(R.id.tvCount).text)
        tag.tap(R.id.rlInfo)
        // The info panel opens a dialog with the tag's description.
        assertEquals("Волшебные миры, магия и чудеса.", dialog().findViewById<TextView>(R.id.tvMessage).text)
    }

    @Test
    fun likeListsTheMostSimilarAnimeFirst() {
        openAbout("Hoshikuzu").tap(R.id.tvFindLike)
        val like = AppRun.next(LikeActivity::class.java)
        val rv = like.findViewById<RecyclerView>(R.id.rvAnimes)
        AppRun.waitUntil { rv.adapter!!.itemCount > 0 }
        val texts = rowTexts(rv)
        // All 11 other anime are listed, and anime 10, which scores 57 in BrowseRulesTest, comes
        // first.
        assertEquals(11, texts.size)
        assertTrue(texts[0], texts[0].startsWith("Tetsujin Sentai"))
        rows(rv)[0].tap(R.id.clLayout)
        // Tapping the row sends anime id 10 in ANIME_EXTRA.
        assertEquals(10, AppRun.nextIntent().getIntExtra(AboutActivity.ANIME_EXTRA, 0))
    }

    /** The list of the seasons page of [type] and the tab titles. */
    private fun page(a: SeasonsActivity, type: Int): RecyclerView {
        // Pages are told apart by their "arg_type" argument, and only fragments whose view has
        // been built count.
        val f = { a.supportFragmentManager.fragments.firstOrNull { it.view != null && it.arguments?.getInt("arg_type", -1) == type } }
        AppRun.waitUntil { f() != null }
        return f()!!.requireView().findViewById(R.id.rvList)
    }

    /**
     * The tab titles, in tab order.
     */
    private fun tabs(a: Activity) = a.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tlTabs).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    @Test
    fun seasonsShowAllOngoingAnnouncedAndChronologyWithStatuses() {
        AppRun.start().tap(R.id.searchSeason)
        val all = AppRun.next(SeasonsActivity::class.java)
        AppRun.waitUntil { tabs(all).size == 3 }
        assertEquals(listOf("Все сезоны", "Онгоинги", "Анонсы"), tabs(all))
        // The first page lists all 18 seasons.
        assertEquals(18, page(all, 0).adapter!!.itemCount)
        // Moving to the third page makes the pager build it, while the second stays built as its
        // neighbour.
        all.findViewById<androidx.viewpager.widget.ViewPager>(R.id.container).currentItem = 2
        // The ongoing page holds seasons 4 and 11.
        assertEquals(listOf(4, 11), seasonIds(page(all, 1)))
        assertEquals(2, page(all, 2).adapter!!.itemCount)
        // chronology of one anime, its franchise in a second tab
        openAbout("Hoshikuzu").tap(R.id.llSeasons)
        val chrono = AppRun.next(SeasonsActivity::class.java)
        AppRun.waitUntil { tabs(chrono).size == 2 }
        assertEquals(listOf("Хронология", "Франшиза"), tabs(chrono))
        val rv = page(chrono, 0)
        assertEquals(listOf("Hoshikuzu Patrol", "Hoshikuzu Patrol OVA", "Hoshikuzu Patrol 2"), names(rv))
        // The franchise tab lists 5 seasons.
        assertEquals(5, page(chrono, 1).adapter!!.itemCount)
        // "watched" also stores the episode count, another status only the status
        rows(rv)[0].tap(R.id.cbWatched)
        // Season 5 has 26 episodes, so "watched" stores 26 together with status 3.
        settled { App.databaseAccess.getSeason(5)!!.let { it.userStatus == 3 && it.userSeries == 26 } }
        rows(rv)[1].tap(R.id.cbWillWatch)
        // Season 6 gets status 1 while its episode count stays 0.
        settled { App.databaseAccess.getSeason(6)!!.let { it.userStatus == 1 && it.userSeries == 0 } }
    }

    /** Details of the anime found by [query] -> its chronology -> the season in [row]. */
    private fun openSeason(query: String, row: Int, newBackend: Boolean = true): AboutSeasonActivity {
        openAbout(query, newBackend).tap(R.id.llSeasons)
        // Opens the season in the given row of the chronology page.
        rows(page(AppRun.next(SeasonsActivity::class.java), 0))[row].tap(R.id.clLayout)
        return AppRun.next(AboutSeasonActivity::class.java)
    }

    @Test
    fun aboutSeasonSavesStatusAndEpisodesAndOpensStudioLinkedAndVideo() {
        val season = openSeason("Kumo no Ue", 0)
        assertTrue(season.texts().containsAll(listOf("Kumo no Ue no Toshokan", "Библиотека над облаками", "Первый сезон.", "12 серий (24 мин)")))
        // Trampoline runs each io task at once on the calling thread, so the status write finishes
        // before the episode write starts.
        io.reactivex.plugins.RxJavaPlugins.setIoSchedulerHandler { io.reactivex.schedulers.Schedulers.trampoline() } // two writes, one after the other
        season.tap(R.id.llStatus)
        dialog().tap(R.id.llDropped)
        season.findViewById<EditText>(R.id.etSeries).apply { setText("7"); onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE) }
        // Putting the counting scheduler back lets settled work again.
        track()
        // Season 1 must end with status 4 and 7 episodes.
        settled { App.databaseAccess.getSeason(1)!!.let { it.userStatus == 4 && it.userSeries == 7 } }
        assertEquals("Брошено", season.findViewById<TextView>(R.id.tvStatus).text)
        // the video sites, with the mirror replacing the old player
        season.tap(R.id.ivPlay)
        val sites = dialog().findViewById<RecyclerView>(R.id.rvVideo)
        // Each row shows only the site's host.
        assertEquals(listOf("video.example", "player.example"), rowTexts(sites))
        val view = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://player.example/s1"))
        // Registers a browser-like activity for the player link, so the app can start its chooser.
        shadowOf(season.packageManager).addResolveInfoForIntent(view, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser.app"; name = "Browser" }
        })
        rows(sites)[1].tap(R.id.tvTitle)
        // The started intent is a chooser that wraps the VIEW intent in EXTRA_INTENT; only its
        // link is compared.
        assertEquals(view.data, (AppRun.nextIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.data)
        // The first studio row opens StudioActivity with the studio id "1" as a string extra.
        rows(season.findViewById(R.id.rvStudious))[0].tap(R.id.layout)
        assertEquals("1", AppRun.nextIntent().getStringExtra(StudioActivity.STUDIO_ID_EXTRA))
        season.tap(R.id.tvAnimes)
        assertEquals(1, AppRun.nextIntent().getIntExtra(LinkedActivity.SEASON_ID, 0))
        // video links with doubled spaces and one without its scheme
        AppRun.backend.change("seasons", 1, """{"video":" http://video.example/embed/s1   player.example/s1 "}""")
        // With newBackend false the changed backend stays, and the dialog must still list the same
        // two hosts.
        openSeason("Kumo no Ue", 0, newBackend = false).tap(R.id.ivPlay)
        assertEquals(listOf("video.example", "player.example"), rowTexts(dialog().findViewById(R.id.rvVideo)))
        // a report that cannot be sent shows the error
        AppRun.backend.stop()
        season.tap(R.id.ibSendReply)
        dialog().findViewById<EditText>(R.id.message).setText("Опечатка")
        dialog().findViewById<EditText>(R.id.email).setText("user@mail.example")
        dialog().tap(R.id.send)
        AppRun.waitUntil { dialog().findViewById<TextView>(R.id.tvMessage)?.text == season.getString(R.string.auth_message_sent_error) }
        // The failure must be handled in the app: no error may have reached RxJava's global
        // handler.
        assertEquals(emptyList<Throwable>(), AppRun.rxErrors)
    }

    @Test
    fun studioListsItsSeasonsSearchableAndSortable() {
        openSeason("Hoshikuzu", 0).apply { rows(findViewById(R.id.rvStudious))[0].tap(R.id.layout) }
        val studio = AppRun.next(StudioActivity::class.java)
        val rv = studio.findViewById<RecyclerView>(R.id.rvSeasons)
        // The studio is expected to have 7 seasons.
        AppRun.waitUntil { rv.adapter!!.itemCount == 7 }
        assertTrue(studio.findViewById<TextView>(R.id.tvCount).text.contains("Aozora Works"))
        studio.tap(R.id.rlCount)
        dialog().tap(R.id.llRusUp)
        // Russian A-Z puts the season named Звёздный патруль first; the trailing bar makes this an
        // exact field match.
        assertTrue(rowTexts(rv).first().contains("Звёздный патруль|"))
        studio.findViewById<EditText>(R.id.etSearch).setText("OVA")
        // Searching "OVA" leaves only the OVA season.
        assertEquals(listOf("Hoshikuzu Patrol OVA"), names(rv))
    }

    @Test
    fun linkedShowsTheAnimeAndTheOtherSeasonsOfASeason() {
        openSeason("Hoshikuzu", 0).tap(R.id.tvAnimes)
        val linked = AppRun.next(LinkedActivity::class.java)
        assertEquals(listOf("Аниме", "Сезоны"), tabs(linked))
        // Collects the lists of the built pages in fragment order: anime first, seasons second.
        val lists = { linked.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<RecyclerView>(R.id.rvList) } }
        AppRun.waitUntil { lists().size == 2 }
        val (anime, seasons) = lists()
        assertEquals(listOf("Hoshikuzu Patrol"), names(anime))
        // The season opened here, 5, is not among its own linked seasons.
        assertEquals(listOf(6, 14, 15, 18), seasonIds(seasons))
    }

    @Test
    fun listsShowOwnAnimeAndSeasonsByStatusWithStoredFilters() {
        val main = AppRun.start()
        main.tap(R.id.searchAnime)
        val rv = AppRun.next(SearchActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        AppRun.waitUntil { rv.adapter!!.itemCount == 12 }
        // One anime is marked favourite and two will-watch, and each write settles before the next
        // tap.
        for ((name, box) in listOf("Kumo no Ue no Toshokan" to R.id.cbFavorite, "Hashire! Tetsu no Kokoro" to R.id.cbWillWatch, "Kaze no Kishi" to R.id.cbWillWatch)) {
            rows(rv).first { AppRun.texts(it).contains(name) }.tap(box)
            settled { true }
        }
        main.tap(R.id.lists)
        val lists = AppRun.next(ListsActivity::class.java)
        val anime = { lists.supportFragmentManager.fragments.first { it is AnimeListsFragment }.requireView() }
        AppRun.waitUntil { lists.supportFragmentManager.fragments.any { it is AnimeListsFragment && it.view != null } }
        val animeRv = anime().findViewById<RecyclerView>(R.id.rvAnime)
        // The first tab of the anime lists holds the favourite only.
        assertEquals(listOf("Kumo no Ue no Toshokan"), names(animeRv))
        anime().findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        anime().tap(R.id.rlCount)
        dialog().tap(R.id.llJapDown)
        // Japanese Z-A order on the second tab.
        assertEquals(listOf("Kaze no Kishi", "Hashire! Tetsu no Kokoro"), names(animeRv))
        rows(animeRv)[0].tap(R.id.clLayout)
        // A row here opens LikeActivity for its anime, id 5.
        assertEquals(5, AppRun.nextIntent().getIntExtra(LikeActivity.LIKE_ANIME_ID_EXTRA, 0))
        // the seasons of those anime, by status
        lists.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tlTabs).getTabAt(1)!!.select()
        AppRun.waitUntil { lists.supportFragmentManager.fragments.any { it is SeasonsListsFragment && it.view != null } }
        val seasons = lists.supportFragmentManager.fragments.first { it is SeasonsListsFragment }.requireView()
        // The seasons tab lists seasons 3 and 8 of those anime.
        assertEquals(listOf(3, 8), seasonIds(seasons.findViewById(R.id.rvAnime)))
        // the count panel opens the sort
        val order = { sort: Int -> seasons.tap(R.id.rlCount); dialog().tap(sort); names(seasons.findViewById(R.id.rvAnime)) }
        assertEquals(order(R.id.llJapUp).reversed(), order(R.id.llJapDown))
        // the screen opens again on the stored tabs
        main.tap(R.id.lists)
        val again = AppRun.next(ListsActivity::class.java)
        // The reopened screen starts on tab 1, and the anime filter is stored as 1 in the
        // animesettings preferences.
        assertEquals(1, again.findViewById<androidx.viewpager.widget.ViewPager>(R.id.container).currentItem)
        assertEquals(1, again.getSharedPreferences("animesettings", 0).getInt("anime_list_filter", 0))
    }
}
