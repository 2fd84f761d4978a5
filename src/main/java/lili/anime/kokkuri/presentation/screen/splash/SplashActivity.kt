/*
 * Runs the splash screen: it reads an optional anime id from the launching intent's data URI and
 * asks its presenter to update an app-enter count and timestamp. When the finishSplash view
 * callback arrives, it opens the main screen with that id, or with 0 when there is none. The
 * presenter is bound to this view in onCreate, and its subscriptions are cleared in onDestroy.
 * start() launches the splash as the root of a fresh task.
 */
package lili.anime.kokkuri.presentation.screen.splash

import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_splash.*
import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.utils.setVisible

class SplashActivity : BaseActivity(), SplashView {

    /**
     * 0 means no id was given; it stays 0 when the activity is launched without data.
     */
    private var animeId: Int = 0
    private val presenter = SplashPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The view is bound before any presenter work, so callbacks such as showLoader and
        // finishSplash have a target.
        presenter.setView(this)
        if (intent.data != null) {
            // The id follows the first "=" up to the next "&", e.g. "...?id=42&from=vk" gives 42;
            // any other form leaves 0.
            animeId = intent.data.toString().substringAfter("=").substringBefore("&").toIntOrNull() ?: 0
        }
        presenter.updateTimestampAppEnterCount()
    }

    override fun finishSplash() {
        // Only a positive id is forwarded, so a parsed "-5" opens the main screen with 0.
        if (animeId > 0)
            MainActivity.start(this, animeId)
        else
            MainActivity.start(context, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearSubscriptions()
    }

    override fun showLoader(isShow: Boolean) {
        pProgress.setVisible(isShow)
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SplashActivity::class.java)
            // CLEAR_TASK combined with NEW_TASK empties the existing task, so nothing remains
            // behind the splash.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtras(Bundle())
            context.startActivity(intent)
        }
    }
}
