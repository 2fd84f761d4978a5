/*
 * Robolectric test that an app start through AppRun reaches a main menu with visible texts and
 * leaves 12 entries holding an anime in App.allAnime.
 */
package lili.anime.kokkuri

import android.widget.TextView
import lili.anime.kokkuri.presentation.application.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsSyncsAndShowsTheMainMenu() {
        val main = AppRun.start()
        assertTrue(AppRun.texts(main.window.decorView).isNotEmpty())
        assertEquals(12, App.allAnime.values.count { it.anime != null })
    }
}
