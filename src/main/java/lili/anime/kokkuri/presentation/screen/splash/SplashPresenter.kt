/*
 * Runs the splash-screen startup sequence: it counts app launches, gets an auth token (from shared
 * preferences or from the server), asks the server which of nine data groups changed since their
 * stored timestamps, and downloads and saves only the changed groups before loading local data and
 * finishing the splash. Control flows from updateTimestampAppEnterCount to findUpdate, then
 * getToken (only when no token is stored), getIsUpdate, updateDB and finally getAllAnime. Each
 * failure, timeout or missing connection jumps straight to getAllAnime, which calls finishSplash
 * on success or error. Counters and timestamps live in companion-object fields shared by all
 * instances and persisted under the keys declared there.
 */
package lili.anime.kokkuri.presentation.screen.splash

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import lili.anime.kokkuri.data.api.model.AnimeExtraResponse
import lili.anime.kokkuri.data.api.model.AnimeResponse
import lili.anime.kokkuri.data.api.model.AnimeSeasonsResponse
import lili.anime.kokkuri.data.api.model.AuthorsResponse
import lili.anime.kokkuri.data.api.model.FranchiseResponse
import lili.anime.kokkuri.data.api.model.ReplacesResponse
import lili.anime.kokkuri.data.api.model.SeasonsResponse
import lili.anime.kokkuri.data.api.model.StudioResponse
import lili.anime.kokkuri.data.api.model.TagResponse
import lili.anime.kokkuri.data.api.model.TimestampRequest
import lili.anime.kokkuri.data.api.model.TokenRequest
import lili.anime.kokkuri.data.api.model.TokenResponse
import lili.anime.kokkuri.data.api.model.UpdateRequest
import lili.anime.kokkuri.data.api.model.UpdateResponse
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter

/**
 * Presenter for SplashView; mView and connect come from BasePresenter.
 */
class SplashPresenter : BasePresenter<SplashView>() {

    /**
     * Result of the last update check. updateDB reads its flags with !!, so updateDB must only run
     * after getIsUpdate's success handler has set this field.
     */
    private var mUpdateResponse: UpdateResponse? = null
    /**
     * Checks Wi-Fi first, then mobile, then whatever network is active, and returns true as soon
     * as one reports connected. It returns false only when all three lookups are null or
     * disconnected. It uses the companion's application context, so it does not need an attached
     * view.
     */
    private fun hasConnection(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var networkInfo: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (networkInfo != null && networkInfo.isConnected) {
            return true
        }
        networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        if (networkInfo != null && networkInfo.isConnected) {
            return true
        }
        networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    companion object {
        /**
         * Launch-counter state kept in the companion, so it outlives any single presenter for the
         * life of the process. The flag is loaded from preferences only when its key exists.
         */
        private var timestampNeverShowRaitApp = false
        private var timestampAppEnterCount = 0
        private const val TIMESTAMP_APP_ENTER_COUNT = "timestamp_app_enter_count"
        private const val TIMESTAMP_NEVER_SHOW_RAIT_APP = "timestamp_never_show_rait_app"
        /**
         * Companion properties initialise in declaration order, so context must come before
         * mSettings, which is opened from it. App.instance must already be set when this class is
         * first used.
         */
        private var context: Context = App.instance.applicationContext
        private const val APP_PREFERENCES = "animesettings"
        private var mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)
        /**
         * Preference keys for the per-group last-sync timestamps. Each key is read in getIsUpdate
         * and written by saveNewTimeStamp after that group's data is saved.
         */
        private const val TIMESTAMP_ANIME_KEY = "timestamp_anime"
        private const val TIMESTAMP_TAG_KEY = "timestamp_tag"
        private const val TIMESTAMP_AUTHORS_KEY = "timestamp_authors"
        private const val TIMESTAMP_STUDIOUS_KEY = "timestamp_studious"
        private const val TIMESTAMP_ANIME_EXTRA_KEY = "timestamp_anime_extra"
        private const val TIMESTAMP_SEASONS_KEY = "timestamp_seasons"
        private const val TIMESTAMP_REPLACES_KEY = "timestamp_replaces"
        private const val TIMESTAMP_ANIME_SEASONS_KEY = "timestamp_anime_seasons"
        private const val TIMESTAMP_FRANCHISE_KEY = "timestamp_anime_franchise"
        private const val TOKEN_KEY = "token"
        /**
         * Request timestamp for any group whose key has never been stored.
         */
        private const val defaultTimeStamp = "2020-06-27 14:35:00"
        /**
         * In-memory timestamps shared across instances. updateDB builds its requests from these
         * fields, not from preferences.
         */
        private var timestampStudious = defaultTimeStamp
        private var timestampAnime = defaultTimeStamp
        private var timestampTag = defaultTimeStamp
        private var timestampAuthors = defaultTimeStamp
        private var timestampAnimeExtra = defaultTimeStamp
        private var timestampSeasons = defaultTimeStamp
        private var timestampReplaces = defaultTimeStamp
        private var timestampAnimeSeasons = defaultTimeStamp
        private var timestampFranchise = defaultTimeStamp
    }


    /**
     * Read once when the presenter is built. With no stored token this is the empty default, which
     * isNullOrEmpty in findUpdate treats the same as null.
     */
    private var token = mSettings.getString(TOKEN_KEY, "")


    /**
     * Shows the loader, bumps the stored launch count unless the never-show flag is set, then
     * starts the sync. Example: a stored count of 4 becomes 5 and is written back. With no stored
     * key, the in-memory value (0 at first) is used, so the first launch writes 1.
     */
    fun updateTimestampAppEnterCount() {
        mView.showLoader(true)
        if (mSettings.contains(TIMESTAMP_NEVER_SHOW_RAIT_APP)) {
            timestampNeverShowRaitApp = mSettings.getBoolean(TIMESTAMP_NEVER_SHOW_RAIT_APP, false)
        }
        // Once the flag is true, the count stays frozen at its last stored value.
        if (!timestampNeverShowRaitApp) {
            if (mSettings.contains(TIMESTAMP_APP_ENTER_COUNT)) {
                timestampAppEnterCount = mSettings.getInt(TIMESTAMP_APP_ENTER_COUNT, 0)
            }
            timestampAppEnterCount = timestampAppEnterCount + 1
            val editor = mSettings.edit()
            editor.putInt(TIMESTAMP_APP_ENTER_COUNT, timestampAppEnterCount)
            editor.apply()
        }
        findUpdate()
    }

    private fun findUpdate() {
        // A stored token is published to App.token before getIsUpdate, because every later request
        // sends it in the Bearer header.
        if (token.isNullOrEmpty()) getToken() else {
            App.token = token
            getIsUpdate()
        }
    }

    /**
     * Requests a new token on the io scheduler with a 2-second limit. On success it stores and
     * publishes the token and continues to getIsUpdate. On any error or timeout it skips the
     * server check and loads local data. There is no observeOn here, so these callbacks run off
     * the main thread; the later stages switch to the main thread themselves.
     */
    private fun getToken() {
        val disposable = App.restApi
            .getToken(TokenRequest())
            .subscribeOn(Schedulers.io())
            .timeout(2, TimeUnit.SECONDS)
            .subscribe({ tokenResponse: TokenResponse ->
                token = tokenResponse.token
                // Persisting the token lets findUpdate skip this request on later launches.
                val editor = mSettings.edit()
                editor.putString(TOKEN_KEY, token)
                editor.apply()
                App.token = token
                getIsUpdate()
            }, { getAllAnime() })
        connect(disposable)
    }

    /**
     * Reads replacements, then all anime, then all seasons from the local database in order, since
     * each flatMap starts only when the previous observable emits. The work runs on the
     * computation scheduler and the handlers on the main thread. The emitted values are ignored,
     * and finishSplash is called from the onNext handler for each item the seasons observable
     * emits.
     */
    private fun getAllAnime() {

        App.databaseAccess.getReplacementsObservable()
            .flatMap { App.databaseAccess.getAllAnimeObservable() }
            .flatMap { App.databaseAccess.getAllSeasonsObservable() }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mView.finishSplash()
            },
                {
                    // The error path also ends the splash, so a database failure does not leave
                    // the loader showing.
                    mView.finishSplash()
                })
    }

    /**
     * With no connection it goes straight to the local load. Otherwise it sends all nine
     * timestamps and the bearer token to the check endpoint with a 2-second limit, and handles the
     * result on the main thread.
     */
    private fun getIsUpdate() {
        if (hasConnection()) {
            if (mSettings.contains(TIMESTAMP_TAG_KEY)) {
                timestampTag = mSettings.getString(TIMESTAMP_TAG_KEY, defaultTimeStamp)!!
            }
            if (mSettings.contains(TIMESTAMP_ANIME_KEY)) {
                timestampAnime = mSettings.getString(TIMESTAMP_ANIME_KEY, defaultTimeStamp)!!
            }
            if (mSettings.contains(TIMESTAMP_AUTHORS_KEY)) {
                timestampAuthors = mSettings.getString(TIMESTAMP_AUTHORS_KEY, defaultTimeStamp)!!
            }
            if (mSettings.contains(TIMESTAMP_STUDIOUS_KEY)) {
                timestampStudious = mSettings.getString(TIMESTAMP_STUDIOUS_KEY, defaultTimeStamp)!!
            }
            if (mSettings.contains(TIMESTAMP_ANIME_EXTRA_KEY)) {
                timestampAnimeExtra =
                    mSettings.getString(TIMESTAMP_ANIME_EXTRA_KEY, defaultTimeStamp)!!
            }
            if (mSettings.contains(TIMESTAMP_SEASONS_KEY)) {
                timestampSeasons = mSettings.getString(TIMESTAMP_SEASONS_KEY, defaultTimeStamp)!!
            }
            if (mSettings.contains(TIMESTAMP_REPLACES_KEY)) {
                timestampReplaces = mSettings.getString(TIMESTAMP_REPLACES_KEY, defaultTimeStamp)!!
            }
            if (mSettings.contains(TIMESTAMP_ANIME_SEASONS_KEY)) {
                timestampAnimeSeasons =
                    mSettings.getString(TIMESTAMP_ANIME_SEASONS_KEY, defaultTimeStamp)!!
            }
            if (mSettings.contains(TIMESTAMP_FRANCHISE_KEY)) {
                timestampFranchise =
                    mSettings.getString(TIMESTAMP_FRANCHISE_KEY, defaultTimeStamp)!!
            }
            // Only timestamps whose keys already exist are read back; others keep their in-memory
            // value, which starts as defaultTimeStamp.
            val disposable = App.restApi.getCheck(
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
                ),
                "Bearer " + App.token
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .subscribe({ updateResponse: UpdateResponse ->
                    mUpdateResponse = updateResponse
                    // Downloading is skipped only when all nine flags are false. A single true
                    // flag sends control to updateDB, which then fetches only the flagged groups.
                    // Example: if only seasonsUpdate is true, updateDB runs and the other eight
                    // groups pass through as empty lists.
                    if (updateResponse.animeUpdate == false &&
                        updateResponse.tagUpdate == false &&
                        updateResponse.authorsUpdate == false &&
                        updateResponse.studiousUpdate == false &&
                        updateResponse.animeExtraUpdate == false &&
                        updateResponse.seasonsUpdate == false &&
                        updateResponse.replacesUpdate == false &&
                        updateResponse.animeSeasonsUpdate == false &&
                        updateResponse.franchiseUpdate == false
                    ) {
                        getAllAnime()
                    } else
                        updateDB()
                }, {
                    // Any check failure or timeout falls back to the local data already on the
                    // device.
                    getAllAnime()
                })
            connect(disposable)
        } else getAllAnime()
    }


    /**
     * Chains the nine groups in a fixed order: tag, anime, authors, studious, anime extra,
     * seasons, replaces, anime seasons, franchise. Each flatMap either calls that group's endpoint
     * with its timestamp or emits an empty list. Each map saves non-empty results and emits the
     * next group's flag. Each timeout raises an error if its upstream has not emitted in time. An
     * error ends the chain, but groups already saved keep their new stored timestamps.
     */
    private fun updateDB() {
        val disposable = Observable.just(mUpdateResponse!!.tagUpdate)
            .timeout(1, TimeUnit.SECONDS)
            .flatMap {
                // When the flag is false, an empty list is emitted so the following map skips
                // saving and only passes the next flag along.
                if (it) {
                    App.restApi.getTagsList(
                        TimestampRequest(timestampTag),
                        "Bearer " + App.token
                    )
                } else
                    Observable.just(ArrayList<TagResponse>())
            }
            .map { response: ArrayList<TagResponse> ->
                if (!response.isEmpty()) {
                    // The database layer returns a timestamp after saving. An empty string stores
                    // nothing, so the group keeps its previous timestamp for the next check.
                    val responseTimestamp: String = App.databaseAccess.saveTagsList(response)
                    if (responseTimestamp.isNotEmpty())
                        saveNewTimeStamp(TIMESTAMP_TAG_KEY, responseTimestamp)
                }
                // The value emitted here is the anime flag, which decides whether the next flatMap
                // calls the server.
                mUpdateResponse!!.animeUpdate
            }
            .timeout(10, TimeUnit.SECONDS)
            .flatMap {
                if (it) {
                    App.restApi.getAnimeList(
                        TimestampRequest(timestampAnime), "Bearer " + App.token
                    )
                } else
                    Observable.just(ArrayList<AnimeResponse>())
            }
            .map { response: ArrayList<AnimeResponse> ->
                if (!response.isEmpty()) {
                    // Same save-then-record-timestamp step as for tags, for the anime group.
                    val responseTimestamp: String = App.databaseAccess.saveAnimeList(response)
                    if (responseTimestamp.isNotEmpty())
                        saveNewTimeStamp(TIMESTAMP_ANIME_KEY, responseTimestamp)
                }
                // Passes the authors flag on to the next stage.
                mUpdateResponse!!.authorsUpdate
            }
            .timeout(5, TimeUnit.SECONDS)
            .flatMap {
                if (it) {
                    App.restApi.getAuthorsList(
                        TimestampRequest(timestampAuthors),
                        "Bearer " + App.token
                    )
                } else
                    Observable.just(ArrayList<AuthorsResponse>())
            }
            .map { response: ArrayList<AuthorsResponse> ->
                if (!response.isEmpty()) {
                    // Authors are saved only when the server returned rows.
                    val responseTimestamp: String = App.databaseAccess.saveAuthorsList(response)
                    if (responseTimestamp.isNotEmpty())
                        saveNewTimeStamp(TIMESTAMP_AUTHORS_KEY, responseTimestamp)
                }
                // Passes the studious flag on to the next stage.
                mUpdateResponse!!.studiousUpdate
            }
            .timeout(5, TimeUnit.SECONDS)
            .flatMap {
                if (it) {
                    App.restApi.getStudiousList(
                        TimestampRequest(timestampStudious),
                        "Bearer " + App.token
                    )
                } else
                    Observable.just(ArrayList<StudioResponse>())
            }
            .map { response: ArrayList<StudioResponse> ->
                if (!response.isEmpty()) {
                    // Studious rows are saved and their timestamp recorded the same way as the
                    // other groups.
                    val responseTimestamp: String = App.databaseAccess.saveStudiousList(response)
                    if (responseTimestamp.isNotEmpty())
                        saveNewTimeStamp(TIMESTAMP_STUDIOUS_KEY, responseTimestamp)
                }
                // Passes the anime-extra flag on to the next stage.
                mUpdateResponse!!.animeExtraUpdate
            }
            .timeout(5, TimeUnit.SECONDS)
            .flatMap {
                if (it) {
                    App.restApi.getAnimeExtraList(
                        TimestampRequest(timestampAnimeExtra),
                        "Bearer " + App.token
                    )
                } else
                    Observable.just(ArrayList<AnimeExtraResponse>())
            }
            .map { response: ArrayList<AnimeExtraResponse> ->
                if (!response.isEmpty()) {
                    // Anime-extra rows are saved, and the returned timestamp is stored under its
                    // own key.
                    val responseTimestamp: String = App.databaseAccess.saveAnimeExtraList(response)
                    if (responseTimestamp.isNotEmpty())
                        saveNewTimeStamp(TIMESTAMP_ANIME_EXTRA_KEY, responseTimestamp)
                }
                // Passes the seasons flag on to the next stage.
                mUpdateResponse!!.seasonsUpdate
            }
            .timeout(5, TimeUnit.SECONDS)
            .flatMap {
                if (it) {
                    App.restApi.getSeasonsList(
                        TimestampRequest(timestampSeasons),
                        "Bearer " + App.token
                    )
                } else
                    Observable.just(ArrayList<SeasonsResponse>())
            }
            .map { response: ArrayList<SeasonsResponse> ->
                if (!response.isEmpty()) {
                    // Season rows are saved the same way; an empty response leaves the stored
                    // seasons timestamp unchanged.
                    val responseTimestamp: String = App.databaseAccess.saveSeasonList(response)
                    if (responseTimestamp.isNotEmpty())
                        saveNewTimeStamp(TIMESTAMP_SEASONS_KEY, responseTimestamp)
                }
                // Passes the replaces flag on to the next stage.
                mUpdateResponse!!.replacesUpdate
            }
            .timeout(10, TimeUnit.SECONDS)
            .flatMap {
                if (it) {
                    App.restApi.getReplacesList(
                        TimestampRequest(timestampReplaces),
                        "Bearer " + App.token
                    )
                } else
                    Observable.just(ArrayList<ReplacesResponse>())
            }
            .map { response: List<ReplacesResponse> ->
                if (!response.isEmpty()) {
                    // Replacement rows are saved the same way; this map accepts the list as List
                    // rather than ArrayList.
                    val responseTimestamp: String = App.databaseAccess.saveReplaceList(response)
                    if (responseTimestamp.isNotEmpty())
                        saveNewTimeStamp(TIMESTAMP_REPLACES_KEY, responseTimestamp)
                }
                // Passes the anime-seasons flag on to the next stage.
                mUpdateResponse!!.animeSeasonsUpdate
            }
            .timeout(10, TimeUnit.SECONDS)
            .flatMap {
                if (it) {
                    App.restApi.getAnimeSeasonsList(
                        TimestampRequest(timestampAnimeSeasons),
                        "Bearer " + App.token
                    )
                } else
                    Observable.just(ArrayList<AnimeSeasonsResponse>())
            }
            .map { response: ArrayList<AnimeSeasonsResponse> ->
                if (!response.isEmpty()) {
                    // Anime-season rows are saved, and the returned timestamp is recorded under
                    // its key.
                    val responseTimestamp: String = App.databaseAccess.saveAnimeSeasonsList(response)
                    if (responseTimestamp.isNotEmpty())
                        saveNewTimeStamp(TIMESTAMP_ANIME_SEASONS_KEY, responseTimestamp)
                }
                // Passes the franchise flag, the last group in the chain, on to the next stage.
                mUpdateResponse!!.franchiseUpdate
            }
            .timeout(10, TimeUnit.SECONDS)
            .flatMap {
                if (it) {
                    App.restApi.getFranchiseList(
                        TimestampRequest(timestampFranchise),
                        "Bearer " + App.token
                    )
                } else
                    Observable.just(ArrayList<FranchiseResponse>())
            }
            .map { response: List<FranchiseResponse> ->
                if (!response.isEmpty()) {
                    // After the franchise save, the map emits an empty string only to signal that
                    // the chain finished; subscribe ignores the value.
                    val responseTimestamp: String = App.databaseAccess.saveFranchiseList(response)
                    if (responseTimestamp.isNotEmpty())
                        saveNewTimeStamp(TIMESTAMP_FRANCHISE_KEY, responseTimestamp)
                }
                ""
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Success and error both continue to the local load, so a partial update still
                // reaches finishSplash.
                getAllAnime()
            }, {
                getAllAnime()
            })
        connect(disposable)
    }


    /**
     * Writes only to preferences. It is called from the io-thread maps in updateDB, and the
     * in-memory timestamp fields pick up the new value on the next getIsUpdate, which reads keys
     * that exist.
     */
    private fun saveNewTimeStamp(key: String?, timestamp: String) {
        val editor = mSettings.edit()
        editor.putString(key, timestamp)
        editor.apply()
    }
}
