/*
 * Drives the main screen: it checks the server's app version, gets or reuses an auth token, asks
 * the server which of nine data sets changed since the locally stored timestamps, and on updateDB
 * downloads each changed set in a fixed order and stores it through App.databaseAccess. The token,
 * the per-set timestamps and the rate-app settings all live in one SharedPreferences file held by
 * the companion object, whose in-memory timestamp fields are shared by every instance. findUpdate
 * must succeed before updateDB runs, because updateDB reads the mUpdateResponse that getIsUpdate
 * stores. It also decides when to show a rate-app dialog and reads notification counts for the
 * view.
 */
package lili.anime.kokkuri.presentation.screen.main

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.api.model.AnimeExtraResponse
import lili.anime.kokkuri.data.api.model.AnimeResponse
import lili.anime.kokkuri.data.api.model.AnimeSeasonsResponse
import lili.anime.kokkuri.data.api.model.AppVersionsResponse
import lili.anime.kokkuri.data.api.model.AuthorsResponse
import lili.anime.kokkuri.data.api.model.FranchiseResponse
import lili.anime.kokkuri.data.api.model.ReplacesResponse
import lili.anime.kokkuri.data.api.model.SeasonsResponse
import lili.anime.kokkuri.data.api.model.SendReplyRequest
import lili.anime.kokkuri.data.api.model.StudioResponse
import lili.anime.kokkuri.data.api.model.TagResponse
import lili.anime.kokkuri.data.api.model.TimestampRequest
import lili.anime.kokkuri.data.api.model.TokenRequest
import lili.anime.kokkuri.data.api.model.TokenResponse
import lili.anime.kokkuri.data.api.model.UpdateRequest
import lili.anime.kokkuri.data.api.model.UpdateResponse
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Utils

class MainPresenter : BasePresenter<MainView>() {
    /**
     * Set only in getIsUpdate's success branch and read by updateDB for the nine per-set flags, so
     * it stays null until a check call has succeeded.
     */
    private var mUpdateResponse: UpdateResponse? = null
    /**
     * An empty value means no token is known yet, which sends findUpdate down the getToken path
     * instead of straight to getIsUpdate.
     */
    private var token = ""

    /**
     * Loads a token saved by an earlier getToken run, so later findUpdate calls on a new instance
     * skip the token request.
     */
    init {
        if (mSettings.contains(TOKEN_KEY)) {
            token = mSettings.getString(TOKEN_KEY, "").orEmpty()
        }
    }

    /**
     * Subscribes on the io scheduler and shows a dialog only in onNext; errors and completion are
     * ignored, so a failed request leaves the screen unchanged.
     */
    fun checkAppVersion() {
        App.restApi.getLastAppVersion()
            .subscribeOn(Schedulers.io())
            .subscribe(object : DisposableObserver<AppVersionsResponse>() {

                // Example: a server version of 22 shows the dialog, while 21 or lower does not.
                override fun onNext(value: AppVersionsResponse) {
                    Log.e("Tags", "onNext")
                    // 21 is the installed version code
                    if (21 < value.version) {
                        mView.showUpdateAppDialog(value)
                    }
                }

                override fun onError(e: Throwable) {

                }

                override fun onComplete() {
                }
            })
    }

    /**
     * Both branches end in getIsUpdate with App.token set, because getIsUpdate builds its Bearer
     * header from App.token, not from this instance's token field.
     */
    fun findUpdate() {
        if (token.isEmpty()) {
            getToken()
        } else {
            App.token = token
            getIsUpdate()
        }
    }

    /**
     * Only reads state: the stored never-show flag wins, and otherwise the stored enter count
     * decides. The count is written only through updateTimestampAppEnterCount by the caller;
     * nothing here increments it.
     */
    fun checkRaitApp() {
        if (mSettings.contains(TIMESTAMP_NEVER_SHOW_RAIT_APP)) {
            // Values go into companion fields, so once read they stay in memory for the process
            // even if the key is later removed.
            timestampNeverShowRaitApp = mSettings.getBoolean(TIMESTAMP_NEVER_SHOW_RAIT_APP, false)
        }

        if (!timestampNeverShowRaitApp) {
            if (mSettings.contains(TIMESTAMP_APP_ENTER_COUNT)) {
                timestampAppEnterCount =
                    mSettings.getInt(TIMESTAMP_APP_ENTER_COUNT, 0)
            }

            // Example: a stored count of 7 shows the dialog, 6 does not; with no stored key the
            // in-memory default of 1 never reaches it.
            if (timestampAppEnterCount > 6) {
                mView.showRaitAppDialog()
            }
        }
    }

    /**
     * After this is saved, the next checkRaitApp call reads true and skips the counter check
     * entirely.
     */
    fun updateTimestampNeverShowRaitApp() {
        saveNewTimeStamp(TIMESTAMP_NEVER_SHOW_RAIT_APP, true)
    }

    /**
     * Stores the given count as is; any increment is up to the caller.
     */
    fun updateTimestampAppEnterCount(count: Int) {
        saveNewTimeStamp(TIMESTAMP_APP_ENTER_COUNT, count)
    }

    /**
     * Requests a fresh token on the io scheduler. onNext keeps it in the field and in preferences,
     * and the follow-up update check runs from onComplete. On error nothing further happens, so no
     * update check is made in that run.
     */
    private fun getToken() {
        App.restApi.getToken(TokenRequest())
            .subscribeOn(Schedulers.io())
            .subscribe(object : DisposableObserver<TokenResponse>() {
                override fun onNext(value: TokenResponse) {
                    token = value.token
                    val editor = mSettings.edit()
                    editor.putString(TOKEN_KEY, token)
                    editor.apply()
                }

                // Continuing here rather than in onNext means getIsUpdate runs only after the
                // token stream has ended successfully and App.token holds the new value.
                override fun onComplete() {
                    App.token = token
                    getIsUpdate()
                }

                override fun onError(e: Throwable) {
                }
            })
    }

    /**
     * Does nothing without a connection. Otherwise it refreshes each in-memory timestamp from
     * preferences where a value is stored (keeping the current value otherwise) and sends all nine
     * in a single UpdateRequest.
     */
    private fun getIsUpdate() {
        if (Utils.hasConnection(context)) {
            if (mSettings.contains(TIMESTAMP_TAG_KEY)) {
                // The elvis fallback keeps the current field value if getString returns null for
                // the key.
                timestampTag = mSettings.getString(TIMESTAMP_TAG_KEY, defaultTimeStamp) ?: timestampTag
            }
            if (mSettings.contains(TIMESTAMP_ANIME_KEY)) {
                timestampAnime = mSettings.getString(TIMESTAMP_ANIME_KEY, defaultTimeStamp) ?: timestampAnime
            }
            if (mSettings.contains(TIMESTAMP_AUTHORS_KEY)) {
                timestampAuthors = mSettings.getString(TIMESTAMP_AUTHORS_KEY, defaultTimeStamp) ?: timestampAuthors
            }
            if (mSettings.contains(TIMESTAMP_STUDIOUS_KEY)) {
                timestampStudious = mSettings.getString(TIMESTAMP_STUDIOUS_KEY, defaultTimeStamp) ?: timestampStudious
            }
            if (mSettings.contains(TIMESTAMP_ANIME_EXTRA_KEY)) {
                timestampAnimeExtra = mSettings.getString(TIMESTAMP_ANIME_EXTRA_KEY, defaultTimeStamp) ?: timestampAnimeExtra
            }
            if (mSettings.contains(TIMESTAMP_SEASONS_KEY)) {
                timestampSeasons = mSettings.getString(TIMESTAMP_SEASONS_KEY, defaultTimeStamp) ?: timestampSeasons
            }
            if (mSettings.contains(TIMESTAMP_REPLACES_KEY)) {
                timestampReplaces = mSettings.getString(TIMESTAMP_REPLACES_KEY, defaultTimeStamp) ?: timestampReplaces
            }
            if (mSettings.contains(TIMESTAMP_ANIME_SEASONS_KEY)) {
                timestampAnimeSeasons = mSettings.getString(TIMESTAMP_ANIME_SEASONS_KEY, defaultTimeStamp) ?: timestampAnimeSeasons
            }
            if (mSettings.contains(TIMESTAMP_FRANCHISE_KEY)) {
                timestampFranchise = mSettings.getString(TIMESTAMP_FRANCHISE_KEY, defaultTimeStamp) ?: timestampFranchise
            }
            // The 2-second timeout sends a slow response into the error branch, which the view
            // treats the same as a finished update.
            connect(
                App.restApi
                    .getCheck(
                        UpdateRequest(
                            timestampTag,
                            timestampAnime,
                            timestampAuthors,
                            timestampStudious,
                            timestampAnimeExtra,
                            timestampSeasons,
                            timestampReplaces,
                            timestampAnimeSeasons,
                            timestampFranchise
                        ), "Bearer " + App.token
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2, TimeUnit.SECONDS)
                    .subscribe({
                        // The stored response is what updateDB later walks. The button appears
                        // when at least one of the nine flags is true; when all are false, nothing
                        // is sent to the view.
                        mUpdateResponse = it
                        if (it.animeUpdate || it.tagUpdate || it.authorsUpdate || it.studiousUpdate || it.animeExtraUpdate || it.seasonsUpdate || it.replacesUpdate || it.animeSeasonsUpdate || it.franchiseUpdate) {
                            mView.showUpdateBtn()
                        }
                    }, {
                        // Failures and timeouts both call finishUpdate(true) on the view, the same
                        // signal updateDB sends on success.
                        Log.e("errroror", "" + it.message)
                        mView.finishUpdate(true)
                    })
            )

        }
    }

    /**
     * Runs the nine sets in a fixed chain: tags, anime, authors, studious, anime extra, seasons,
     * replaces, anime seasons, franchise. In each step, flatMap either calls the API with the
     * stored timestamp or emits an empty list, depending on that set's flag. Map then saves a
     * non-empty list, stores the returned timestamp, and emits the next set's flag, so the sets
     * download one after another. Any error stops the chain; timestamps saved by earlier steps
     * stay in preferences, so a retry asks those sets only for newer changes.
     */
    fun updateDB() {
        connect(
            Observable.just(mUpdateResponse!!.tagUpdate)
                .timeout(100, TimeUnit.SECONDS)
                .flatMap {
                    // Rereads the stored timestamp so the request covers only changes after the
                    // last successfully saved batch.
                    if (it) {
                        if (mSettings.contains(TIMESTAMP_TAG_KEY)) {
                            timestampTag = mSettings.getString(TIMESTAMP_TAG_KEY, defaultTimeStamp) ?: timestampTag
                        }
                        App.restApi.getTagsList(TimestampRequest(timestampTag), "Bearer " + App.token)
                    } else {
                        Observable.just(ArrayList<TagResponse>())
                    }
                }
                .map { tagResponses ->
                    if (tagResponses.isNotEmpty()) {
                        // The save call returns the timestamp to record; when it returns an empty
                        // string, the key keeps its previous value and the same range is requested
                        // again next time.
                        val newTimestamp = App.databaseAccess.saveTagsList(tagResponses)
                        if (newTimestamp.length > 0) {
                            saveNewTimeStamp(TIMESTAMP_TAG_KEY, newTimestamp)
                        }
                    }
                    // Emits the next set's flag to drive the following flatMap; the same hand-off
                    // is repeated after every later step.
                    mUpdateResponse?.animeUpdate
                }
                .timeout(300, TimeUnit.SECONDS)
                .flatMap {
                    // Each timeout counts from subscription to the first item it sees, so the
                    // 300-second timeout before this step bounds the tags download and save.
                    if (it!!) {
                        if (mSettings.contains(TIMESTAMP_ANIME_KEY)) {
                            timestampAnime = mSettings.getString(TIMESTAMP_ANIME_KEY, defaultTimeStamp) ?: timestampAnime
                        }
                        App.restApi.getAnimeList(TimestampRequest(timestampAnime), "Bearer " + App.token)
                    } else {
                        Observable.just(ArrayList<AnimeResponse>())
                    }
                }
                .map { animeResponses ->
                    if (animeResponses.isNotEmpty()) {
                        // Anime timestamps follow the same rule as tags: only a non-empty result
                        // from saveAnimeList moves TIMESTAMP_ANIME_KEY forward.
                        val newTimestamp = App.databaseAccess.saveAnimeList(animeResponses)
                        if (newTimestamp.isNotEmpty()) {
                            saveNewTimeStamp(TIMESTAMP_ANIME_KEY, newTimestamp)
                        }
                    }
                    mUpdateResponse?.authorsUpdate
                }
                .timeout(300, TimeUnit.SECONDS)
                .flatMap {
                    if (it!!) {
                        if (mSettings.contains(TIMESTAMP_AUTHORS_KEY)) {
                            timestampAuthors = mSettings.getString(TIMESTAMP_AUTHORS_KEY, defaultTimeStamp) ?: timestampAuthors
                        }
                        App.restApi.getAuthorsList(TimestampRequest(timestampAuthors), "Bearer " + App.token)
                    } else {
                        Observable.just(ArrayList<AuthorsResponse>())
                    }
                }
                .map { authorsResponses ->
                    if (authorsResponses.isNotEmpty()) {
                        val newTimestamp = App.databaseAccess.saveAuthorsList(authorsResponses)
                        if (newTimestamp.isNotEmpty()) {
                            saveNewTimeStamp(TIMESTAMP_AUTHORS_KEY, newTimestamp)
                        }
                    }
                    mUpdateResponse?.studiousUpdate
                }
                .timeout(300, TimeUnit.SECONDS)
                .flatMap {
                    if (it!!) {
                        if (mSettings.contains(TIMESTAMP_STUDIOUS_KEY)) {
                            timestampStudious = mSettings.getString(TIMESTAMP_STUDIOUS_KEY, defaultTimeStamp) ?: timestampStudious
                        }
                        App.restApi.getStudiousList(TimestampRequest(timestampStudious), "Bearer " + App.token)
                    } else {
                        Observable.just(ArrayList<StudioResponse>())
                    }
                }
                .map { studiousResponses ->
                    if (studiousResponses.isNotEmpty()) {
                        val newTimestamp = App.databaseAccess.saveStudiousList(studiousResponses)
                        if (newTimestamp.isNotEmpty()) {
                            saveNewTimeStamp(TIMESTAMP_STUDIOUS_KEY, newTimestamp)
                        }
                    }
                    mUpdateResponse?.animeExtraUpdate
                }
                .timeout(300, TimeUnit.SECONDS)
                .flatMap {
                    if (it!!) {
                        if (mSettings.contains(TIMESTAMP_ANIME_EXTRA_KEY)) {
                            timestampAnimeExtra = mSettings.getString(TIMESTAMP_ANIME_EXTRA_KEY, defaultTimeStamp) ?: timestampAnimeExtra
                        }
                        App.restApi.getAnimeExtraList(TimestampRequest(timestampAnimeExtra), "Bearer " + App.token)
                    } else {
                        Observable.just(ArrayList<AnimeExtraResponse>())
                    }
                }
                .map { animeExtraResponses ->
                    if (animeExtraResponses.isNotEmpty()) {
                        val newTimestamp = App.databaseAccess.saveAnimeExtraList(animeExtraResponses)
                        if (newTimestamp.isNotEmpty()) {
                            saveNewTimeStamp(TIMESTAMP_ANIME_EXTRA_KEY, newTimestamp)
                        }
                    }
                    mUpdateResponse?.seasonsUpdate
                }
                .timeout(300, TimeUnit.SECONDS)
                .flatMap {
                    if (it!!) {
                        if (mSettings.contains(TIMESTAMP_SEASONS_KEY)) {
                            timestampSeasons = mSettings.getString(TIMESTAMP_SEASONS_KEY, defaultTimeStamp) ?: timestampSeasons
                        }
                        App.restApi.getSeasonsList(TimestampRequest(timestampSeasons), "Bearer " + App.token)
                    } else {
                        Observable.just(ArrayList<SeasonsResponse>())
                    }
                }
                .map { seasonsResponses ->
                    if (seasonsResponses.isNotEmpty()) {
                        val newTimestamp = App.databaseAccess.saveSeasonList(seasonsResponses)
                        if (newTimestamp.isNotEmpty()) {
                            saveNewTimeStamp(TIMESTAMP_SEASONS_KEY, newTimestamp)
                        }
                    }
                    mUpdateResponse?.replacesUpdate
                }
                .timeout(100, TimeUnit.SECONDS)
                .flatMap {
                    // Because the timeout just before this step counts from subscription, its 100
                    // seconds bound all six earlier steps together, not just the seasons step.
                    if (it!!) {
                        if (mSettings.contains(TIMESTAMP_REPLACES_KEY)) {
                            timestampReplaces = mSettings.getString(TIMESTAMP_REPLACES_KEY, defaultTimeStamp) ?: timestampReplaces
                        }
                        App.restApi.getReplacesList(TimestampRequest(timestampReplaces), "Bearer " + App.token)
                    } else {
                        Observable.just(ArrayList<ReplacesResponse>())
                    }
                }
                .map { replaceResponses ->
                    if (replaceResponses.isNotEmpty()) {
                        val newTimestamp = App.databaseAccess.saveReplaceList(replaceResponses)
                        if (newTimestamp.isNotEmpty()) {
                            saveNewTimeStamp(TIMESTAMP_REPLACES_KEY, newTimestamp)
                        }
                    }
                    mUpdateResponse?.animeSeasonsUpdate
                }
                .timeout(300, TimeUnit.SECONDS)
                .flatMap {
                    if (it!!) {
                        if (mSettings.contains(TIMESTAMP_ANIME_SEASONS_KEY)) {
                            timestampAnimeSeasons = mSettings.getString(TIMESTAMP_ANIME_SEASONS_KEY, defaultTimeStamp) ?: timestampAnimeSeasons
                        }
                        App.restApi.getAnimeSeasonsList(TimestampRequest(timestampAnimeSeasons), "Bearer " + App.token)
                    } else {
                        Observable.just(ArrayList<AnimeSeasonsResponse>())
                    }
                }
                .map { animeSeasonsResponses ->
                    if (animeSeasonsResponses.isNotEmpty()) {
                        val newTimestamp = App.databaseAccess.saveAnimeSeasonsList(animeSeasonsResponses)
                        if (newTimestamp.isNotEmpty()) {
                            saveNewTimeStamp(TIMESTAMP_ANIME_SEASONS_KEY, newTimestamp)
                        }
                    }
                    mUpdateResponse?.franchiseUpdate
                }
                .timeout(300, TimeUnit.SECONDS)
                .flatMap {
                    if (it!!) {
                        if (mSettings.contains(TIMESTAMP_FRANCHISE_KEY)) {
                            timestampFranchise = mSettings.getString(TIMESTAMP_FRANCHISE_KEY, defaultTimeStamp) ?: timestampFranchise
                        }
                        App.restApi.getFranchiseList(TimestampRequest(timestampFranchise), "Bearer " + App.token)
                    } else {
                        Observable.just(ArrayList<FranchiseResponse>())
                    }
                }
                .map { franchiseResponses ->
                    if (franchiseResponses.isNotEmpty()) {
                        // This last map emits an empty string only so that the subscriber's
                        // success branch runs once the franchise step has finished.
                        val newTimestamp = App.databaseAccess.saveFranchiseList(franchiseResponses)
                        if (newTimestamp.isNotEmpty()) {
                            saveNewTimeStamp(TIMESTAMP_FRANCHISE_KEY, newTimestamp)
                        }
                    }
                    ""
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Reached only after all nine steps complete on the main thread.
                    finishUpdate(true)
                }, {
                    // Any API, save or timeout error in any step ends here; sets saved before the
                    // failure stay stored.
                    finishUpdate(false)
                })
        )
    }

    /**
     * Shared by updateDB's two outcomes so the view gets one finishing call per run.
     */
    private fun finishUpdate(isSuccess: Boolean) {
        mView.finishUpdate(isSuccess)
    }

    fun goToAnimeFromVk(animeId: Int) {
        // The view gets both the id and whether the local database already holds that anime.
        mView.goToAnimeFromVk(animeId, App.databaseAccess.hasAnimeId(animeId))
    }

    fun showNotifications() {
        // Both counts are read synchronously on the calling thread before the view is updated.
        val newNotificationsCount = App.databaseAccess.getNewNotificationsCount()
        val allNotificationsCount = App.databaseAccess.getAllNotificationsCount()
        mView.showNotifications(newNotificationsCount, allNotificationsCount)
    }

    fun showAllNotifications(): Boolean {
        val count = App.databaseAccess.getNewNotificationsCount()
        // Returns true when there are no new notifications, which includes a zero or negative
        // count.
        return count <= 0
    }

    fun sendReply(reply: SendReplyRequest) {
        App.restApi.sendReply(reply)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                Log.e("-=====>>>", " " + it.message)
                mView.showMessage(R.string.auth_message_sent_error)
            }
            .doOnComplete {
                mView.showMessage(R.string.auth_message_sent, R.string.auth_message_sent_will_check, R.string.ok_button)
            }
            .subscribe({}, {})
    }

    companion object {
        /**
         * Captured when the companion is first used, so App.instance must already be initialized
         * by then.
         */
        private val context: Context = App.instance.applicationContext
        private const val APP_PREFERENCES = "animesettings"
        /**
         * Sent for any data set that has no stored timestamp yet, so the first check asks the
         * server relative to this fixed value.
         */
        private const val defaultTimeStamp = "2020-06-27 14:35:00"

        /**
         * One private preferences file shared by every presenter instance; all keys below are
         * stored in it.
         */
        var mSettings: SharedPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)

        private const val TIMESTAMP_NEVER_SHOW_RAIT_APP = "timestamp_never_show_rait_app"
        private const val TIMESTAMP_APP_ENTER_COUNT = "timestamp_app_enter_count"
        /**
         * In-memory copy of the never-show flag, loaded only by checkRaitApp.
         */
        private var timestampNeverShowRaitApp: Boolean = false

        private const val TOKEN_KEY = "token"
        private const val TIMESTAMP_TAG_KEY = "timestamp_tag"
        private const val TIMESTAMP_ANIME_KEY = "timestamp_anime"
        private const val TIMESTAMP_AUTHORS_KEY = "timestamp_authors"
        private const val TIMESTAMP_ANIME_EXTRA_KEY = "timestamp_anime_extra"
        private const val TIMESTAMP_STUDIOUS_KEY = "timestamp_studious"
        private const val TIMESTAMP_SEASONS_KEY = "timestamp_seasons"
        private const val TIMESTAMP_REPLACES_KEY = "timestamp_replaces"
        private const val TIMESTAMP_ANIME_SEASONS_KEY = "timestamp_anime_seasons"
        private const val TIMESTAMP_FRANCHISE_KEY = "timestamp_anime_franchise"

        /**
         * These fields are refreshed from preferences before each request; the timestamps returned
         * by the save calls go only to preferences, not into these fields.
         */
        @JvmField
        var timestampAnime: String = defaultTimeStamp
        @JvmField
        var timestampTag: String = defaultTimeStamp
        @JvmField
        var timestampAuthors: String = defaultTimeStamp
        @JvmField
        var timestampStudious: String = defaultTimeStamp
        @JvmField
        var timestampAnimeExtra: String = defaultTimeStamp
        @JvmField
        var timestampSeasons: String = defaultTimeStamp
        @JvmField
        var timestampReplaces: String = defaultTimeStamp
        @JvmField
        var timestampAnimeSeasons: String = defaultTimeStamp
        @JvmField
        var timestampFranchise: String = defaultTimeStamp
        /**
         * Used when no count is stored; with the threshold of more than 6, this default never
         * triggers the dialog.
         */
        private var timestampAppEnterCount: Int = 1

        /**
         * The three overloads differ only in value type; apply updates the in-memory preferences
         * at once and writes to disk in the background, so a later getString in the same chain
         * already sees the new value.
         */
        private fun saveNewTimeStamp(timeStampName: String, timeStamp: String) {
            val editor = mSettings.edit()
            editor.putString(timeStampName, timeStamp)
            editor.apply()
        }

        private fun saveNewTimeStamp(timeStampName: String, timeStamp: Boolean) {
            val editor = mSettings.edit()
            editor.putBoolean(timeStampName, timeStamp)
            editor.apply()
        }

        private fun saveNewTimeStamp(timeStampName: String, timeStamp: Int) {
            val editor = mSettings.edit()
            editor.putInt(timeStampName, timeStamp)
            editor.apply()
        }
    }
}
