package lili.anime.kokkuri

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The program's start on this machine (README): the backend stand-in from stubs/backend on a free loopback port, then
 * the real App under Robolectric, SplashActivity (start-up sync) and MainActivity, whose texts are printed.
 * Its name doesn't end in Test, so `mvn test` runs it only when asked with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val main = AppRun.start()
        println("Backend stand-in at ${AppRun.backend.url()}; ${main.javaClass.simpleName} shows:")
        AppRun.texts(main.window.decorView).forEach { println("  $it") }
    }
}
