/*
 * Robolectric tests that drive the profile screen through its views: registration, password and
 * Google sign-in, logout, renaming, feedback, form checks and the sync of the user's anime and
 * season lists with the backend. Each test opens ProfileActivity from the main menu (profile) or
 * on its own with a fresh backend and token (bareProfile). It then fills and taps fragment views
 * through page, fill and tap, and waits on AppRun until the loader is gone. Results are checked
 * against the backend's recorded calls and stored profiles, the local database read as
 * colon-joined texts, and dialog texts. Firebase auth is signed out before each test, so each
 * starts with no user.
 */
package lili.anime.kokkuri

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonParser
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.about.AboutActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.profile.AuthFragment
import lili.anime.kokkuri.presentation.screen.profile.ProfileActivity
import lili.anime.kokkuri.presentation.screen.profile.ProfileFragment
import lili.anime.kokkuri.presentation.screen.profile.RegisterFragment
import lili.anime.kokkuri.presentation.screen.profile.model.UserModel
import lili.anime.kokkuri.presentation.screen.search.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * One FirebaseAuth instance, used for the currentUser checks and signed out before each test.
     */
    private val auth = FirebaseAuth.getInstance()
    /**
     * A getter rather than a stored value, so it follows whatever backend AppRun holds after
     * newBackend or start; a stored copy would keep the first one.
     */
    private val backend get() = AppRun.backend

    @Before
    fun signedOut() = auth.signOut()

    /**
     * The nanoTime prefix gives a different address on each call, which is how takenMails gets two
     * distinct accounts (mail and google) from one backend.
     */
    private fun mail() = "${System.nanoTime()}u@mail.my-site.example"

    /**
     * Taps the main menu's profile button and returns the ProfileActivity that the click started,
     * as AppRun.next finds it.
     */
    private fun profile(main: MainActivity): ProfileActivity {
        main.findViewById<View>(R.id.profile).performClick()
        return AppRun.next(ProfileActivity::class.java)
    }

    /** ProfileActivity opened on its own (branch tests): a fresh backend and a token as Splash would get. */
    private fun bareProfile(): ProfileActivity {
        AppRun.newBackend(); App.token = backend.issueToken()
        return Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
    }

    /**
     * Returns the first fragment of type T that the activity's fragment manager holds and that has
     * a view, or null; a T without a view counts as not shown, which lets tests assert that a page
     * is gone.
     */
    private inline fun <reified T : Fragment> page(p: ProfileActivity): T? {
        AppRun.waitUntil { true }
        return p.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.view != null }
    }

    /**
     * Sets each (view id, text) pair on that fragment's EditText; a later call with the same ids
     * overwrites the earlier texts, which the validation loop relies on.
     */
    private fun fill(f: Fragment, vararg idText: Pair<Int, String>) = idText.forEach { f.requireView().findViewById<EditText>(it.first).setText(it.second) }
    private fun tap(f: Fragment, id: Int) = f.requireView().findViewById<View>(id).performClick()
    /**
     * The error text a TextInputLayout shows, or null when none is set, so an assert against an
     * expected string also fails when no error appeared.
     */
    private fun error(f: Fragment, id: Int) = f.requireView().findViewById<TextInputLayout>(id).error?.toString()

    /** Waits until the profile page is shown and the loader is gone. */
    private fun settled(p: ProfileActivity) = AppRun.waitUntil {
        // Both parts must hold: a profile page that is already shown while the loader is still
        // visible does not count as settled.
        page<ProfileFragment>(p) != null && p.findViewById<View>(R.id.loader).visibility != View.VISIBLE
    }

    /**
     * The register form's submit button has the id R.id.login; the !! throws if the register page
     * has no view.
     */
    private fun register(p: ProfileActivity, name: String, mail: String, password: String) {
        val reg = page<RegisterFragment>(p)!!
        fill(reg, R.id.etName to name, R.id.etEmail to mail, R.id.etPassword to password)
        tap(reg, R.id.login)
    }

    /**
     * Same steps on the sign-in page: both fields, then its login button.
     */
    private fun login(p: ProfileActivity, mail: String, password: String) {
        val login = page<AuthFragment>(p)!!
        fill(login, R.id.etEmail to mail, R.id.etPassword to password)
        tap(login, R.id.login)
    }

    /**
     * The latest dialog Robolectric recorded; it can be one that is already dismissed, so callers
     * check isShowing where it matters.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Waits until the latest dialog is showing with the expected message, checks the title only
     * when one is given, then dismisses it so the next call waits for a new dialog instead of
     * matching this one again.
     */
    private fun message(p: Activity, title: Int?, message: Int) {
        AppRun.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && dialog().text(R.id.tvMessage) == p.getString(message) }
        if (title != null) assertEquals(p.getString(title), dialog().text(R.id.tvTitle))
        dialog().dismiss()
    }

    /**
     * Taps logout, confirms with the dialog's right button, then waits until the sign-in page is
     * shown.
     */
    private fun logout(p: ProfileActivity) {
        tap(page<ProfileFragment>(p)!!, R.id.logout)
        dialog().findViewById<View>(R.id.btnDialogRight).performClick()
        AppRun.waitUntil { page<AuthFragment>(p) != null }
    }

    /** The local user lists as "id:status" / "id:status:favourite:score" texts. */
    private fun localAnime() = App.databaseAccess.getUserProfileLocal().userAnime.map { "${it.animeId}:${it.animeStatus}:${it.animeFavorite}:${it.animeScore}" }.toSet()
    /**
     * Sets are compared, so row order and duplicate rows do not affect the asserts.
     */
    private fun localSeasons() = App.databaseAccess.getUserProfileLocal().userSeason.map { "${it.seasonId}:${it.seasonStatus}" }.toSet()
    /**
     * Builds the same colon texts from the stored cloud profile: idKey, then the keys, with a
     * missing key read as "0". For example {"anime_id":"5","anime_status":3} read with the four
     * anime keys gives 5:3:0:0, matching a local row with no favourite and score 0.
     */
    private fun cloud(uid: String, list: String, idKey: String, vararg keys: String) = backend.profiles()[uid]!!.getAsJsonArray(list)
        .map { e -> (listOf(idKey) + keys).joinToString(":") { e.asJsonObject[it]?.asString ?: "0" } }.toSet()

    /** Main menu -> search -> the first anime's page. */
    private fun about(main: MainActivity): AboutActivity {
        main.findViewById<View>(R.id.searchAnime).performClick()
        val list = AppRun.next(SearchActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the search results arrive before the first row is taken.
        AppRun.waitUntil { list.adapter!!.itemCount > 0 }
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is passed through AppRun.laidOut before position 0 is asked for.
        AppRun.laidOut(list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.clLayout).performClick()
        return AppRun.next(AboutActivity::class.java)
    }

    /**
     * status indexes the ids list: 0 not selected, 1 will watch, 2 watch, 3 watched, 4 dropped, 5
     * will not watch; pickStatus(about, 3) taps llWatched, and an index above 5 throws.
     */
    private fun pickStatus(about: AboutActivity, status: Int) {
        about.findViewById<View>(R.id.llStatus).performClick()
        val ids = listOf(R.id.llNotSelected, R.id.llWillWatch, R.id.llWatch, R.id.llWatched, R.id.llDropped, R.id.llWillNotWatch)
        dialog().findViewById<View>(ids[status]).performClick()
    }

    @Test
    fun registerCreatesTheAccountRegistersTheProfileAndSyncs() {
        val p = profile(AppRun.start())
        val mail = mail()
        register(p, "Mika", mail, "secret1")
        settled(p)
        // The cloud profile is keyed by the Firebase uid the registration signed in with.
        val cloud = backend.profiles()[auth.currentUser!!.uid]!!
        assertEquals(listOf(mail, "Mika"), listOf(cloud["user_email"].asString, cloud["user_name"].asString))
        val calls = backend.calls()
        // The register call must come before the first get-profile: its index must lie in 0 until
        // the get-profile index, so a missing register (-1) or one after the sync fails the
        // assert.
        assertTrue(calls.indexOf("PUT /v1/register") in 0 until calls.indexOf("POST /v1/get-profile"))
        assertTrue(AppRun.texts(p.window.decorView).containsAll(listOf(mail, "Mika")))
    }

    @Test
    fun signInByPasswordAndPasswordResetMail() {
        val p = profile(AppRun.start())
        val mail = mail()
        register(p, "Mika", mail, "secret1"); settled(p); logout(p)
        // single() also checks that the registration created exactly one profile on this backend.
        val uid = backend.profiles().keys.single()
        val login = page<AuthFragment>(p)!!
        fill(login, R.id.etEmail to mail)
        // The reset request uses only the mail field; the sent dialog must show before sign-in
        // goes on.
        tap(login, R.id.forgetPassword)
        message(p, R.string.auth_message_sent, R.string.auth_message_sent_check_mail)
        login(p, mail, "secret1")
        settled(p)
        assertEquals(uid, auth.currentUser!!.uid)
        // Two get-profile calls: one after registering, one after this sign-in.
        assertEquals(2, backend.calls().count { it == "POST /v1/get-profile" })
        assertTrue(AppRun.texts(p.window.decorView).containsAll(listOf(mail, "Mika")))
    }

    @Test
    fun googleSignInRegistersAndSyncs() {
        val p = profile(AppRun.start())
        val mail = mail()
        tap(page<AuthFragment>(p)!!, R.id.loginGoogle)
        // The Google button starts an activity for result; the test answers that request itself,
        // putting the mail and display name into the result intent.
        val started = shadowOf(p).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.action)
        shadowOf(p).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, mail).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Gin"))
        settled(p)
        val cloud = backend.profiles()[auth.currentUser!!.uid]!!
        assertEquals(listOf(mail, "Gin"), listOf(cloud["user_email"].asString, cloud["user_name"].asString))
        assertTrue(AppRun.texts(p.window.decorView).containsAll(listOf(mail, "Gin")))
    }

    @Test
    fun syncUploadsLocalListsAndASecondDeviceGetsThem() {
        val main = AppRun.start()
        val about = about(main)
        // Status 2 (watch) is set before any sign-in, so it is stored only locally.
        pickStatus(about, 2)
        // Waits until some season in App.allSeasons has a non-zero userPositionId, so the local
        // lists are read after the status write shows there.
        AppRun.waitUntil { App.allSeasons.values.any { it.userPositionId != 0 } }
        // Snapshot taken before registering: the cloud must end up equal to it, and the second
        // start must get the same rows back.
        val anime = localAnime(); val seasons = localSeasons()
        val p = profile(main)
        val mail = mail()
        register(p, "Mika", mail, "secret1"); settled(p)
        val uid = auth.currentUser!!.uid
        assertTrue(backend.calls().containsAll(listOf("PUT /v1/put-anime-list", "PUT /v1/put-season-list")))
        assertEquals(anime, cloud(uid, "user_anime", "anime_id", "anime_status", "anime_favorite", "anime_score"))
        assertEquals(seasons, cloud(uid, "user_season", "season_id", "season_status"))
        logout(p)
        // Logout empties both local lists.
        assertEquals(emptySet<String>(), localAnime() + localSeasons())

        // start(newBackend = false) keeps the same backend and its stored profile, so this second
        // start signs in to the account the first one created.
        val p2 = profile(AppRun.start(newBackend = false))
        login(p2, mail, "secret1"); settled(p2)
        assertEquals(anime, localAnime())
        assertEquals(seasons, localSeasons())
        assertTrue(AppRun.texts(p2.window.decorView).contains("Mika"))
    }

    @Test
    fun profileRenamesSyncsAndLogsOut() {
        val p = profile(AppRun.start())
        register(p, "Mika", mail(), "secret1"); settled(p)
        val uid = auth.currentUser!!.uid
        val page = page<ProfileFragment>(p)!!
        // IME_ACTION_DONE on the name field is what sends the rename; the wait is on the cloud
        // name.
        page.requireView().findViewById<EditText>(R.id.etName).apply { setText("Aki"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        AppRun.waitUntil { backend.profiles()[uid]!!["user_name"].asString == "Aki" }
        // another device put anime 5 in the cloud: the sync button brings it here
        backend.profiles()[uid]!!.getAsJsonArray("user_anime").add(JsonParser().parse("""{"anime_id":"5","anime_status":3}"""))
        tap(page, R.id.sync)
        // Waits for the presenter's synchStart flag to be false before the local list is read.
        AppRun.waitUntil { !p.presenter.synchStart }
        // The cloud row arrives with favourite and score read as 0, giving 5:3:0:0.
        assertEquals(setOf("5:3:0:0"), localAnime())
        // The rename survives the sync: the name field still shows the new name.
        assertEquals("Aki", page.requireView().findViewById<EditText>(R.id.etName).text.toString())
        // feedback: sent, then refused with the backend down
        for ((down, message) in listOf(false to R.string.auth_message_sent_will_check, true to R.string.auth_message_sent_error)) {
            // Once stopped, the backend stays down for the rest of the test, so only the second
            // pass gets the error message.
            if (down) backend.stop()
            tap(page, R.id.sendReply)
            dialog().run { findViewById<EditText>(R.id.email).setText("mika@mail.example"); findViewById<EditText>(R.id.message).setText("Спасибо"); findViewById<View>(R.id.send).performClick() }
            message(p, null, message)
        }
        // single() checks that only the first reply reached the backend; its text carries the
        // profile marker.
        assertTrue(backend.replies().single().toString().contains("From profile"))
        // The failed send shows up as a dialog message, and AppRun.rxErrors stays empty.
        assertEquals(emptyList<Throwable>(), AppRun.rxErrors)
        logout(p)
        assertNull(auth.currentUser)
        assertEquals(emptySet<String>(), localAnime())
        // After logout the register page has a view and the profile page has none.
        assertTrue(page<RegisterFragment>(p) != null && page<ProfileFragment>(p) == null)
    }

    @Test
    fun statusScoreAndFavouriteGoToTheCloudOnlyWhileSignedIn() {
        val main = AppRun.start()
        val about = about(main)
        // The anime id comes from the intent extra the search row set, 0 if absent.
        val id = about.intent.getIntExtra(AboutActivity.ANIME_EXTRA, 0)
        val fav = about.findViewById<CheckBox>(R.id.cbFavorite)
        // Favourite while signed out: stored locally as id:0:1:0, with no PUT sent to the backend.
        fav.performClick()
        AppRun.waitUntil { App.allAnime[id]!!.anime!!.userPositionId != 0 }
        assertEquals(setOf("$id:0:1:0"), localAnime())
        assertFalse(backend.calls().any { it.startsWith("PUT") })

        val p = profile(main)
        register(p, "Mika", mail(), "secret1"); settled(p)
        val uid = auth.currentUser!!.uid
        val cloudAnime = { cloud(uid, "user_anime", "anime_id", "anime_status", "anime_favorite", "anime_score") }
        pickStatus(about, 3)
        // Status 3 (watched) while signed in; the wait is on the cloud season list becoming
        // non-empty.
        AppRun.waitUntil { cloud(uid, "user_season", "season_id", "season_status").isNotEmpty() }
        about.findViewById<View>(R.id.llScore).performClick()
        // A rating of 4 stars is stored as score 8, hence the expected row id:3:1:8.
        dialog().apply { findViewById<RatingBar>(R.id.ratingBarScore).rating = 4f; findViewById<View>(R.id.btnDialog).performClick() }
        AppRun.waitUntil { cloudAnime() == setOf("$id:3:1:8") }
        // A second tap clears the favourite, giving id:3:0:8.
        fav.performClick()
        AppRun.waitUntil { cloudAnime() == setOf("$id:3:0:8") }
        assertEquals(cloudAnime(), localAnime())
        assertEquals(cloud(uid, "user_season", "season_id", "season_status"), localSeasons())
        // The single local season entry has status 3, the same as the anime's.
        assertTrue(localSeasons().single().endsWith(":3"))
        assertTrue(backend.calls().containsAll(listOf("PUT /v1/put-anime", "PUT /v1/put-season")))
    }

    @Test
    fun formsRefuseEmptyAndMalformedFields() {
        val p = bareProfile()
        val reg = page<RegisterFragment>(p)!!
        // Each row holds mail, password, the TextInputLayout that should show the error, and its
        // string; the rows are untyped lists, hence the casts below. A blank mail gets
        // enter_email, while mika@mail, two @ signs or a one-letter last part (mail.e) get
        // enter_email_error. An empty password gets enter_password and a five-character one
        // enter_password_error.
        for ((mail, password, field, text) in listOf(
            listOf(" ", "secret1", R.id.tiEmail, R.string.enter_email), listOf("mika@mail", "secret1", R.id.tiEmail, R.string.enter_email_error),
            listOf("a@b@mail.example", "secret1", R.id.tiEmail, R.string.enter_email_error), listOf("mika@mail.e", "secret1", R.id.tiEmail, R.string.enter_email_error),
            listOf("mika@mail.example", "", R.id.tiPassword, R.string.enter_password), listOf("mika@mail.example", "abcde", R.id.tiPassword, R.string.enter_password_error))) {
            fill(reg, R.id.etEmail to mail as String, R.id.etPassword to password as String)
            tap(reg, R.id.login)
            // The assert message names the failing pair, such as "mika@mail/secret1".
            assertEquals("$mail/$password", p.getString(text as Int), error(reg, field as Int))
        }
        val login = page<AuthFragment>(p)!!
        fill(login, R.id.etEmail to "", R.id.etPassword to "secret1"); tap(login, R.id.login)
        assertEquals(p.getString(R.string.enter_email), error(login, R.id.tiEmail))
        fill(login, R.id.etEmail to "mika@mail.example", R.id.etPassword to ""); tap(login, R.id.login)
        assertEquals(p.getString(R.string.enter_password), error(login, R.id.tiPassword))
        // The reset button checks the mail format on its own: a mail without @ gets the format
        // error.
        fill(login, R.id.etEmail to "mika.mail.example"); tap(login, R.id.forgetPassword)
        assertEquals(p.getString(R.string.enter_email_error), error(login, R.id.tiEmail))
        AppRun.waitUntil { true }
        // None of the refused forms signed anyone in or reached the backend.
        assertNull(auth.currentUser)
        assertTrue(backend.calls().isEmpty())
    }

    @Test
    fun takenMailsAndWrongPasswordsShowTheirMessages() {
        val p = bareProfile()
        val mail = mail(); val google = mail()
        // The account the later steps collide with.
        register(p, "Mika", mail, "secret1"); settled(p); logout(p)
        // register with a taken e-mail and a wrong password; log in with a wrong password
        register(p, "Mika", mail, "wrong11")
        // A taken mail with a wrong password is refused with the password message under the error
        // title.
        message(p, R.string.auth_error_title, R.string.auth_error_password_is_invalid_with_google)
        login(p, mail, "wrong11")
        message(p, R.string.auth_error_something_wrong, R.string.auth_error_password_is_invalid_with_google)
        // Google sign-in for a mail that has a password account; a cancelled Google sign-in
        tap(page<AuthFragment>(p)!!, R.id.loginGoogle)
        val started = shadowOf(p).nextStartedActivityForResult.intent
        // A Google result for a mail that already has a password account.
        shadowOf(p).receiveResult(started, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, mail))
        message(p, null, R.string.auth_error_user_exist)
        // The same started request is answered again, this time with RESULT_CANCELED and no data.
        shadowOf(p).receiveResult(started, Activity.RESULT_CANCELED, null)
        message(p, null, R.string.auth_error_something_wrong)
        assertNull(auth.currentUser)
        // After both failures no one is signed in and the loader is hidden.
        assertEquals(View.GONE, p.findViewById<View>(R.id.loader).visibility)
        // a reset mail for an unknown e-mail fails without a message
        fill(page<AuthFragment>(p)!!, R.id.etEmail to mail()); tap(page<AuthFragment>(p)!!, R.id.forgetPassword)
        AppRun.waitUntil { true }
        // The latest dialog here is the message dialog dismissed earlier; no new one is showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // a Google account has no password: logging in with one fails
        shadowOf(p).receiveResult(started, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, google))
        settled(p); logout(p)
        login(p, google, "secret1")
        message(p, R.string.auth_error_something_wrong, R.string.auth_error_password_is_invalid_with_google)
        // registering a taken e-mail with its password signs in to that account
        register(p, "Mika", mail, "secret1"); settled(p)
        assertEquals(mail, auth.currentUser!!.email)
    }

    @Test
    fun registerAnswer409StillSyncsOtherErrorsShowAMessage() {
        val p = bareProfile()
        // The Firebase user exists before createUser is called, so the presenter's register call
        // runs for a signed-in user.
        auth.createUserWithEmailAndPassword(mail(), "secret1")
        val syncs = { backend.calls().count { it == "POST /v1/get-profile" } }
        p.presenter.createUser(UserModel("Mika", "", ""))
        AppRun.waitUntil { syncs() == 1 && !p.presenter.synchStart }
        // A second createUser for the same user: per the test's name the backend answers 409, yet
        // a second sync runs and no dialog shows.
        p.presenter.createUser(UserModel("Mika", "", ""))
        AppRun.waitUntil { syncs() == 2 && !p.presenter.synchStart }
        assertEquals(2, backend.calls().count { it == "PUT /v1/register" })
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        // A token the backend does not know makes the register call fail: the auth error shows, no
        // third sync runs and the loader is hidden.
        App.token = "expired"
        p.presenter.createUser(UserModel("Mika", "", ""))
        message(p, null, R.string.auth_error_auth)
        assertEquals(2, syncs())
        assertEquals(View.GONE, p.findViewById<View>(R.id.loader).visibility)
    }

    @Test
    fun syncMergesCloudAndLocalLists() {
        AppRun.newBackend(); App.token = backend.issueToken()
        val db = App.databaseAccess
        val puts = { backend.calls().filter { it.startsWith("PUT") } }
        // Calls syncWithCloud for uid-1 directly on the repository, blocking for its first value.
        val sync = { App.userProfileRepo.syncWithCloud("uid-1").blockingFirst() }
        db.setAnimeStatus(1, 2)
        sync()
        // With only anime 1 stored locally and no seasons, the first sync puts only the anime
        // list.
        assertEquals(listOf("PUT /v1/put-anime-list"), puts())
        // another device put anime 2 and season 4 in the cloud; here anime 1 is now dropped, 3 favourite, season 5 watching
        backend.profiles()["uid-1"]!!.apply {
            getAsJsonArray("user_anime").add(JsonParser().parse("""{"anime_id":"2","anime_status":1,"anime_score":7}"""))
            getAsJsonArray("user_season").add(JsonParser().parse("""{"season_id":"4","season_status":3,"season_last_num":12}"""))
        }
        db.setAnimeStatus(1, 4); db.setAnimeFavorite(3, true); db.setSeasonStatus(5, 2)
        sync()
        // Both lists are put this time, since each side has rows the other lacks; anime 1 keeps
        // the local status 4 rather than the cloud's 2, and the cloud's anime 2 and season 4 are
        // added.
        assertEquals(listOf("PUT /v1/put-anime-list", "PUT /v1/put-anime-list", "PUT /v1/put-season-list"), puts())
        val anime = setOf("1:4:0:0", "2:1:0:7", "3:0:1:0")
        assertEquals(anime, localAnime())
        assertEquals(anime, cloud("uid-1", "user_anime", "anime_id", "anime_status", "anime_favorite", "anime_score"))
        assertEquals(setOf("4:3", "5:2"), localSeasons())
        assertEquals(setOf("4:3", "5:2"), cloud("uid-1", "user_season", "season_id", "season_status"))
        // an empty device sends nothing and gets the cloud lists
        db.clearLocalProfile()
        sync()
        // Still three PUTs: the emptied device uploads nothing and takes the cloud lists back.
        assertEquals(3, puts().size)
        assertEquals(anime, localAnime())
        assertEquals(setOf("4:3", "5:2"), localSeasons())
    }
}
