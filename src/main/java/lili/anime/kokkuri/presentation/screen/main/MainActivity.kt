/*
 * Runs the main menu screen: each tile opens another screen and logs the choice to Firebase
 * Analytics, while data work goes to MainPresenter, which answers through the MainView methods.
 * onCreate hands the presenter this view first, then handles an anime id from the launching
 * intent, the recommendation extra, the notification badge, the rating prompt and the app version
 * check. A database update starts at the update tile, shows the loader overlay, runs
 * presenter.updateDB and ends in finishUpdate, which hides the overlay and retries any pending
 * anime id. The go-to handlers share the isNextClicked flag, and firstBackPressTime holds the
 * double back press exit.
 */
package lili.anime.kokkuri.presentation.screen.main

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Calendar
import java.util.Date

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.data.api.model.AppVersionsResponse
import lili.anime.kokkuri.data.api.model.SendReplyRequest
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.dialog.InfoErrorDialog
import lili.anime.kokkuri.presentation.dialog.ReplyDialog
import lili.anime.kokkuri.presentation.dialog.SystemDialog
import lili.anime.kokkuri.presentation.screen.about.AboutActivity
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.lists.ListsActivity
import lili.anime.kokkuri.presentation.screen.notifications.NotificationsActivity
import lili.anime.kokkuri.presentation.screen.profile.ProfileActivity
import lili.anime.kokkuri.presentation.screen.recomendation.RecomendationActivity
import lili.anime.kokkuri.presentation.screen.search.SearchActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.screen.statistic.StatisticActivity
import lili.anime.kokkuri.presentation.screen.years.YearsActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.isVisible
import lili.anime.kokkuri.presentation.utils.show

class MainActivity : BaseActivity(), MainView, View.OnClickListener {
    /**
     * Used only by sendToAnalitics; it is built when the activity object is constructed, before
     * onCreate runs.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    /**
     * Id read from DATA_ID, or 0 for none; it is kept so finishUpdate can look the anime up again
     * after a database update.
     */
    private var animeId = 0
    /**
     * Null until the first back press; afterwards it holds the time of the last press that showed
     * the exit toast.
     */
    private var firstBackPressTime: Date? = null
    /**
     * Set while a go-to handler runs and cleared before that handler returns.
     */
    private var isNextClicked = false
    /**
     * Built with the activity, but it has no view until setView runs in onCreate.
     */
    private var presenter = MainPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come before every presenter call below so the presenter's answers reach this view.
        this.presenter.setView(this)
        val extras = intent.extras
        // Missing extras and a missing key both give 0, and only a positive id starts a lookup:
        // DATA_ID = 42 logs ("42", "show_from_vk") and asks the presenter about anime 42.
        this.animeId = extras?.getInt(DATA_ID, 0) ?: 0
        if (this.animeId > 0) {
            sendToAnalitics(this.animeId.toString(), "show_from_vk")
            this.presenter.goToAnimeFromVk(this.animeId)
        }
        // getInt on null extras gives null, which is not 1, so only an explicit value of 1 opens
        // recommendations.
        if (extras?.getInt(RECOMMEND_EXTRA) == 1) goToRecomendations()
        // The badge is counted here and again in onResume.
        this.presenter.showNotifications()
        setListeners()
        this.presenter.checkRaitApp()
        // The update dialog's second button sets this flag to false, so while it stays false later
        // onCreate calls skip the version check.
        if (App.showUpdateDialog) {
            presenter.checkAppVersion()
        }
        findViewById<TextView>(R.id.tvLoader2).setText(R.string.loader_4)
    }

    /**
     * The reminder's intent (CLEAR_TOP | SINGLE_TOP) comes here while this screen exists.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only the recommendation flag is read here; DATA_ID on a new intent is not looked at, and
        // animeId keeps its value from onCreate.
        if (intent?.extras?.getInt(RECOMMEND_EXTRA) == 1) goToRecomendations()
    }

    /**
     * Every tile shares this activity as its listener, and onClick dispatches by view id; each id
     * must exist in activity_main or the call on the null view throws.
     */
    private fun setListeners() {
        findViewById<LinearLayout>(R.id.wantToWatch).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.searchAnime).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.recomendation).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.statistic).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.searchSeason).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.notifications).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lists).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.profile).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.vk).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llUpdate).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // A null view or an id not listed falls through with no action.
        when (view?.id) {
            R.id.wantToWatch -> goToWantToWatch()
            R.id.searchAnime -> goToSearchAnime()
            R.id.recomendation -> goToRecomendations()
            R.id.statistic -> goToStatistic()
            R.id.searchSeason -> goToSearchSeason()
            R.id.notifications -> goToNotifications()
            R.id.lists -> goToLists()
            R.id.profile -> goToProfile()
            R.id.vk -> goToVk()
            // Unlike the go-to handlers, the update tile has no isNextClicked guard.
            R.id.llUpdate -> updateDB()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen comes back to the front, so a database update or notifications
        // changed on other screens show up here.
        this.presenter.findUpdate()
        this.presenter.showNotifications()
    }

    private fun goToWantToWatch() {
        // Pattern shared by every go-to handler: set the flag, log the event, start the screen,
        // clear the flag. startActivity returns before the new screen appears, so the flag is
        // false again once this returns.
        if (!this.isNextClicked) {
            this.isNextClicked = true
            sendToAnalitics("1", "don't know what to watch")
            // Starts the flow with a newly built AnimeSettings holding its default values.
            YearsActivity.start(this, AnimeSettings())
            this.isNextClicked = false
        }
    }

    private fun goToSearchAnime() {
        if (!this.isNextClicked) {
            this.isNextClicked = true
            sendToAnalitics("5", "want search")
            SearchActivity.start(this, false)
            this.isNextClicked = false
        }
    }

    private fun goToRecomendations() {
        if (!this.isNextClicked) {
            this.isNextClicked = true
            sendToAnalitics("5", "want recomendation")
            RecomendationActivity.start(this)
            this.isNextClicked = false
        }
    }

    private fun goToStatistic() {
        if (!this.isNextClicked) {
            this.isNextClicked = true
            sendToAnalitics("5", "want statistic")
            StatisticActivity.start(this)
            this.isNextClicked = false
        }
    }

    private fun goToSearchSeason() {
        if (!this.isNextClicked) {
            this.isNextClicked = true
            sendToAnalitics("8", "want search season")
            SeasonsActivity.start(this, Constants.SCREEN_ALL_SEASONS, 0)
            this.isNextClicked = false
        }
    }

    private fun goToNotifications() {
        if (!this.isNextClicked) {
            this.isNextClicked = true
            sendToAnalitics("8", "notifications")
            // The presenter's showAllNotifications result is what NotificationsActivity receives.
            NotificationsActivity.start(this, this.presenter.showAllNotifications())
            this.isNextClicked = false
        }
    }

    private fun goToLists() {
        if (!this.isNextClicked) {
            this.isNextClicked = true
            sendToAnalitics("1", "lists")
            ListsActivity.start(this)
            this.isNextClicked = false
        }
    }

    private fun goToProfile() {
        if (!this.isNextClicked) {
            this.isNextClicked = true
            // This is the only go-to handler that logs no analytics event.
            ProfileActivity.start(this)
            this.isNextClicked = false
        }
    }

    private fun goToVk() {
        if (!this.isNextClicked) {
            this.isNextClicked = true
            sendToAnalitics("4", "vk")
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(getString(R.string.vk_uri))
            // The chooser_title resource must be plain text: getText returns a CharSequence, and
            // the cast fails on a styled one.
            val title = resources.getText(R.string.chooser_title) as String
            val chooser = Intent.createChooser(i, title)
            // Checks the plain VIEW intent, not the chooser; when no app handles the URI, nothing
            // opens and the user sees nothing.
            if (i.resolveActivity(packageManager) != null) {
                startActivity(chooser)
            }
            this.isNextClicked = false
        }
    }

    private fun updateDB() {
        // The label changes and the overlay appears before the presenter starts; finishUpdate
        // undoes both.
        findViewById<TextView>(R.id.tvUpdate).text = getString(R.string.update_bd)
        findViewById<RelativeLayout>(R.id.loader).show()
        presenter.updateDB()
    }

    // A second back press within 1.5 seconds closes the screen
    override fun onAfterBackPressed() {
        // Example: a press at 0 ms stores that time and shows the toast; a press at 1000 ms gives
        // a difference of 1000 ≤ 1500 and finishes; a press at 2000 ms instead gives 2000 > 1500,
        // so the time is stored again and the toast shows again.
        if (this.firstBackPressTime == null || Calendar.getInstance().timeInMillis - (this.firstBackPressTime ?: return).time > 1500) {
            this.firstBackPressTime = Calendar.getInstance().time
            Toast.makeText(this, resources.getString(R.string.exit_on_next_back_press), Toast.LENGTH_SHORT).show()
        } else {
            finish()
        }
    }

    /**
     * cvUpdate's visibility also decides which dialog goToAnimeFromVk shows.
     */
    override fun showUpdateBtn() {
        findViewById<CardView>(R.id.cvUpdate).show()
    }

    override fun finishUpdate(result: Boolean) {
        // Wrapped in runOnUiThread so the view changes run on the main thread, whichever thread
        // the presenter calls from.
        runOnUiThread {
            this.presenter.showNotifications()
            findViewById<CardView>(R.id.cvUpdate).hide()
            findViewById<TextView>(R.id.tvUpdate).text = getString(R.string.has_update_text)
            findViewById<RelativeLayout>(R.id.loader).hide()
            // The retry happens after cvUpdate has been hidden, so if the anime is still missing,
            // goToAnimeFromVk shows the "nothing" message rather than offering another update.
            if (this@MainActivity.animeId != 0) {
                this@MainActivity.presenter.goToAnimeFromVk(this@MainActivity.animeId)
            }
        }
    }

    /**
     * Three outcomes: the anime screen when it was found, an offer to update when the update card
     * is showing, and otherwise a one-button not-found dialog.
     */
    override fun goToAnimeFromVk(id: Int, hasAnime: Boolean) {
        if (hasAnime) {
            AboutActivity.start(this, id)
        } else if (findViewById<CardView>(R.id.cvUpdate).isVisible()) {
            InfoErrorDialog(
                context = context, title = getString(R.string.anime_not_found_title),
                message = getString(R.string.anime_not_found_message),
                btnText = getString(R.string.anime_not_found_first_btn),
                btnSecondText = getString(R.string.anime_not_found_second_btn)
            ).apply {
                setOnDialogFirstClickListener(object : InfoErrorDialog.OnDialogClickListener {
                    override fun onClick() {
                        // Runs the same updateDB as the update tile, so finishUpdate later looks
                        // the anime id up again.
                        updateDB()
                    }
                })
            }.show()
        } else {
            InfoErrorDialog(
                context = context, title = getString(R.string.anime_not_found_title),
                message = getString(R.string.anime_not_found_message_nothing),
                btnText = getString(R.string.anime_not_found_second_btn)
            ).show()
        }
    }

    override fun showNotifications(countNew: Int, countAll: Int) {
        // The badge shows only when both counts are positive; for example countNew 5 shows "5", 99
        // shows "99" and 100 shows "99+", and countAll 0 hides it whatever countNew is.
        if (countAll > 0) {
            if (countNew > 0) {
                findViewById<RelativeLayout>(R.id.rlNotificationsCount).show()
                if (countNew < 100) findViewById<TextView>(R.id.tvNotificationsCount).text = countNew.toString()
                else findViewById<TextView>(R.id.tvNotificationsCount).text = "99+"
            } else {
                findViewById<RelativeLayout>(R.id.rlNotificationsCount).hide()
            }
        } else {
            findViewById<RelativeLayout>(R.id.rlNotificationsCount).hide()
        }
    }

    /**
     * The event name is always "select_content", and item_name is sent twice, as item_name and as
     * content_type.
     */
    private fun sendToAnalitics(item_id: String, item_name: String) {
        val params = Bundle()
        params.putString("item_id", item_id)
        params.putString("item_name", item_name)
        params.putString("content_type", item_name)
        mFirebaseAnalytics.logEvent("select_content", params)
    }

    /**
     * Left button: ask for written feedback and record the never-show timestamp. Right button:
     * open the rating dialog. A cancel without a button passes -4 to the presenter.
     */
    override fun showRaitAppDialog() {
        val systemDialog = SystemDialog(
            context = context,
            message = getString(R.string.rait_app_message),
            btnLeft = getString(R.string.rait_app_left_btn),
            btnRight = getString(R.string.rait_app_right_btn)
        ).apply {
            setOnDialogLeftClickListener(object : SystemDialog.OnDialogClickListener {
                override fun onClick() {
                    showDialogSendMessage()
                    presenter.updateTimestampNeverShowRaitApp()
                }
            })
            setOnDialogRightClickListener(object : SystemDialog.OnDialogClickListener {
                override fun onClick() {
                    showRaitDialog()
                }
            })
            setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(p0: DialogInterface?) {
                    // This is the same -4 that the "not today" button passes in showRaitDialog.
                    presenter.updateTimestampAppEnterCount(-4)
                }
            })
        }
        systemDialog.show()
    }

    private fun showDialogSendMessage() {
        val systemDialog = SystemDialog(
            context = context,
            message = getString(R.string.rait_app_message_send_message),
            btnLeft = getString(R.string.rait_app_message_send_btn_no),
            btnRight = getString(R.string.rait_app_message_send_btn_ok)
        ).apply {
            // Only the right button gets a listener; the left button has none here.
            setOnDialogRightClickListener(object : SystemDialog.OnDialogClickListener {
                override fun onClick() {
                    showReplyDialog()
                }
            })
        }
        systemDialog.show()
    }

    private fun showRaitDialog() {
        val systemDialog = SystemDialog(
            context = context,
            message = getString(R.string.rait_app_rait_message),
            btnLeft = getString(R.string.rait_app_btn_not_today),
            btnRight = getString(R.string.rait_app_message_send_btn_ok)
        ).apply {
            setOnDialogLeftClickListener(object : SystemDialog.OnDialogClickListener {
                override fun onClick() {
                    // The left button passes -4, the same value as cancelling the first rating
                    // dialog.
                    presenter.updateTimestampAppEnterCount(-4)
                }
            })
            setOnDialogRightClickListener(object : SystemDialog.OnDialogClickListener {
                override fun onClick() {
                    // The never-show timestamp is recorded before the store opens, so it is saved
                    // even when no app can open the market URI.
                    presenter.updateTimestampNeverShowRaitApp()
                    goToPlayMarket()
                }
            })
        }
        systemDialog.show()
    }

    private fun showReplyDialog() {
        val replyDialog = ReplyDialog(
            context = context,
            replyListener = object : ReplyDialog.ReplyListener {
                override fun send(sendReplyRequest: SendReplyRequest) {
                    // The dialog builds the request; this screen only forwards it to the
                    // presenter.
                    presenter.sendReply(sendReplyRequest)
                }
            },
            fromString = "From rait app",
            title = getString(R.string.send_reply_profile)
        )
        replyDialog.show()
    }

    /**
     * A null url falls back to market_uri, while showUpdateAppDialog passes app_market_uri joined
     * with the package name; like goToVk, nothing opens when no app resolves the URI.
     */
    fun goToPlayMarket(url: String? = null) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url ?: getString(R.string.market_uri))
        val title = resources.getText(R.string.chooser_title) as String
        val chooser = Intent.createChooser(i, title)
        if (i.resolveActivity(packageManager) != null) {
            startActivity(chooser)
        }
    }

    /**
     * Both overloads take string resource ids, which getString resolves, so an id that is not a
     * string resource throws.
     */
    override fun showMessage(messageId: Int) {
        InfoErrorDialog(
            context = context,
            message = getString(messageId)
        ).show()
    }

    override fun showMessage(titleId: Int, messageId: Int, buttonTextId: Int) {
        InfoErrorDialog(
            context = context,
            title = getString(titleId),
            message = getString(messageId),
            btnText = getString(buttonTextId)
        ).show()
    }

    override fun showUpdateAppDialog(appVersionsResponse: AppVersionsResponse) {
        // Built before runOnUiThread, on whatever thread the presenter used, by joining
        // app_market_uri and packageName directly.
        val url = getString(R.string.app_market_uri) + appVersionsResponse.packageName
        Log.e("Tags", "showUpdateAppDialog")
        runOnUiThread {
            InfoErrorDialog(
                context = context,
                title = appVersionsResponse.title,
                message = appVersionsResponse.message,
                btnText = getString(R.string.update_app_btn_ok),
                btnSecondText = getString(R.string.update_app_btn_cancel)
            ).apply {
                setOnDialogFirstClickListener(object : InfoErrorDialog.OnDialogClickListener {
                    override fun onClick() {
                        goToPlayMarket(url)
                    }
                })
                setOnDialogSecondClickListener(object : InfoErrorDialog.OnDialogClickListener {
                    override fun onClick() {
                        // Turns the version check in onCreate off while the flag stays false.
                        App.showUpdateDialog = false
                    }
                })
            }.show()
        }
    }

    companion object {
        /**
         * Read in onCreate and onNewIntent, where only the value 1 triggers recommendations.
         */
        const val RECOMMEND_EXTRA = "RECOMMEND"
        const val DATA_ID = "DATA_ID"
        const val NOTIFY_EXTRA = "NOTIFY"

        @JvmStatic
        fun start(context: Context, id: Int) {
            context.startActivity(
                Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK with CLEAR_TASK removes the existing task, so this screen becomes
                    // its only activity; NEW_TASK also lets a non-activity context start it.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    val bundle = Bundle()
                    bundle.putInt(DATA_ID, id)
                    putExtras(bundle)
                })
        }

        /**
         * The empty bundle leaves DATA_ID unset, so onCreate reads 0 and starts no anime lookup.
         */
        fun start(context: Context) {
            context.startActivity(
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    val bundle = Bundle()
                    putExtras(bundle)
                })
        }
    }
}
