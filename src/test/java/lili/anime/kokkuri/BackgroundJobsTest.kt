/*
 * Robolectric tests of work that runs outside the screens. They cover the recurring recommendation
 * job and its notification, a job with an unknown tag, push messages about new versions, the ad
 * counter, and the replacement of an outdated bundled database while the user's rows are kept.
 * Each test drives the app through AppRun and then inspects the job driver, the posted
 * notifications, the started intents or the SQLite file directly.
 */
package lili.anime.kokkuri

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.preference.PreferenceManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.firebase.jobdispatcher.GooglePlayDriver
import com.google.firebase.messaging.RemoteMessage
import lili.anime.kokkuri.data.database.DatabaseOpenHelper
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.jobs.KokkuriJobService
import lili.anime.kokkuri.presentation.jobs.MyFirebaseMessagingService
import lili.anime.kokkuri.presentation.screen.lists.ListsActivity
import lili.anime.kokkuri.presentation.screen.lists.animelist.AnimeListsFragment
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.recomendation.RecomendationActivity
import lili.anime.kokkuri.presentation.screen.search.SearchActivity
import lili.anime.kokkuri.presentation.screen.statistic.StatisticActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    /**
     * These are getters, so each use reads the current application, notification list and driver
     * rather than a value captured when the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    private val driver get() = App.dispatcher.driver as GooglePlayDriver

    @Test
    fun recommendJobPostsANotificationThatOpensRecommendations() {
        AppRun.start()
        // App start-up is expected to schedule exactly one recurring job with this tag; single
        // fails on none or on several.
        assertTrue(driver.scheduledJobs.single { it.tag == "RecommendJob" }.isRecurring)
        assertTrue(driver.runJob("RecommendJob"))
        AppRun.waitUntil { notifications.isNotEmpty() }
        // The notification's PendingIntent keeps the intent it wraps, which is replayed into
        // MainActivity the way a tap would deliver it.
        val intent = shadowOf(notifications.single().contentIntent).savedIntent
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        AppRun.next(RecomendationActivity::class.java)
        // with the menu open, the tap comes to it as a new intent
        Robolectric.buildActivity(MainActivity::class.java).setup().newIntent(intent)
        AppRun.next(RecomendationActivity::class.java)
    }

    @Test
    fun jobWithAnUnknownTagIsDropped() {
        // There is no AppRun.start here: the job goes straight to the dispatcher, and running it
        // must return false, unschedule it and post nothing.
        App.dispatcher.schedule(App.dispatcher.newJobBuilder().setService(KokkuriJobService::class.java).setTag("Unknown").build())
        assertFalse(driver.runJob("Unknown"))
        assertTrue(driver.scheduledJobs.none { it.tag == "Unknown" })
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun pushWithANewerVersionPostsTheMarketNotification() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("update" to "1", "version" to "22", "body" to "Вышла новая версия")))
        val intent = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=lili.anime.kokkuri", intent.dataString)
    }

    @Test
    fun pushWithoutUpdateOrANewerVersionPostsNothing() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // Version 21 counts as not newer, and a message that lacks either the update flag or the
        // version is ignored; every message carries a body, so only those fields differ.
        for (data in listOf(mapOf("update" to "1", "version" to "21"), mapOf("update" to "1"), mapOf("version" to "22")))
            service.onMessageReceived(RemoteMessage(data + ("body" to "x")))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun adIsShownOnlyAfterMoreThanAdShowConstScreensThenTheCountRestarts() {
        val main = AppRun.start()
        // freshProcess sets aboutShowCount to 3, so first is 4 and the loop opens the statistics
        // screen adShowConst - 1 times.
        val first = App.aboutShowCount + 1
        val counts = (first..App.adShowConst + 2).map {
            main.findViewById<View>(R.id.statistic).performClick()
            AppRun.next(StatisticActivity::class.java)
            // A condition that always holds runs the main looper once, so work posted by the new
            // screen lands before the counter is read.
            AppRun.waitUntil { true }
            App.aboutShowCount
        }
        // The counter rises by one per screen up to adShowConst; the next screen resets it to 0
        // and the one after that makes it 1.
        assertEquals((first..App.adShowConst).toList() + listOf(0, 1), counts)
    }

    private fun db() = SQLiteDatabase.openDatabase(app.getDatabasePath("kokkuriDB.db").path, null, 0)

    /**
     * Reads every column of every row as an Int, giving one list per row; the file is opened and
     * closed on each call.
     */
    private fun rows(sql: String) = db().use { d -> d.rawQuery(sql, null).use { c -> (0 until c.count).map { c.moveToPosition(it); (0 until c.columnCount).map { i -> c.getInt(i) } } } }

    /**
     * commit writes the stored database version synchronously, so it is in place before the next
     * helper or app start reads it.
     */
    private fun storeVersion(v: Int) = PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("db_ver", v).commit()

    @Test
    fun outdatedDatabaseIsReplacedAndUserRowsAreRestoredInOrder() {
        AppRun.start() // the catalogue synced: its timestamps are stored and kept
        db().use {
            // Rows go in out of id order, so the checks below can see that the ids survive the
            // replacement.
            for (r in listOf(arrayOf(7, 3, 2, 1, 9), arrayOf(2, 5, 1, 0, 0))) it.execSQL("INSERT INTO user_anime(id, anime_id, status, favorite, score) VALUES (?, ?, ?, ?, ?)", r)
            for (r in listOf(arrayOf(4, 11, 2, 5), arrayOf(9, 12, 1, 0))) it.execSQL("INSERT INTO user_seasons(id, season_id, status, series) VALUES (?, ?, ?, ?)", r)
            for (r in listOf(arrayOf(6, 14, 4, 1), arrayOf(3, 15, 2, 0))) it.execSQL("INSERT INTO notifications(id, season_id, notif_type, new) VALUES (?, ?, ?, ?)", r)
            it.execSQL("CREATE TABLE leftover(x)")
        }
        // 23 is an older stored version; after the restart the test expects 24 to be stored.
        storeVersion(23)
        (app as App).onCreate() // the next process start
        // The extra table disappearing shows that the file was swapped for the bundled copy rather
        // than changed in place.
        assertTrue(rows("SELECT name FROM sqlite_master WHERE name = 'leftover'").isEmpty())
        assertEquals(listOf(listOf(2, 5, 1, 0, 0), listOf(7, 3, 2, 1, 9)), rows("SELECT id, anime_id, status, favorite, score FROM user_anime ORDER BY id"))
        assertEquals(listOf(listOf(4, 11, 2, 5), listOf(9, 12, 1, 0)), rows("SELECT id, season_id, status, series FROM user_seasons ORDER BY id"))
        // Unlike the other two tables, notifications get new ids in the order of their old ones:
        // old 3 (season 15) becomes 1 and old 6 (season 14) becomes 2.
        assertEquals(listOf(listOf(1, 15, 2, 0), listOf(2, 14, 4, 1)), rows("SELECT id, season_id, notif_type, new FROM notifications ORDER BY id"))
        assertEquals(24, PreferenceManager.getDefaultSharedPreferences(app).getInt("db_ver", 0))
        // nothing is newer than the kept timestamps: the bundled catalogue is what the app shows
        val main = AppRun.start(newBackend = false)
        main.findViewById<View>(R.id.searchAnime).performClick()
        val search = AppRun.next(SearchActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        AppRun.waitUntil { search.adapter!!.itemCount == 10 } // all but the user's two
        main.findViewById<View>(R.id.lists).performClick()
        val lists = AppRun.next(ListsActivity::class.java)
        AppRun.waitUntil { lists.supportFragmentManager.fragments.any { it is AnimeListsFragment && it.view != null } }
        // The lists screen is expected to open with anime 3 first, which the rows above gave
        // status 2.
        assertEquals("Hoshikuzu Patrol", AppRun.texts(AppRun.laidOut(lists.supportFragmentManager.fragments.first { it is AnimeListsFragment }.requireView().findViewById(R.id.rvAnime))).first())
        main.findViewById<View>(R.id.statistic).performClick()
        val stat = AppRun.next(StatisticActivity::class.java)
        assertTrue(AppRun.texts(stat.window.decorView).containsAll(listOf("Меха", "2 ч ", "Аяко Нисида")))
    }

    @Test
    fun sameVersionKeepsTheFileAndEmptyBackupsLeaveTheBundledCopy() {
        // With no stored version yet, a new helper keeps the file, so the extra table and the
        // inserted row both remain.
        db().use { it.execSQL("CREATE TABLE leftover(x)"); it.execSQL("INSERT INTO user_anime(anime_id) VALUES (?)", arrayOf(3)) }
        DatabaseOpenHelper(app)
        assertEquals(1, rows("SELECT name FROM sqlite_master WHERE name = 'leftover'").size)
        assertEquals(1, rows("SELECT id FROM user_anime").size)
        db().use { it.execSQL("DELETE FROM user_anime") }
        // With the user tables emptied and an older version stored, the file is replaced and
        // nothing is written back, so all three tables end up empty.
        storeVersion(23)
        DatabaseOpenHelper(app)
        assertTrue(rows("SELECT name FROM sqlite_master WHERE name = 'leftover'").isEmpty())
        assertTrue(rows("SELECT id FROM user_anime UNION ALL SELECT id FROM user_seasons UNION ALL SELECT id FROM notifications").isEmpty())
    }
}
