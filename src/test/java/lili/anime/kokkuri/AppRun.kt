package lili.anime.kokkuri

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import io.reactivex.Scheduler
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.TimeUnit
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.main.MainPresenter
import lili.anime.kokkuri.presentation.screen.splash.SplashActivity
import lili.anime.kokkuri.presentation.screen.splash.SplashPresenter
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: runs the app as its host would, against a fresh backend stand-in (stubs/backend) on a free
 * loopback port. Robolectric gives each test a new Application, database and preferences but keeps static state,
 * so [freshProcess] puts the presenters' static state back to what a new process has.
 */
object AppRun {
    lateinit var backend: BackendServer

    /** Rx errors that no subscriber took: on a phone each one ends the app. */
    val rxErrors = mutableListOf<Throwable>()

    /** A new backend stand-in with the catalogue of stubs/backend/catalog.json, and a new app process. */
    fun newBackend(): BackendServer {
        if (::backend.isInitialized) backend.stop()
        backend = BackendServer.start(0)
        System.setProperty("kokkuri.api.url", backend.url())
        return backend
    }

    /** App start from the launcher (or a VIEW link): SplashActivity syncs, then MainActivity is shown. */
    fun start(data: Uri? = null, newBackend: Boolean = true): MainActivity {
        if (newBackend) newBackend()
        freshProcess()
        val intent = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java).setData(data)
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        return next(MainActivity::class.java, 60_000)
    }

    /** Builds the next Activity the app started (it must be of [cls]). */
    fun <T : Activity> next(cls: Class<T>, timeoutMs: Long = 20_000): T = Robolectric.buildActivity(cls, nextIntent(timeoutMs).also {
        assertEquals(cls.name, it.component?.className)
    }).setup().get()

    fun nextIntent(timeoutMs: Long = 20_000): Intent {
        val app = shadowOf((RuntimeEnvironment.getApplication() as App))
        var intent: Intent? = null
        waitUntil(timeoutMs) { intent = app.nextStartedActivity; intent != null }
        return intent!!
    }

    /** Runs the main looper (and lets the app's background threads work) until [cond] holds. */
    fun waitUntil(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Lays a list out [width] wide and tall enough that each row has its view holder. */
    fun laidOut(rv: RecyclerView, width: Int = 1080): RecyclerView = rv.apply {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, width, 20000)
    }

    /** The visible texts of a view tree, in order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotEmpty() -> listOf(v.text.toString())
        else -> emptyList()
    }

    fun freshProcess() {
        // The app's Rx timeouts (1-10 s) are meant for a phone; a loaded test machine runs them 20 times longer.
        RxJavaPlugins.setComputationSchedulerHandler { SlowTimers(it) }
        rxErrors.clear()
        RxJavaPlugins.setErrorHandler { synchronized(rxErrors) { rxErrors.add(it) } }
        val context = (RuntimeEnvironment.getApplication() as App)
        val prefs = context.getSharedPreferences("animesettings", 0)
        val start = "2020-06-27 14:35:00"
        for (cls in listOf(SplashPresenter::class.java, MainPresenter::class.java)) {
            for (f in cls.declaredFields) {
                if (!java.lang.reflect.Modifier.isStatic(f.modifiers)) continue
                when {
                    f.name == "context" -> setStatic(f, context)
                    f.name == "mSettings" -> setStatic(f, prefs)
                    f.name.startsWith("timestamp") && f.type == String::class.java -> setStatic(f, start)
                    f.name == "timestampAppEnterCount" -> setStatic(f, if (cls == MainPresenter::class.java) 1 else 0)
                    f.name == "timestampNeverShowRaitApp" -> setStatic(f, false)
                }
            }
        }
        App.replacements = HashMap(); App.allAnime = HashMap(); App.yearAnime = HashMap(); App.ageAnime = HashMap()
        App.allSeasons = HashMap(); App.aboutShowCount = 3; App.showUpdateDialog = true; App.token = ""
    }

    private class SlowTimers(private val s: Scheduler) : Scheduler() {
        override fun createWorker(): Worker = s.createWorker().let { w ->
            object : Worker() {
                override fun schedule(run: Runnable, delay: Long, unit: TimeUnit) = w.schedule(run, delay * 20, unit)
                override fun dispose() = w.dispose()
                override fun isDisposed() = w.isDisposed
            }
        }
    }

    private val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").let { it.isAccessible = true; it.get(null) as sun.misc.Unsafe }

    private fun setStatic(f: java.lang.reflect.Field, v: Any) {
        val base = unsafe.staticFieldBase(f)
        val offset = unsafe.staticFieldOffset(f)
        when (v) {
            is Int -> unsafe.putInt(base, offset, v)
            is Boolean -> unsafe.putBoolean(base, offset, v)
            else -> unsafe.putObjectVolatile(base, offset, v)
        }
    }
}
