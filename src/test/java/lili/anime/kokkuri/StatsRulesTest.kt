/*
 * Robolectric tests of the rules behind the user statistics, tag percentages, recommendations and
 * season notifications. Each test sets statuses through App.userProfileRepo, blocking on each
 * call, then reads the results from App.databaseAccess or builds Notification objects directly.
 * The notification test changes backend rows and starts the app again on the same backend, so the
 * start-up sync finds the changes and writes the notifications.
 */
package lili.anime.kokkuri

import com.google.firebase.auth.FirebaseAuth
import lili.anime.kokkuri.data.Notification
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.application.App
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the statistics, recommendation and notification jobs (DatabaseAccess queries, Notification texts). */
@RunWith(RobolectricTestRunner::class)
class StatsRulesTest {
    @Before
    fun setUp() = FirebaseAuth.getInstance().signOut()

    @Test
    fun statisticsAndRecommendationQueriesFollowTheUsersStatuses() {
        AppRun.start()
        val db = App.databaseAccess
        // With no statuses set, each statistic falls back to its empty text and the author list is
        // empty.
        db.userInfo.run { assertEquals(listOf("0 мин", "неизвестно", "неизвестно", "неизвестно", "неизвестно", 0), listOf(time, userRaitingArr, userYearArr, userAge, userSeriesArr, userAuthors.size)) }
        val repo = App.userProfileRepo
        // seasons: status 3 counts series_done x time, 2 and 4 the user's own series, 1 nothing
        for ((season, status, series) in listOf(listOf(5, 3, 0), listOf(8, 3, 0), listOf(2, 3, 0), listOf(12, 2, 1), listOf(3, 4, 5), listOf(10, 1, 3))) {
            repo.setSeasonStatus(season, status).blockingFirst()
            if (series > 0) repo.setSeasonLastNum(season, series).blockingFirst()
        }
        // anime: 2..3 or favourite are "the user's"; 4 counts for tags only; 1 and 5 for nothing
        for ((anime, status) in listOf(3 to 3, 5 to 2, 2 to 4, 7 to 1, 6 to 5)) repo.setAnimeStatus(anime, status).blockingFirst()
        // Anime 8 counts as the user's through the favourite flag alone.
        repo.setAnimeFavorite(8, true).blockingFirst()

        db.userInfo.run {
            // 624 + 576 + 95 + 100 + 120 = 1515 min; ratings 8.4 8.3 | 7.9 7.7 tie
            assertEquals(listOf("1 д 1 ч 15 мин", "выше среднего,\nвысокий", "2020-е", "12+", "< 100 серий"), listOf(time, userRaitingArr, userYearArr, userAge, userSeriesArr))
            assertEquals(listOf("Кэнта Морияма" to 2, "Сатоси Кавамура" to 2, "Аяко Нисида" to 1, "Мики Ханада" to 1, "Рё Фудзисаки" to 1), userAuthors.map { it.name to it.count })
        }
        assertEquals(mapOf(1 to 25, 2 to 50, 3 to 60, 4 to 50, 5 to 0, 6 to 33, 7 to 100, 8 to 0, 9 to 0, 10 to 50), db.getAllUserTags().associate { it.id to it.percentFromAll })
        // Three anime count: anime 3 (status 3), anime 5 (status 2) and favourite 8; anime 2 with
        // status 4 does not.
        assertEquals(3, db.getUserAnimeCount())
        AppRun.start(newBackend = false) // the caches read the statuses at start
        // The two calls differ only by anime 7, which the true form puts in front.
        assertEquals(listOf(11, 1), db.getAllNewestAnime(false).map { it.id })
        assertEquals(listOf(7, 11, 1), db.getAllNewestAnime(true).map { it.id })
    }

    @Test
    fun theSyncWritesNotificationsForFollowedSeasonsWithTheirTexts() {
        AppRun.start()
        val repo = App.userProfileRepo
        // Statuses 1 and 2 follow a season, while 15 gets 4, which the change below treats as not
        // followed.
        for ((season, status) in listOf(17 to 1, 6 to 2, 18 to 1, 15 to 4)) repo.setSeasonStatus(season, status).blockingFirst()
        repo.setAnimeStatus(8, 3).blockingFirst()
        AppRun.backend.run {
            change("seasons", 17, """{"size":12,"year":2026,"anons_date":"зима 2026"}""")
            change("seasons", 6, """{"status":0,"anons_date":"вчера"}""") // a date change counts only for an announcement
            change("seasons", 18, """{"size":10000,"year":3000}""")
            change("seasons", 15, """{"series_done":2}""") // dropped: not followed
            // Season 19 copies season 12's row with a new id and status 3, and is then linked to
            // anime 8, which the user has watched.
            put("seasons", row("seasons", 12)!!.apply { addProperty("_id", 19); addProperty("status", 3) }.toString())
            change("anime-seasons", 8, """{"season_id":"12;19"}""")
        }
        // The restart on the same backend runs the start-up sync that writes the notifications.
        AppRun.start(newBackend = false)
        assertEquals(mapOf(
            6 to "Статус изменился на \"Вышел\"",
            17 to "Количество серий изменилось на 12\nГод выхода изменился на 2026\nДата выхода изменилась на зима 2026",
            18 to "Изменилось количество серий\nИзменился год выхода",
            19 to "Анонсирован новый фильм!"), App.databaseAccess.getAllNotifications().associate { it.seasonId to it.getEvents() })
    }

    @Test
    fun notificationTextsFollowTheSeasonsStatusAndType() {
        // Builds a Notification for season 1 with the given status and type and an empty anons
        // date, adds each notification type in turn, and returns the joined event texts.
        fun events(status: Int, type: String, vararg notifTypes: Int) = Notification(1, Season().also { it.status = status; it.type = type; it.anonsDate = "" })
            .apply { notifTypes.forEach { addNotification(it) } }.getEvents()
        assertEquals("Статус изменился на \"Анонс\"\nИзменилась дата выхода", events(3, "TV", 2, 3))
        assertEquals("Изменился статус", events(7, "TV", 2))
        assertEquals("Начался выход новой ОВЫ!", events(2, "OVA", 5))
        assertEquals("Вышла новая ONA!", events(1, "ONA", 5))
        assertEquals("Вышел новый спешл!", events(0, "Special", 5))
        assertEquals("Анонсирован новый сезон!", events(3, "TV", 5))
        // Status 4 with types 5 and 9 gives no text at all.
        assertEquals("", events(4, "TV", 5, 9))
    }
}
