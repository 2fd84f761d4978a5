/*
 * Shows one anime season's details, lets the user set how many episodes they have watched and
 * their watch status, and lists the season's studios in a grid. onCreate binds the presenter and
 * reads the season id from the launching intent. onResume asks the presenter for that season each
 * time, and showSeason, the AboutSeasonView callback, fills every view and resets the stored
 * series count. Most actions, and onPause, first call saveSeriesCount, which sends the typed
 * episode count to the presenter only when it differs from seriesCount.
 */
package lili.anime.kokkuri.presentation.screen.aboutseason

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.android.synthetic.main.activity_about_season.*
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.data.api.model.SendReplyRequest
import lili.anime.kokkuri.presentation.application.GlideApp
import lili.anime.kokkuri.presentation.dialog.InfoErrorDialog
import lili.anime.kokkuri.presentation.dialog.ReplyDialog
import lili.anime.kokkuri.presentation.dialog.StatusDialog
import lili.anime.kokkuri.presentation.dialog.VideoDialog
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.linked.LinkedActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.studio.StudioActivity
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.setVisible
import lili.anime.kokkuri.presentation.utils.show
import kotlin.jvm.JvmStatic

class AboutSeasonActivity : BaseActivity(), AboutSeasonView, View.OnClickListener {

    /**
     * Season to load. It is 0 when the intent carries no extra.
     */
    private var seasonId: Int = 0
    private var layoutManager: GridLayoutManager? = null
    private var presenter = AboutSeasonPresenter()
    /**
     * Last episode count the presenter is known to have. It is set from season.userSeries in
     * showSeason and after each changeSeries call, so unchanged values are not sent again.
     */
    private var seriesCount = 0
    private var mStudioAdapter: StudioAdapter? = null
    /**
     * Raw video text from the loaded season. It is read by showSitesDialog, and because it starts
     * empty the dialog stays closed until a season has been shown.
     */
    private var video: String? = ""
    /**
     * Latest season passed to showSeason. It stays null until then, and the status dialog, reply
     * tag and image zoom read it.
     */
    private var mSeason: Season? = null
    /**
     * Clicks in the studio grid are routed to showStudio, which saves the count before opening the
     * studio screen.
     */
    private val studioClickListener = object : StudioAdapter.OnStudioClickListener {
        override fun onStudioClick(studioId: Int) = showStudio(studioId.toString())
    }
    private var sites: Array<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_season)
        presenter.setView(this)
        showAd()
        // A missing extras bundle and a missing key both give 0.
        seasonId = intent.extras?.getInt(SEASON_ID_EXTRA, 0) ?: 0
        setListeners()
    }

    fun setListeners() {
        // Leaving the episode field commits its value.
        etSeries.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    saveSeriesCount()
                }
            }
        }
        etSeries.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The Done key commits the value, closes the keyboard and consumes the event.
                // Other actions return false, so normal handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveSeriesCount()
                    hideKeyboard()
                    return true
                }
                return false
            }
        })
        ivImage.setOnClickListener(this)
        ivPlay.setOnClickListener(this)
        back.setOnClickListener(this)
        backToMenu.setOnClickListener(this)
        tvAnimes.setOnClickListener(this)
        llStatus.setOnClickListener(this)
        ibSendReply.setOnClickListener(this)
        tvSendReply.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view or an unlisted id does nothing.
        when (v?.id) {
            R.id.ivImage -> zoomImage()
            R.id.ivPlay -> showSitesDialog()
            R.id.back -> back()
            R.id.backToMenu -> backToMenu()
            R.id.tvAnimes -> goToAnimes()
            R.id.llStatus -> showStatusDialog()
            R.id.ibSendReply, R.id.tvSendReply -> sendReply()
        }
    }

    override fun onResume() {
        super.onResume()
        // The season is reloaded on every resume, including returns from studio, linked or dialog
        // screens, so etSeries and seriesCount are reset from fresh data.
        presenter.showSeason(seasonId)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen commits any episode count that has not been saved yet.
        saveSeriesCount()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearSubscriptions()
    }

    override fun showSeason(season: Season) {
        mSeason = season
        tvJapanName.text = season.nameJapan
        tvRusName.text = season.name
        tvDescription.text = season.description
        tvRait.text = season.raiting.toString()
        // The rating view is visible only for a positive rating.
        setVisible(tvRait, season.raiting > 0)
        // Years outside 1..2999 leave the text empty rather than formatting the value.
        tvYear.text = if (season.year >= 1 && season.year <= 2999) getString(R.string.result_year, season.year) else ""

        // Example: series "12", seriesDone 5 gives "12 " plus the plural text for 5. The duration
        // in parentheses, after a space, is added only when that part is non-empty and
        // seriesTime > 0.
        var seriesAndTime = if (season.getSeries().isNotEmpty()) season.getSeries() + " " + resources.getQuantityString(R.plurals.series_count, season.seriesDone, season.seriesDone) else ""
        seriesAndTime += if (seriesAndTime.isNotEmpty() && season.seriesTime > 0) " (" + season.normalTime + ")" else ""
        // Status 2 with a known announce date adds a second line with the next episode date.
        if (season.status == 2 && season.anonsDate.isNotEmpty()) {
            seriesAndTime += "\n" + resources.getString(R.string.next_serie) + " " + season.anonsDate
        }

        tvCount.text = seriesAndTime
        // The count view is hidden when none of the parts above produced text.
        if (seriesAndTime.isEmpty()) {
            hide(tvCount)
        }
        // seriesCount is set before the field text, so an immediate saveSeriesCount sees equal
        // values and sends nothing.
        seriesCount = season.userSeries
        etSeries.setText(season.userSeries.toString())
        video = season.getNormalVideo()
        GlideApp.with(ivImage.context).load(season.image).placeholder(R.drawable.placeholder).into(ivImage)
        changeStatus(season.userStatus)

        // The type is matched by substring in this order, so the first match wins. A type that
        // matches none of them gets the without-video icon.
        val iconRes =
                if (season.type.contains("TV")) R.drawable.status_icon_finished
                else if (season.type.contains("Movie")) R.drawable.status_icon_anons
                else if (season.type.contains("OVA")) R.drawable.status_icon_tags
                else if (season.type.contains("ONA")) R.drawable.status_icon_ongoing
                else if (season.type.contains("Musical")) R.drawable.status_icon_score
                else R.drawable.status_icon_without_video
        tvType.setBackgroundResource(iconRes)
        tvType.text = season.type

        // Status codes map to background icons: 2 ongoing, 3 announced, 1 without video, and any
        // other code finished.
        val statusRes =
                when(season.status) {
                    2 -> R.drawable.status_icon_ongoing
                    3 -> R.drawable.status_icon_anons
                    1 -> R.drawable.status_icon_without_video
                    else -> R.drawable.status_icon_finished
                }


        tvSeasonStatus.setBackgroundResource(statusRes)

        // Status 1 or 3 shows a grey play icon and any other status a green one. The click still
        // opens the sites dialog in every case.
        ivPlay.setBackgroundResource(
                if (season.status == 1 || season.status == 3)
                    R.drawable.icon_play_grey
                else
                    R.drawable.icon_play_green
        )

        val tvSeasonText =
                when(season.status) {
                    2 -> getString(R.string.season_type_ongoing)
                    // Status 3 hides the episode input. With an announce date it also hides the
                    // year and puts the date into the status text.
                    3 -> {
                        hide(etSeries)
                        hide(tvSeriesDone)
                        if (season.anonsDate.isNotEmpty()) {
                            hide(tvYear)
                            getString(R.string.season_type_anons_date, season.anonsDate)
                        } else getString(R.string.season_type_anons)
                    }
                    1 -> getString(R.string.season_type_without_video)
                    else -> getString(R.string.season_type_finished)
                }
        tvSeasonStatus.text = tvSeasonText

        // A null studio list has a null size, so it falls to the else branch and shows the plural
        // title.
        when (mSeason?.studious?.size) {
            0 -> hide(tvStudiousTitle)
            1 -> {
                tvStudiousTitle.text = getString(R.string.studio)
                show(tvStudiousTitle)
            }
            else -> {
                tvStudiousTitle.text = getString(R.string.studious)
                show(tvStudiousTitle)
            }
        }

        mStudioAdapter = StudioAdapter(studioClickListener, mSeason?.studious)
        // A null list counts as 0. With the rule below, 0 studios gives 3 columns, 4 gives 2, and
        // 6 gives 3.
        val count = if (mSeason?.studious != null) mSeason?.studious?.size ?: 0 else 0

        // One column for a single studio, three when the count divides by three, two otherwise
        layoutManager = if (count == 1) GridLayoutManager(this, 1)
        else {
            if (count % 3 == 0) GridLayoutManager(this, 3)
            else GridLayoutManager(this, 2)
        }
        rvStudious.adapter = mStudioAdapter
        rvStudious.layoutManager = layoutManager
        rvStudious.itemAnimator = DefaultItemAnimator()
    }

    override fun showMessage(messageId: Int) {
        InfoErrorDialog(context = context, message = getString(messageId)).show()
    }

    override fun showMessage(titleId: Int, messageId: Int, buttonTextId: Int) {
        InfoErrorDialog(context, getString(titleId), getString(messageId), getString(buttonTextId)).show()
    }

    override fun changeStatus(status: Int) {
        // The status is used directly as an index into R.array.statuses, so it must lie within
        // that array's bounds.
        tvStatus.text = resources.getStringArray(R.array.statuses)[status]
        ivStatus.setImageResource(
                when (status) {
                    1 -> R.drawable.icon_will_watch_active
                    2 -> R.drawable.icon_watch_active
                    3 -> R.drawable.icon_watched_active
                    4 -> R.drawable.icon_dropped_active
                    5 -> R.drawable.icon_will_not_watch_active
                    else -> R.drawable.icon_not_selected_active
                }
        )
    }

    override fun showStudio(studioId: String) {
        saveSeriesCount()
        StudioActivity.start(context, studioId)
    }

    private fun saveSeriesCount() {
        // An empty field is replaced by "0" so toInt has digits to parse. For example, a field of
        // "7" with seriesCount 5 sends changeSeries(7) and stores 7, and a repeat call sends
        // nothing.
        if (etSeries.text.toString().isEmpty()) etSeries.setText("0")
        val series = etSeries.text.toString().toInt()
        if (series != seriesCount) {
            presenter.changeSeries(series)
            seriesCount = series
        }
    }

    private fun showSitesDialog() {
        saveSeriesCount()
        // Characters up to space are trimmed, then each non-overlapping double space becomes one.
        // For example, "  a   b " becomes "a  b", because three spaces shrink to two, not one. The
        // dialog opens only when text remains.
        var value = video?.trim { it <= ' ' }?.replace("  ", " ")
        if (value != null && value.isNotEmpty()) {
            val dialog = VideoDialog(this, value)
            dialog.setOnDialogChooseClickListener(object : VideoDialog.OnDialogChooseClickListener {
                override fun onClick(site: String) {
                    openUri(site)
                }
            })
            dialog.show()
        }
    }

    fun openUri(site: String) {
        // The chooser starts only if some activity can handle the view intent. Otherwise the click
        // does nothing.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(site))
        val chooser = Intent.createChooser(browserIntent, getString(R.string.chooser_title))
        if (browserIntent.resolveActivity(packageManager) != null) startActivity(chooser)
    }

    override fun onAfterBackPressed() {
        // The system back path commits the count before the base class handles it.
        saveSeriesCount()
        super.onAfterBackPressed()
    }

    private fun back() {
        saveSeriesCount()
        finish()
    }

    fun backToMenu() {
        saveSeriesCount()
        // The menu is reached through the presenter. goToMenu below is the view method that starts
        // MainActivity.
        presenter.goToMenu()
    }

    override fun goToMenu() = MainActivity.start(this)

    private fun goToAnimes() {
        saveSeriesCount()
        LinkedActivity.start(this, seasonId)
    }

    private fun showStatusDialog() {
        saveSeriesCount()
        // With no season loaded, the dialog opens with status 0.
        val status = mSeason?.userStatus ?: 0
        val statusDialog = StatusDialog(this, status)
        statusDialog.setOnStatusCheckedListener(object : StatusDialog.OnStatusCheckedListener {
            override fun onCheck(statusId: Int) {
                presenter.changeStatus(statusId)
                // The local season copy is updated so reopening the dialog before a reload shows
                // the new choice.
                mSeason?.userStatus = statusId
            }
        })
        statusDialog.show()
    }

    private fun sendReply() {
        saveSeriesCount()
        val dialog = ReplyDialog(this, object : ReplyDialog.ReplyListener{
            override fun send(sendReplyRequest: SendReplyRequest) {
                presenter.sendReply(sendReplyRequest)
            }
        }, "From about season: ${mSeason?.id} ${mSeason?.nameJapan}")
        dialog.show()
    }

    private fun zoomImage() {
        saveSeriesCount()
        // Zoom happens only when the season has an image.
        mSeason?.image?.let { showZoomImage(it) }
    }

    companion object {
        const val SEASON_ID_EXTRA = "season_id"
        @JvmStatic
        fun start(context: Context, seasonId: Int) {
            val intent = Intent(context, AboutSeasonActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(SEASON_ID_EXTRA, seasonId)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }
}
