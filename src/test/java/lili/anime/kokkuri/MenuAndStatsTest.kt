package lili.anime.kokkuri

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.about.AboutActivity
import lili.anime.kokkuri.presentation.screen.aboutseason.AboutSeasonActivity
import lili.anime.kokkuri.presentation.screen.author.AuthorActivity
import lili.anime.kokkuri.presentation.screen.lists.ListsActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.notifications.AllNotificationsFragment
import lili.anime.kokkuri.presentation.screen.notifications.NewNotificationsFragment
import lili.anime.kokkuri.presentation.screen.notifications.NotificationsActivity
import lili.anime.kokkuri.presentation.screen.profile.ProfileActivity
import lili.anime.kokkuri.presentation.screen.recomendation.RecomendationActivity
import lili.anime.kokkuri.presentation.screen.recomendation.RecomendationAdapter
import lili.anime.kokkuri.presentation.screen.search.SearchActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.screen.statistic.StatisticActivity
import lili.anime.kokkuri.presentation.screen.statistic.otherstatistic.StatisticOtherFragment
import lili.anime.kokkuri.presentation.screen.statistic.tagstatistic.StatisticTagsFragment
import lili.anime.kokkuri.presentation.screen.years.YearsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 7, 9-11, 24, 25, 29, 33 of gaps-and-jobs.md A.2, each from AppRun.start() through the app's screens. */
@RunWith(RobolectricTestRunner::class)
class MenuAndStatsTest {
    /**
     * Signing out before each test means no signed-in user reaches the launch and changes which
     * screens or calls follow.
     */
    @Before
    fun setUp() {
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * Passing null removes any io scheduler override, so a test that fails between setting
     * trampoline and restoring it does not leave later work running inline.
     */
    @After
    fun tearDown() = RxJavaPlugins.setIoSchedulerHandler(null)

    @Test
    fun menuTilesOpenTheirScreensAndVkOpensItsLink() {
        val main = AppRun.start()
        // Each tile is tapped in turn, and the next recorded intent must name the matching
        // activity class.
        mapOf(R.id.wantToWatch to YearsActivity::class.java, R.id.searchAnime to SearchActivity::class.java,
            R.id.recomendation to RecomendationActivity::class.java, R.id.statistic to StatisticActivity::class.java,
            R.id.searchSeason to SeasonsActivity::class.java, R.id.notifications to NotificationsActivity::class.java,
            R.id.lists to ListsActivity::class.java, R.id.profile to ProfileActivity::class.java).forEach { (id, cls) ->
            click(main, id)
            // component is null for an intent with no explicit target, so a tile that sent one
            // would fail here.
            assertEquals(cls.name, AppRun.nextIntent().component?.className)
        }
        // Robolectric's package manager resolves no browser, so one is registered for the link
        // before the tap; otherwise the view intent would have no target.
        browserFor(main, "https://vk.com/")
        click(main, R.id.vk)
        // The tile's intent carries the view intent inside EXTRA_INTENT, as a chooser does, and
        // that inner intent's data must be the link.
        assertEquals(Uri.parse("https://vk.com/"), AppRun.nextIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)
        // The lambda reads visibility and text afresh on each call, so it sees the state left by
        // each showNotifications.
        val badge = { main.findViewById<View>(R.id.rlNotificationsCount).visibility to main.findViewById<TextView>(R.id.tvNotificationsCount).text.toString() }
        assertEquals(View.GONE, badge().first) // the badge with a count is in the notifications test
        // With 150 as the count, the shown text caps at "99+".
        main.showNotifications(150, 150)
        assertEquals(View.VISIBLE to "99+", badge())
        // With the second argument zero, the badge hides even though the first argument is 3.
        main.showNotifications(3, 0)
        assertEquals(View.GONE, badge().first)
    }

    @Test
    fun recommendationsAreNewestWellRatedThenScoredFromTheUsersStatuses() {
        var rec = openRecommendations(AppRun.start())
        // Seven anime appear before any status is set. Once statuses exist, the list widens to
        // ten, as the set checked later shows.
        assertEquals(listOf(7, 11, 1, 2, 3, 8, 5), animeIds(rec))
        // "watched" on anime 1 (tags 4 8 3, authors 1 2 3), "will watch" on anime 7
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() } // writes at the tap: DatabaseAccess is not for two threads at once
        // Rows are found by animeId rather than by position, because the order changes as statuses
        // are set.
        row(rec, 1).findViewById<View>(R.id.cbWatched).performClick()
        row(rec, 7).findViewById<View>(R.id.cbWillWatch).performClick()
        // Status 3 stands for watched and 1 for will watch. The wait is on the season cache, so it
        // ends only once the statuses have reached the seasons.
        AppRun.waitUntil { App.allSeasons[1]?.userStatus == 3 && App.allSeasons[11]?.userStatus == 1 } // the anime's main seasons follow
        // The default io scheduler comes back before leaving the screen, so only the two taps'
        // writes ran inline.
        RxJavaPlugins.setIoSchedulerHandler(null)
        click(rec, R.id.backToMenu)
        // A fresh RecomendationActivity is opened from the menu that the back button leads to, so
        // the list is built again with the new statuses.
        rec = openRecommendations(AppRun.next(MainActivity::class.java))
        val ids = animeIds(rec)
        assertEquals(4, ids[0]) // shares the rare tag 8 and two authors with anime 1
        // Anime 1, now watched, and anime 7, will watch and hidden by default, are gone, and the
        // other ten remain.
        assertEquals(setOf(2, 3, 4, 5, 6, 8, 9, 10, 11, 12), ids.toSet())
        click(rec, R.id.cbShowWillWatch)
        AppRun.waitUntil { 7 in animeIds(rec) }
        // Showing will-watch brings anime 7 back: ten plus one is eleven.
        assertEquals(11, animeIds(rec).size)
        // a chosen order stays when "will watch" is hidden again
        click(rec, R.id.rlCount)
        // rlCount opens the sort dialog, and the llRusUp choice sets a chosen order.
        dialogClick(R.id.llRusUp)
        val byName = animeIds(rec)
        click(rec, R.id.cbShowWillWatch)
        AppRun.waitUntil { 7 !in animeIds(rec) }
        // Hiding anime 7 again must leave the rest in the same relative order, so the filter does
        // not re-sort.
        assertEquals(byName - 7, animeIds(rec))
        // unticking "will watch" takes the status off again
        click(rec, R.id.cbShowWillWatch)
        AppRun.waitUntil { 7 in animeIds(rec) }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        row(rec, 7).findViewById<View>(R.id.cbWillWatch).performClick()
        RxJavaPlugins.setIoSchedulerHandler(null)
        // The untick ran on trampoline, so the database already holds status 0 and no wait is
        // needed.
        assertEquals(0, App.databaseAccess.getAnime(7)!!.status)
    }

    @Test
    fun statisticsShowTheSortableTagTableAndTheOtherFigures() {
        val main = AppRun.start()
        for ((anime, season) in listOf(1 to 1, 3 to 5, 5 to 8)) {
            // blockingFirst waits for each repository write before the next, so every status is
            // stored before the statistics screen opens.
            App.userProfileRepo.setAnimeStatus(anime, 3).blockingFirst()
            App.userProfileRepo.setSeasonStatus(season, 3).blockingFirst()
        }
        click(main, R.id.statistic)
        val stat = AppRun.next(StatisticActivity::class.java)
        val tags = fragmentView(stat, StatisticTagsFragment::class.java)
        val table = { AppRun.texts(AppRun.laidOut(tags.findViewById(R.id.rvTags))).take(6) }
        // The first six texts are two table rows of three cells each: tag name, anime count and
        // percent.
        assertEquals(listOf("Приключения", "3 аниме", "60%", "Фэнтези", "2 аниме", "50%"), table())
        click(tags, R.id.tvTagTitle)
        // Each tap on the title header changes the sort, and the second tap gives a different
        // first row than the first tap.
        assertEquals("Фэнтези", table()[0])
        click(tags, R.id.tvTagTitle)
        assertEquals("Драма", table()[0])
        click(tags, R.id.tvCountTitle)
        // A tap on the count header brings back the order first shown.
        assertEquals(listOf("Приключения", "3 аниме", "60%", "Фэнтези", "2 аниме", "50%"), table())
        AppRun.laidOut(tags.findViewById(R.id.rvTags)).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.tvTag).performClick()
        // A tag cell opens AuthorActivity with the tag's id under AUTHOR_ID_EXTRA and screen id 2.
        // An author row later gives screen id 1, so the screen extra is what tells the two apart.
        assertEquals(listOf(4, 2), AppRun.nextIntent().extras!!.let { listOf(it.getInt(AuthorActivity.AUTHOR_ID_EXTRA), it.getInt(AuthorActivity.SCREEN_ID_EXTRA)) })

        val other = fragmentView(stat, StatisticOtherFragment::class.java)
        // These figures come from the three watched anime and their seasons: time, rating level,
        // decade, age rating and series-count bucket.
        assertEquals(listOf("1 д 48 мин", "высокий", "2020-е", "12+", "< 100 серий"),
            listOf(R.id.tvTime, R.id.tvRaiting, R.id.tvYear, R.id.tvAge, R.id.tvSeries).map { other.findViewById<TextView>(it).text.toString() })
        val author = AppRun.laidOut(other.findViewById(R.id.rvAuthors)).findViewHolderForAdapterPosition(0)!!.itemView
        // The first author row lists two anime among those watched.
        assertEquals(listOf("Кэнта Морияма", "2 аниме"), AppRun.texts(author))
        author.findViewById<View>(R.id.tvName).performClick()
        assertEquals(listOf(1, 1), AppRun.nextIntent().extras!!.let { listOf(it.getInt(AuthorActivity.AUTHOR_ID_EXTRA), it.getInt(AuthorActivity.SCREEN_ID_EXTRA)) })
    }

    @Test
    fun notificationsOfFollowedSeasonsAreListedOpenedAndClosed() {
        AppRun.start()
        App.userProfileRepo.setSeasonStatus(4, 2).blockingFirst()  // watching the ongoing season 4
        App.userProfileRepo.setSeasonStatus(18, 1).blockingFirst() // will watch the announced season 18
        App.userProfileRepo.setSeasonStatus(11, 3).blockingFirst() // watched: not followed
        AppRun.backend.change("seasons", 4, """{"series_done":6}""")
        AppRun.backend.change("seasons", 18, """{"status":2,"series_done":1}""")
        AppRun.backend.change("seasons", 11, """{"series_done":9}""")
        var main = AppRun.start(newBackend = false)
        // Only seasons 4 and 18 are followed, so the change to watched season 11 adds no
        // notification and the count is 2.
        assertEquals("2", main.findViewById<TextView>(R.id.tvNotificationsCount).text.toString())
        click(main, R.id.notifications)
        val notif = AppRun.next(NotificationsActivity::class.java)
        assertEquals(0, notif.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tlTabs).selectedTabPosition)
        val new = AppRun.laidOut(fragmentView(notif, NewNotificationsFragment::class.java).findViewById(R.id.rvSeasons))
        val card = { rv: RecyclerView, i: Int -> rv.findViewHolderForAdapterPosition(i)!!.itemView }
        // Season 18's card joins its status change and its new episode in one text on two lines.
        assertEquals(listOf("Вышла 6 серия", "Статус изменился на \"Онгоинг\"\nВышла 1 серия"),
            (0..1).map { card(new, it).findViewById<TextView>(R.id.tvNotification).text.toString() })

        card(new, 0).findViewById<View>(R.id.clLayout).performClick()
        val season = AppRun.next(AboutSeasonActivity::class.java)
        assertEquals(4, season.intent.getIntExtra(AboutSeasonActivity.SEASON_ID_EXTRA, 0))
        click(season, R.id.backToMenu)
        main = AppRun.next(MainActivity::class.java)
        // Opening the first card marked it read, so the menu count drops from 2 to 1.
        assertEquals("1", main.findViewById<TextView>(R.id.tvNotificationsCount).text.toString())

        // The list is laid out again because its content changed. Closing a card on the new tab
        // only marks it read, so the all tab still holds both.
        card(AppRun.laidOut(new), 1).findViewById<View>(R.id.ivClose).performClick() // new tab: marks read
        assertEquals(0, AppRun.laidOut(new).adapter!!.itemCount)
        val all = AppRun.laidOut(fragmentView(notif, AllNotificationsFragment::class.java).findViewById(R.id.rvSeasons))
        assertEquals(2, all.adapter!!.itemCount)
        // Closing a card on the all tab deletes it, leaving only the other season's card.
        card(all, 0).findViewById<View>(R.id.ivClose).performClick() // all tab: deletes
        assertEquals(listOf("Звёздный патруль 2"), (0 until AppRun.laidOut(all).adapter!!.itemCount).map { card(all, it).findViewById<TextView>(R.id.tvRusName).text.toString() })
        // Both notifications are read by now, one opened and one closed, so none counts as new.
        assertEquals(0, App.databaseAccess.getNewNotificationsCount())
    }

    @Test
    fun deepLinkOpensTheAnimeAfterTheSyncAndAnUnknownIdLeadsToTheUpdate() {
        // a link without an id only opens the menu
        AppRun.start(Uri.parse("https://anime-share.example/x"))
        // Here the link carries data=3, and after the sync AboutActivity opens for anime 3.
        AppRun.start(Uri.parse("https://anime-share.example/x?data=3&from=vk"), newBackend = false)
        var about = AppRun.nextIntent()
        assertEquals(AboutActivity::class.java.name, about.component?.className)
        assertEquals(3, about.getIntExtra(AboutActivity.ANIME_EXTRA, 0))

        val checks = { AppRun.backend.calls().count { it.endsWith("/v5/check") } }
        val before = checks()
        val main = AppRun.start(Uri.parse("https://anime-share.example/x?data=13"), newBackend = false)
        // Anime 13 is not in the catalogue, so the menu shows the not-found message instead of
        // opening it.
        assertEquals(main.getString(R.string.anime_not_found_message_nothing), dialogText(R.id.tvMessage))
        // the menu's own check (nothing new yet) is answered before the catalogue changes
        AppRun.waitUntil { checks() == before + 2 }
        val asked = System.currentTimeMillis()
        // Over half a second of wall time passes before the catalogue changes, so the change comes
        // measurably after the last check.
        AppRun.waitUntil { System.currentTimeMillis() - asked > 500 }
        AppRun.backend.put("animelist", AppRun.backend.row("animelist", 12).apply { addProperty("_id", 13) }.toString())
        // Pausing and resuming the menu makes it check again, and this time it finds the change
        // and shows the update card.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) }
        AppRun.waitUntil { main.findViewById<View>(R.id.cvUpdate).visibility == View.VISIBLE }
        click(main, R.id.llUpdate)
        about = AppRun.nextIntent()
        assertEquals(AboutActivity::class.java.name, about.component?.className)
        // The update tap opens the id the link asked for earlier, 13.
        assertEquals(13, about.getIntExtra(AboutActivity.ANIME_EXTRA, 0))
    }

    @Test
    fun rateAppPromptAfterSevenLaunchesNotTodayThenMarket() {
        var main = launches(7)
        assertEquals("Тебе нравится приложение?", dialogText(R.id.tvDialogMessage))
        dialogClick(R.id.btnDialogRight)
        assertEquals("Оценишь нас в Google Play?", dialogText(R.id.tvDialogMessage))
        dialogClick(R.id.btnDialogLeft) // "not today"
        // -4 plus ten launches reaches 6, so the eleventh launch below, at 7, shows the prompt
        // again.
        assertEquals(-4, main.getSharedPreferences("animesettings", 0).getInt("timestamp_app_enter_count", 0))
        val shown = ShadowDialog.getShownDialogs().size
        main = launches(10, first = false)
        assertEquals(shown, ShadowDialog.getShownDialogs().size) // counts -3 .. 6: no prompt
        main = launches(1, first = false)
        browserFor(main, main.getString(R.string.market_uri))
        dialogClick(R.id.btnDialogRight)
        // Two right taps answer yes and then yes to rating, which sends the market link through a
        // chooser and sets the never-show flag.
        dialogClick(R.id.btnDialogRight)
        assertEquals(Uri.parse(main.getString(R.string.market_uri)), AppRun.nextIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)
        assertTrue(main.getSharedPreferences("animesettings", 0).getBoolean("timestamp_never_show_rait_app", false))
        val shownBefore = ShadowDialog.getShownDialogs().size
        launches(1, first = false)
        // With the never-show flag set, a launch shows no further dialog.
        assertEquals(shownBefore, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun replyDialogFromThePromptChecksItsFieldsAndSendsWithDeviceInfo() {
        val main = launches(7)
        dialogClick(R.id.btnDialogLeft) // "no": never again, then "write what to improve?"
        assertTrue(main.getSharedPreferences("animesettings", 0).getBoolean("timestamp_never_show_rait_app", false))
        dialogClick(R.id.btnDialogRight)
        val reply = ShadowDialog.getLatestDialog()
        val field = { id: Int, s: String -> reply.findViewById<EditText>(id).setText(s) }
        val error = { id: Int -> reply.findViewById<TextInputLayout>(id).error?.toString() }
        field(R.id.name, "Аня")
        // Each case leaves exactly one field wrong: a blank message, an empty e-mail, or an e-mail
        // with no dot part, two at signs or a one-letter ending. The matching TextInputLayout must
        // show its error while the dialog stays open.
        for ((email, message, input, text) in listOf(
            listOf("anya@mail.ru", " ", R.id.tiMessage, "Напиши сообщение"), listOf("", "Спасибо", R.id.tiEmail, "Укажи e-mail для ответа"),
            listOf("anya@mail", "Спасибо", R.id.tiEmail, "Неверный формат e-mail"), listOf("an@ya@mail.ru", "Спасибо", R.id.tiEmail, "Неверный формат e-mail"),
            listOf("anya@mail.r", "Спасибо", R.id.tiEmail, "Неверный формат e-mail"))) {
            field(R.id.email, email as String); field(R.id.message, message as String)
            reply.findViewById<View>(R.id.send).performClick()
            assertEquals(text, error(input as Int))
            assertTrue(reply.isShowing)
        }
        // An address starting with a digit, on a hyphenated multi-level domain, passes the check.
        field(R.id.email, "7anya@pochta.my-mail.ru"); field(R.id.message, "Спасибо")
        reply.findViewById<View>(R.id.send).performClick()
        assertFalse(reply.isShowing)
        AppRun.waitUntil { AppRun.backend.replies().isNotEmpty() }
        val sent = AppRun.backend.replies()[0]
        // The subject must start with a fixed first line, followed by a line with the Android
        // version and the number in brackets, then anything more.
        assertTrue(sent["subject"].asString, sent["subject"].asString.matches(Regex("From rait app\n.*Android .* \\(35\\)\n.*", RegexOption.DOT_MATCHES_ALL)))
        // The sender field joins the name and the e-mail with ": ".
        assertEquals(listOf("Аня: 7anya@pochta.my-mail.ru", "Спасибо"), listOf(sent["from"].asString, sent["text"].asString))
        // After sending, a new dialog replaces the reply form, and it carries the sent title.
        AppRun.waitUntil { ShadowDialog.getLatestDialog() !== reply }
        assertEquals("Отправлено", dialogText(R.id.tvTitle))
    }

    @Test
    fun aReplyThatCannotBeSentShowsTheError() {
        val main = launches(7)
        dialogClick(R.id.btnDialogLeft)
        dialogClick(R.id.btnDialogRight)
        val reply = ShadowDialog.getLatestDialog()
        reply.findViewById<EditText>(R.id.email).setText("anya@mail.ru")
        reply.findViewById<EditText>(R.id.message).setText("Спасибо")
        AppRun.backend.stop()
        reply.findViewById<View>(R.id.send).performClick()
        AppRun.waitUntil { ShadowDialog.getLatestDialog() !== reply }
        assertEquals(main.getString(R.string.auth_message_sent_error), dialogText(R.id.tvMessage))
        // The failure ends in the error dialog, and nothing reaches AppRun.rxErrors.
        assertEquals(emptyList<Throwable>(), AppRun.rxErrors)
    }

    /** [n] app launches; the first one of a test with a fresh backend stand-in. */
    private fun launches(n: Int, first: Boolean = true): MainActivity {
        var main = AppRun.start(newBackend = first)
        repeat(n - 1) { main = AppRun.start(newBackend = false) }
        return main
    }

    private fun click(a: Activity, id: Int) = click(a.window.decorView, id)
    /**
     * Every tap is followed by AppRun.waitUntil with a condition that always holds, as a settle
     * step before the caller reads the screen.
     */
    private fun click(v: View, id: Int) = v.findViewById<View>(id).performClick().also { AppRun.waitUntil { true } }
    /**
     * This is the latest shown dialog, so once one dialog replaces another, later calls go to the
     * new one.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun dialogText(id: Int) = dialog().findViewById<TextView>(id).text.toString()
    private fun dialogClick(id: Int) = dialog().findViewById<View>(id).performClick().also { AppRun.waitUntil { true } }

    /**
     * first throws if no fragment of that class is attached, and requireView throws if that
     * fragment has no view.
     */
    private fun fragmentView(a: FragmentActivity, cls: Class<*>): View = a.supportFragmentManager.fragments.first { cls.isInstance(it) }.requireView()


    private fun openRecommendations(main: MainActivity): RecomendationActivity {
        click(main, R.id.recomendation)
        // The wait lasts until at least one row is bound, since callers read the rows straight
        // away.
        return AppRun.next(RecomendationActivity::class.java).also { rec -> AppRun.waitUntil { animeIds(rec).isNotEmpty() } }
    }

    /**
     * This relies on laidOut binding every position: a position with no holder makes the cast
     * fail.
     */
    private fun holders(rec: RecomendationActivity) = AppRun.laidOut(rec.findViewById(R.id.rvAnimes)).let { rv ->
        (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it) as RecomendationAdapter.MyViewHolder }
    }

    private fun animeIds(rec: RecomendationActivity) = holders(rec).map { it.animeId }
    /**
     * first throws if the anime is not in the list, so a missing row fails the test here.
     */
    private fun row(rec: RecomendationActivity, animeId: Int) = holders(rec).first { it.animeId == animeId }.itemView

    /** An app that opens [uri], as a phone has (Robolectric has none). */
    private fun browserFor(a: Activity, uri: String) = shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
}
