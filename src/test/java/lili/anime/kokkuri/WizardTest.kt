/*
 * Walks the wizard as a user would, under Robolectric. Each test starts the app against a fresh
 * local BackendServer, whose catalogue it may change first, and taps the menu's wantToWatch tile.
 * It then clicks real views through the years, age and types screens on to the question, tag,
 * found and result screens. Assertions read view text, the intent each screen starts next and rows
 * saved through App.databaseAccess. The screens hand their choices on as an AnimeSettings extra
 * and through the shared App.yearAnime and App.ageAnime maps.
 */
package lili.anime.kokkuri

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.SystemClock
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.guilhe.views.SeekBarRangedView
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.plugins.RxJavaPlugins
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.component.WordSpan
import lili.anime.kokkuri.presentation.screen.about.AboutActivity
import lili.anime.kokkuri.presentation.screen.age.AgeActivity
import lili.anime.kokkuri.presentation.screen.author.AuthorActivity
import lili.anime.kokkuri.presentation.screen.choose.ChooseActivity
import lili.anime.kokkuri.presentation.screen.found.FoundActivity
import lili.anime.kokkuri.presentation.screen.like.LikeActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.result.ResultActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.screen.tags.TagsActivity
import lili.anime.kokkuri.presentation.screen.types.TypesActivity
import lili.anime.kokkuri.presentation.screen.years.YearsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The "what to watch" wizard, jobs 12-18 of gaps-and-jobs.md A.2, each from AppRun.start() and the menu's wantToWatch tile. */
@RunWith(RobolectricTestRunner::class)
class WizardTest {
    @Before
    fun setUp() {
        // Each test starts signed out, so no signed-in user carries over from an earlier test.
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun yearsScreenTakesRangesAndAgesFromTheDatabaseAndCarriesThemToTheAgeScreen() {
        // anime 13 is new and has no anime-extra row: it keeps the app's default age for a new anime
        val years = years { put("animelist", row("animelist", 12).apply { addProperty("_id", 13); addProperty("rating", 8.0); addProperty("size", 12) }.toString()) }
        // The fields start at the year and rating range found in the catalogue.
        assertEquals(listOf("2019", "2027", "6.0", "8.6"), fields(years).map { it.text.toString() })
        assertEquals(listOf("3+", "6+", "12+", "16+", "18+"), checkBoxes(years, R.id.rvAges).map { it.text.toString() })
        // Moves the lower year thumb half-way between 2021 and 2022; the field then shows 2021.
        drag(years.findViewById(R.id.rvYears), 2019f, 2021.5f)
        assertEquals("2021", fields(years)[0].text.toString())
        // Types into the lower rating field (index 2) and sends the keyboard's done action.
        val type = { text: String -> fields(years)[2].apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_DONE) }
        type("9") // above the top: both ends go to 8.6
        assertEquals(listOf("8.6", "8.6"), fields(years).drop(2).map { it.text.toString() })
        // 7.5 lies within range, so it stays as the lower rating with 8.6 above it, as the age
        // screen's settings show.
        type("7.5")
        // Unticks 18+, so the ages passed on end at 16.
        checkBoxes(years, R.id.rvAges).last().performClick()
        // After choosing series and then the many box, only the middle length class is left: isOne
        // and isMany false, isSome true.
        click(years, R.id.rbSerial)
        click(years, R.id.cbMany)
        click(years, R.id.next)
        val age = AppRun.next(AgeActivity::class.java)
        settings(age).run { assertEquals(listOf(2021, 2027, 7.5, 8.6, listOf(3, 6, 12, 16)), listOf(startYear, endYear, startRait, endRait, ages)) }
        settings(age).series.run { assertEquals(listOf(false, true, false), listOf(isOne, isSome, isMany)) }
        assertEquals(setOf(1, 2, 13), App.yearAnime.keys) // 7 is 18+, 11 is a film, the rest are older or rated lower

        // a catalogue whose lowest rating is 0 gives the code's "no range": the empty result
        AppRun.backend.change("animelist", 12, """{"rating":0.0}""")
        // Starts again on the same server, whose row 12 now has rating 0, and reopens the years
        // screen.
        click(AppRun.start(newBackend = false), R.id.wantToWatch)
        AppRun.next(YearsActivity::class.java)
        // The years screen goes straight to the result, with an empty id list.
        assertTrue(AppRun.nextIntent().let { it.component!!.className == ResultActivity::class.java.name && it.getIntegerArrayListExtra(ResultActivity.LIKE_ANIME_ID_EXTRA)!!.isEmpty() })
    }

    @Test
    fun ageScreenOffersTheBasesAndStatusesInRangeAndTypesKeepsTheChosenOnes() {
        val age = age(years())
        // Only the no-status entry is offered for the anime in range; its text starts with a
        // space.
        assertEquals(listOf(" Без статуса"), checkBoxes(age, R.id.rvStatuses).map { it.text.toString() })
        val baseBoxes = checkBoxes(age, R.id.rvBases)
        assertEquals(6, baseBoxes.size)
        // Unticking Манга leaves bases 2 to 6 in the settings checked below.
        baseBoxes.first { it.text.toString() == "Манга" }.performClick()
        checkBoxes(age, R.id.rvStatuses)[0].performClick()
        click(age, R.id.next) // no status chosen: the heading turns red and nothing opens
        assertEquals(ContextCompat.getColor(age, R.color.anons), age.findViewById<TextView>(R.id.tvChooseStatus).currentTextColor)
        checkBoxes(age, R.id.rvStatuses)[0].performClick()
        click(age, R.id.next)
        val types = AppRun.next(TypesActivity::class.java)
        settings(types).run { assertEquals(listOf(listOf(2, 3, 4, 5, 6), listOf(0)), listOf(bases.sorted(), statuses)) }
        assertEquals(setOf(3, 4, 5, 6, 8, 9, 10, 11), App.ageAnime.keys)
        // The random pick may be any anime left in App.ageAnime, so the test checks membership,
        // along with SHOW_WILL_LIKE_EXTRA set true.
        click(types, R.id.tvRandom)
        AppRun.nextIntent().run {
            assertEquals(AboutActivity::class.java.name, component!!.className)
            assertTrue(getIntExtra(AboutActivity.ANIME_EXTRA, 0) in App.ageAnime.keys && getBooleanExtra(AboutActivity.SHOW_WILL_LIKE_EXTRA, false))
        }
        click(types, R.id.tvTest)
        assertEquals(ChooseActivity::class.java.name, AppRun.nextIntent().component!!.className)
        click(types, R.id.tvTags)
        assertEquals(TagsActivity::class.java.name, AppRun.nextIntent().component!!.className)
    }

    @Test
    fun chooseScreenAsksByTheCommonestTagNarrowsByTheAnswersAndUndoesOne() {
        val choose = test(years())
        val question = { choose.findViewById<TextView>(R.id.tvQuestion).text.toString() }
        assertEquals("Хочешь приключений?", question()) // tag 3, in 5 of the 12
        // Yes keeps the adventure anime and asks about fantasy next.
        click(choose, R.id.yes)
        assertEquals("Хочешь фэнтези?", question())
        // Back undoes the yes and asks the first question again.
        click(choose, R.id.back)
        assertEquals("Хочешь приключений?", question())
        click(choose, R.id.yes)
        // No to fantasy leaves anime 3 alone, so the result opens at once with that id.
        click(choose, R.id.no)
        assertEquals(listOf(3), AppRun.nextIntent().getIntegerArrayListExtra(ResultActivity.LIKE_ANIME_ID_EXTRA))
    }

    @Test
    fun tagsScreenIncludesAndExcludesTagsAndFoundListsAnimeWithAllOrSomeOfThem() {
        val tags = tags(years())
        // Lays the tag list out and takes each row's view by position; row looks a row up by its
        // tag name.
        val rows = { AppRun.laidOut(tags.findViewById(R.id.rvTags)).let { rv -> (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView } } }
        val row = { name: String -> rows().first { it.findViewById<TextView>(R.id.tag).text == name } }
        assertEquals(10, rows().size)
        // The info mark opens a dialog whose first two texts are the tag's name and description.
        row("Мистика").findViewById<View>(R.id.info).performClick()
        assertEquals(listOf("Мистика", "Загадки, тайны и необъяснимое."), AppRun.texts(ShadowDialog.getLatestDialog().window!!.decorView).take(2))
        // A tap on a name adds the tag, and a tap on its close mark excludes it. The found
        // screen's settings keep added tags in tap order, Фэнтези (4) then Приключения (3), and
        // Мистика as 9.
        row("Фэнтези").findViewById<View>(R.id.tag).performClick()
        row("Приключения").findViewById<View>(R.id.tag).performClick()
        row("Мистика").findViewById<View>(R.id.close).performClick()
        click(tags, R.id.next)
        val found = AppRun.next(FoundActivity::class.java)
        settings(found, FoundActivity.ANIME_SETTNGS_EXTRA).run { assertEquals(listOf(listOf(4, 3), listOf(9)), listOf(addedTags, deletedTags)) }
        // 1, 5 and 8 have both tags (by count, then rating), 3 has one; 12 has tag 9
        assertEquals(listOf("Все выбранные теги: 3", "Kumo no Ue no Toshokan", "Kaze no Kishi", "Shiroi Ookami", "Часть тегов: 1", "Hoshikuzu Patrol"), foundTitles(found))
        val rv = found.findViewById<RecyclerView>(R.id.rvAnime)
        // Row 1, under the full-match header, is Kumo no Ue no Toshokan; its view is kept from
        // before the re-sort.
        val kumo = AppRun.laidOut(rv).findViewHolderForAdapterPosition(1)!!.itemView
        click(found, R.id.rlSort)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llYearUp).performClick()
        // the favourite box of a row tapped before the new order is laid out
        RxJavaPlugins.setIoSchedulerHandler { io.reactivex.schedulers.Schedulers.trampoline() }
        kumo.findViewById<View>(R.id.cbFavorite).performClick()
        // Removes the handler, so later work goes back to the usual io scheduler.
        RxJavaPlugins.setIoSchedulerHandler(null)
        // The row view taken before the sort still saves anime 1, Kumo, though the list order has
        // changed.
        assertTrue(App.databaseAccess.getAnime(1)!!.favorite)
        assertEquals(listOf("Kaze no Kishi", "Shiroi Ookami", "Kumo no Ue no Toshokan"), foundTitles(found).subList(1, 4)) // 2019, 2020, 2021
        // After the sort, row 1 is Kaze no Kishi, anime 5, and a tap on it opens its about screen
        // with that id.
        AppRun.laidOut(rv).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.clLayout).performClick()
        assertEquals(5, AppRun.nextIntent().getIntExtra(AboutActivity.ANIME_EXTRA, 0))
        // Position 5 is the only partial match, anime 3, after its header at 4; its play button
        // opens its seasons.
        AppRun.laidOut(rv).findViewHolderForAdapterPosition(5)!!.itemView.findViewById<View>(R.id.ivPlay).performClick()
        AppRun.nextIntent().run { assertEquals(SeasonsActivity::class.java.name to 3, component!!.className to getIntExtra(SeasonsActivity.SEASONS_ANIME_ID_EXTRA, 0)) }
    }

    @Test
    fun resultCardsLinkTheirWordsSaveTheUsersMarksShareAndRestart() {
        val choose = test(years())
        click(choose, R.id.yes) // adventure
        click(choose, R.id.unknown) // fantasy: none of the tags left tells the five apart
        val result = AppRun.next(ResultActivity::class.java)
        val rv = AppRun.laidOut(result.findViewById(R.id.rvResult))
        assertEquals(5, rv.adapter!!.itemCount)
        val card = rv.findViewHolderForAdapterPosition(0)!!.itemView
        val text = { id: Int -> card.findViewById<TextView>(id).text }
        assertEquals(listOf("Kumo no Ue no Toshokan", "Повседневность,  Приключения,  Фэнтези", "Автор: Кэнта Морияма", "Режиссёры: Юко Сакураи, Таро Исидзаки"),
            listOf(R.id.tvJapanName, R.id.tvTags, R.id.tvAuthors, R.id.tvProducers).map { text(it).toString() })
        // A word's span opens AuthorActivity with an id and a screen code: tag Фэнтези gives 4 and
        // 2, producer Таро Исидзаки gives 3 and 1.
        for ((id, word, author) in listOf(Triple(R.id.tvTags, "Фэнтези", listOf(4, 2)), Triple(R.id.tvProducers, "Таро Исидзаки", listOf(3, 1)))) {
            (text(id) as Spanned).let { t -> t.getSpans(0, t.length, WordSpan::class.java).first { t.substring(t.getSpanStart(it), t.getSpanEnd(it)) == word } }.onClick(card.findViewById(id))
            assertEquals(author, AppRun.nextIntent().extras!!.let { listOf(it.getInt(AuthorActivity.AUTHOR_ID_EXTRA), it.getInt(AuthorActivity.SCREEN_ID_EXTRA)) })
        }
        // the second card centred, as the snap helper leaves it, with the first card's edge still on screen
        AppRun.laidOut(rv, result.resources.displayMetrics.widthPixels)
        // Scrolls by the gap between the second card's centre and the list's. For a card from 400
        // to 1000 in a list 1080 wide, that is (1400 − 1080) / 2 = 160.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.let { rv.scrollBy((it.left + it.right - rv.width) / 2, 0) }
        val second = rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tvAuthors)
        assertEquals("Автор: Аяко Нисида", second.text.toString())
        (second.text as Spanned).let { t -> t.getSpans(0, t.length, WordSpan::class.java).single() }.onClick(second)
        // The span opens the author of its own card, 6, even while the first card is still partly
        // shown.
        assertEquals(listOf(6, 1), AppRun.nextIntent().extras!!.let { listOf(it.getInt(AuthorActivity.AUTHOR_ID_EXTRA), it.getInt(AuthorActivity.SCREEN_ID_EXTRA)) })
        RxJavaPlugins.setIoSchedulerHandler { io.reactivex.schedulers.Schedulers.trampoline() } // saved at the tap: DatabaseAccess is for one thread at a time
        card.findViewById<View>(R.id.llStatus).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llWatched).performClick()
        card.findViewById<View>(R.id.cbFavorite).performClick()
        card.findViewById<View>(R.id.llScore).performClick()
        // Four stars are saved as score 8; status 3 and the favourite flag are checked with it
        // below.
        ShadowDialog.getLatestDialog().run { findViewById<android.widget.RatingBar>(R.id.ratingBarScore).rating = 4f; findViewById<View>(R.id.btnDialog).performClick() }
        RxJavaPlugins.setIoSchedulerHandler(null)
        App.databaseAccess.getAnime(1)!!.run { assertEquals(listOf(3, true, 8), listOf(status, favorite, score)) }
        assertEquals("Просмотрено", text(R.id.tvStatus).toString())
        // Registers an app that takes text/plain sends, so the share intent has an activity to
        // resolve to in Robolectric's package manager.
        shadowOf(result.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "messenger"; name = "Share" } })
        card.findViewById<View>(R.id.ibShare).performClick()
        assertEquals("Библиотека над облаками/Kumo no Ue no Toshokan[2021] \nhttps://anime-share.example/kumo?data=1", AppRun.nextIntent().getStringExtra(Intent.EXTRA_TEXT))
        card.findViewById<View>(R.id.tvFindLike).performClick()
        // Find-like opens LikeActivity with this card's anime id, 1.
        assertEquals(1, AppRun.nextIntent().getIntExtra(LikeActivity.LIKE_ANIME_ID_EXTRA, 0))
        // a report that cannot be sent shows the error
        AppRun.backend.stop()
        // With the backend stopped, the reply dialog's send fails, and the test waits for the
        // dialog to show the error text.
        card.findViewById<View>(R.id.ibSendReply).performClick()
        ShadowDialog.getLatestDialog().run { findViewById<EditText>(R.id.email).setText("user@mail.example"); findViewById<EditText>(R.id.message).setText("Опечатка"); findViewById<View>(R.id.send).performClick() }
        AppRun.waitUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage)?.text == result.getString(R.string.auth_message_sent_error) }
        assertEquals(emptyList<Throwable>(), AppRun.rxErrors)
        click(result, R.id.restart)
        // Restart opens the years screen again with all five ages in its settings.
        AppRun.nextIntent().run { assertEquals(YearsActivity::class.java.name to listOf(3, 6, 12, 16, 18), component!!.className to (getSerializableExtra(YearsActivity.ANIME_SETTINGS_EXTRA) as AnimeSettings).ages) }
        click(result, R.id.backToMenu)
        assertEquals(MainActivity::class.java.name, AppRun.nextIntent().component!!.className)
        // Going back to the menu empties App.ageAnime.
        assertTrue(App.ageAnime.isEmpty())
    }

    @Test
    fun restartWithARangeThatHasNoAnimeEndsInNothingFound() {
        val first = years()
        click(first, R.id.cbSome) // any length, but only 100 episodes and more
        val choose = test(first)
        // Unknown keeps every anime, so it is pressed until the screen starts an activity, at most
        // five times. Peeking leaves that activity queued for the next line.
        repeat(5) { if (shadowOf(choose.application).peekNextStartedActivity() == null) click(choose, R.id.unknown) }
        click(AppRun.next(ResultActivity::class.java), R.id.restart)
        val years = AppRun.next(YearsActivity::class.java)
        // the length choice comes back with the restart
        assertEquals(listOf(true, false, true), listOf(R.id.rbAny, R.id.cbSome, R.id.cbMany).map { years.findViewById<android.widget.CompoundButton>(it).isChecked })
        fields(years)[0].setText("2023") // to 2027, films only: 7 and 12 are series
        click(years, R.id.rbOne)
        click(years, R.id.next)
        AppRun.next(AgeActivity::class.java)
        AppRun.next(ChooseActivity::class.java)
        AppRun.nextIntent().run { assertEquals(ResultActivity::class.java.name to emptyList<Int>(), component!!.className to getIntegerArrayListExtra(ResultActivity.LIKE_ANIME_ID_EXTRA)) }
    }

    // --- the way through the wizard, as a user taps it ---

    /** The years screen after the start-up sync, with the catalogue changed by [catalogue]. */
    private fun years(catalogue: backend.BackendServer.() -> Unit = {}): YearsActivity {
        // The catalogue is changed before start(newBackend = false), which then runs against this
        // same server.
        AppRun.newBackend().catalogue()
        click(AppRun.start(newBackend = false), R.id.wantToWatch)
        // A filled start-year field shows the screen has loaded its ranges.
        return AppRun.next(YearsActivity::class.java).also { y -> AppRun.waitUntil { fields(y)[0].text.isNotEmpty() } }
    }

    /**
     * Each step keeps the screen's defaults and clicks on; let drops performClick's result and
     * returns the next screen.
     */
    private fun age(years: YearsActivity) = click(years, R.id.next).let { AppRun.next(AgeActivity::class.java) }
    private fun types(years: YearsActivity) = click(age(years), R.id.next).let { AppRun.next(TypesActivity::class.java) }
    private fun test(years: YearsActivity) = click(types(years), R.id.tvTest).let { AppRun.next(ChooseActivity::class.java) }
    private fun tags(years: YearsActivity) = click(types(years), R.id.tvTags).let { AppRun.next(TagsActivity::class.java) }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * The fields come in a fixed order, start and end year then start and end rating, which the
     * tests index.
     */
    private fun fields(y: YearsActivity) = listOf(R.id.etYearStart, R.id.etYearEnd, R.id.etRaitStart, R.id.etRaitEnd).map { y.findViewById<EditText>(it) }
    /**
     * Most screens carry their settings under ANIME_SETTINGS; the found screen is read with its
     * own key.
     */
    private fun settings(a: Activity, key: String = "ANIME_SETTINGS") = a.intent.getSerializableExtra(key) as AnimeSettings

    /**
     * Laying the list out first binds every position, so findViewHolderForAdapterPosition finds a
     * holder for each.
     */
    private fun checkBoxes(a: Activity, rvId: Int) = AppRun.laidOut(a.findViewById(rvId)).let { rv -> (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<CheckBox>(R.id.checkbox) } }
    private fun foundTitles(found: FoundActivity) = AppRun.laidOut(found.findViewById(R.id.rvAnime)).let { rv ->
        (0 until rv.adapter!!.itemCount).map { i -> rv.findViewHolderForAdapterPosition(i)!!.itemView.let { it.findViewById<TextView>(R.id.tvJapanName) ?: it.findViewById(R.id.tvText) }.text.toString() }
    }

    /** A finger moving the lower thumb of a range bar from [from] to [to]. */
    private fun drag(bar: SeekBarRangedView, from: Float, to: Float) {
        // r, 10 dp in pixels, is left clear at each end of the track.
        val r = 10 * bar.resources.displayMetrics.density
        // Maps a value linearly onto that track: minValue lands at paddingLeft + r and maxValue at
        // width − paddingRight − r.
        val x = { v: Float -> bar.paddingLeft + r + (v - bar.minValue) / (bar.maxValue - bar.minValue) * (bar.width - bar.paddingLeft - bar.paddingRight - 2 * r) }
        // One down time for all three events makes them a single gesture.
        val t = SystemClock.uptimeMillis()
        for ((action, v) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to))
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x(v), bar.height / 2f, 0))
    }
}
