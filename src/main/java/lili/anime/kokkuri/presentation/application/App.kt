/*
 * Sets up the application process. On creation it records the instance, schedules a recurring job,
 * opens local preferences and the database access object, starts ads and subscribes to two
 * messaging topics. The companion object holds process-wide state that other code reads through
 * App, including lookup maps, the REST client, the ad unit id and the job dispatcher. The
 * dispatcher must be assigned before scheduleRecommendJob or stopScheduledJob runs, since both
 * read it.
 */
package lili.anime.kokkuri.presentation.application

import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.multidex.MultiDex

import com.facebook.stetho.Stetho
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.Job
import com.firebase.jobdispatcher.RetryStrategy
import com.firebase.jobdispatcher.Trigger
import com.google.android.gms.ads.MobileAds
import com.google.firebase.messaging.FirebaseMessaging

import java.util.HashMap
import java.util.concurrent.TimeUnit

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.AnimeTags
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.data.api.RestApi
import lili.anime.kokkuri.data.api.RestApiCreator
import lili.anime.kokkuri.data.database.DatabaseAccess
import lili.anime.kokkuri.data.database.UserProfileRepo
import lili.anime.kokkuri.data.preferences.LocalData
import lili.anime.kokkuri.presentation.jobs.KokkuriJobService
import lili.anime.kokkuri.presentation.jobs.RecommendJob

class App : Application() {

    private lateinit var localData: LocalData

    /**
     * Reading this before onCreate has set localData throws, since the property is lateinit.
     */
    val launchCount: Int
        get() = localData.launchCount

    override fun onCreate() {
        super.onCreate()

        instance = this

        val driver = GooglePlayDriver(instance)
        // Assigned before scheduleRecommendJob on the next line, because createBaseBuilder reads
        // this lateinit field.
        dispatcher = FirebaseJobDispatcher(driver)
        scheduleRecommendJob()

        localData = LocalData(this)

        // Replaces the companion's default ad unit id with the one from resources.
        adShowSource = getString(R.string.ADMOB_FULL_SCREEN)
        databaseAccess = DatabaseAccess(this)

        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID))

        // Runs once per process creation, so the stored count grows with each cold start, not each
        // activity launch.
        localData.addLaunchCount()
        FirebaseMessaging.getInstance().subscribeToTopic("update")
        FirebaseMessaging.getInstance().subscribeToTopic("notify")

        userProfileRepo = UserProfileRepo()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed here rather than in onCreate so secondary dex files are loaded before any
        // other startup code runs.
        MultiDex.install(this)
    }

    fun addRewardCount(count: Int) {
        localData.addRewardCount(count)
    }

    private fun stethoInit() {
        Stetho.initialize(Stetho.newInitializerBuilder(this)
                .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this))
                .build())
    }

    companion object {

        lateinit var instance: App
            private set

        lateinit var databaseAccess: DatabaseAccess
        lateinit var dispatcher: FirebaseJobDispatcher

        var replacements: HashMap<String, String> = HashMap()

        var allAnime: HashMap<Int, AnimeTags> = HashMap()
        var yearAnime: HashMap<Int, AnimeTags> = HashMap()
        var ageAnime: HashMap<Int, AnimeTags> = HashMap()

        var allSeasons: HashMap<Int, Season> = HashMap()

        lateinit var userProfileRepo: UserProfileRepo

        var restApi: RestApi = RestApiCreator.create()

        var aboutShowCount: Int = 3

        // AdMob
        var adShowSource: String = "ca-app-pub-0000000000000000/0000000000"
        val adShowConst: Int = 7

        var showUpdateDialog: Boolean = true

        var token: String = ""

        private fun createBaseBuilder(tag: String): Job.Builder {
            return dispatcher.newJobBuilder()
                    .setService(KokkuriJobService::class.java)
                    .setTag(tag)
        }

        fun scheduleRecommendJob() {
            // 16 hours is 57600 seconds and the flex is 3600, so the trigger window spans 57600 to
            // 61200 seconds.
            val period = TimeUnit.HOURS.toSeconds(16).toInt()
            val flex = TimeUnit.HOURS.toSeconds(1).toInt()

            val extras = Bundle()

            // setReplaceCurrent(true) means the call made on every launch replaces the job under
            // the same tag rather than adding a second one.
            val recommendJob = createBaseBuilder(RecommendJob.TAG)
                    .setReplaceCurrent(true)
                    .setRecurring(true)
                    .setTrigger(Trigger.executionWindow(period, period + flex))
                    .setLifetime(2)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(2)
                    .setExtras(extras)
                    .build()

            // mustSchedule throws rather than returning a result code when scheduling fails.
            dispatcher.mustSchedule(recommendJob)
        }

        fun stopScheduledJob() {
            // Cancels every job this dispatcher scheduled, not only the recommend job.
            dispatcher.cancelAll()
        }

    }

}
