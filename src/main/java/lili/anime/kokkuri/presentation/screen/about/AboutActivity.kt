/*
 * Shows the details screen for one anime. onCreate reads the anime id and the "you will like" flag
 * from the launch extras, binds click handlers and hands the activity to AboutPresenter. Every
 * onResume asks the presenter to load that id, and the loaded anime comes back through showResult,
 * which fills the text, cover, screenshot grid and favorite box. mAnime keeps that last result for
 * the score, status, reply and share actions, so before the first load they fall back to defaults
 * or do nothing. Dialog results and word taps go to the presenter, while seasons, similar titles,
 * authors, tags and menu open other screens.
 */
package lili.anime.kokkuri.presentation.screen.about

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.api.model.SendReplyRequest
import lili.anime.kokkuri.presentation.application.GlideApp
import lili.anime.kokkuri.presentation.dialog.AnimeScoreDialog
import lili.anime.kokkuri.presentation.dialog.InfoErrorDialog
import lili.anime.kokkuri.presentation.dialog.ReplyDialog
import lili.anime.kokkuri.presentation.dialog.StatusDialog
import lili.anime.kokkuri.presentation.screen.author.AuthorActivity
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.clicklisteners.WordClickListener
import lili.anime.kokkuri.presentation.screen.like.LikeActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.setVisible
import lili.anime.kokkuri.presentation.utils.show

class AboutActivity : BaseActivity(), AboutView, View.OnClickListener {

    /**
     * Null until the first showResult, so screenshot taps before then are ignored.
     */
    private var mAdapter: ScreenshotsAdapter? = null
    /**
     * Taken from SHOW_WILL_LIKE_EXTRA in onCreate and only used there to toggle the youWillLike
     * view.
     */
    private var showWillLike: Boolean = false
    /**
     * Passes every image the adapter holds plus the tapped index, so the zoom view can page
     * through all screenshots starting at the one touched.
     */
    private val screenListener = object : ScreenshotsAdapter.OnScreenshotsAdapterClickListener {
        override fun onImageClick(index: Int) {
            if (mAdapter != null) showZoomImage(mAdapter!!.getAllImages(), index)
        }
    }
    /**
     * Read from ANIME_EXTRA in onCreate, and 0 when the extra is absent. Every load, seasons and
     * like navigation and the share link use it.
     */
    private var animeId: Int = 0
    private var mAnime: Anime? = null
    /**
     * Author, producer and tag spans built in showResult call this with the tapped word, and the
     * presenter decides what the word refers to.
     */
    private val wordClickListener = object : WordClickListener {
        override fun onWordClicked(word: String) {
            presenter.setWord(word)
        }
    }
    private var presenter: AboutPresenter = AboutPresenter()

    /**
     * Must run after setContentView, because each lookup is forced non-null and would throw if the
     * layout were missing the view.
     */
    private fun setListeners() {
        findViewById<ImageView>(R.id.ivImage)!!.setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibSendReply)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.tvSendReply)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.back).setOnClickListener(this)
        findViewById<TextView>(R.id.backToMenu)!!.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llScore)!!.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llSeasons)!!.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llStatus)!!.setOnClickListener(this)
        findViewById<Button>(R.id.tvFindLike)!!.setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibShare)!!.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibShare -> onShareClick()
            R.id.back -> finish()
            R.id.tvFindLike -> onLikeClick()
            R.id.backToMenu -> presenter.goToMenu()
            R.id.llScore -> onScoreClick()
            R.id.llSeasons -> onSeasonsClick()
            R.id.llStatus -> showStatusDialog()
            // The cover only zooms once an anime with an image is loaded. Before that the tap does
            // nothing.
            R.id.ivImage -> mAnime?.image?.let { showZoomImage(it) }
            // The icon and the text label both open the same reply dialog.
            R.id.ibSendReply -> showReplyDialog()
            R.id.tvSendReply -> showReplyDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so returning from score, status or other screens redraws
        // everything through showResult and scrolls back to the top.
        presenter.showAnime(animeId, wordClickListener)
    }

    override fun showResult(anime: Anime) {
        mAnime = anime
        findViewById<TextView>(R.id.tvJapanName)!!.text = anime.nameJapan
        findViewById<TextView>(R.id.tvRusName)!!.text = anime.name
        findViewById<TextView>(R.id.tvDescription)!!.text = anime.description
        findViewById<TextView>(R.id.tvYear)!!.text = anime.getYearText(context)
        findViewById<TextView>(R.id.tvRait)!!.text = anime.raiting.toString()
        findViewById<TextView>(R.id.tvAge)!!.text = anime.getAgeText(context)
        findViewById<TextView>(R.id.tvTags)!!.isClickable = true
        // LinkMovementMethod is what makes clickable spans inside the text react to taps.
        findViewById<TextView>(R.id.tvTags)!!.movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tvTags)!!.text = anime.tags
        findViewById<CheckBox>(R.id.cbFavorite)!!.isChecked = anime.favorite
        // The score is stored on a 0–10 scale and the bar shows half of it, for example a score of
        // 7 gives 3.5 stars.
        findViewById<RatingBar>(R.id.rbScoreBar)!!.rating = anime.score.toFloat() / 2
        changeStatus(mAnime!!.status)
        // Any baseId other than 6 shows the base line, and 6 hides it.
        if (anime.baseId != 6) {
            findViewById<TextView>(R.id.tvBase)!!.text = anime.getBaseText(getString(R.string.base))
            findViewById<TextView>(R.id.tvBase)!!.show()
        } else {
            findViewById<TextView>(R.id.tvBase)!!.hide()
        }
        if (anime.authors.size > 0) {
            findViewById<TextView>(R.id.tvAuthors)!!.isClickable = true
            findViewById<TextView>(R.id.tvAuthors)!!.movementMethod = LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.tvAuthors)!!.text = anime.getAuthorsText(getString(R.string.author), getString(R.string.authors), wordClickListener)
            findViewById<TextView>(R.id.tvAuthors)!!.show()
        } else {
            findViewById<TextView>(R.id.tvAuthors)!!.hide()
        }
        if (anime.producers.size > 0) {
            findViewById<TextView>(R.id.tvProducers)!!.isClickable = true
            findViewById<TextView>(R.id.tvProducers)!!.movementMethod = LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.tvProducers)!!.text = anime.getProducersText(getString(R.string.producer), getString(R.string.producers), wordClickListener)
            findViewById<TextView>(R.id.tvProducers)!!.show()
        } else {
            findViewById<TextView>(R.id.tvProducers)!!.hide()
        }
        GlideApp.with(findViewById<ImageView>(R.id.ivImage)!!.context)
                .load(anime.image)
                .placeholder(R.drawable.placeholder)
                .into(findViewById<ImageView>(R.id.ivImage))

        // A new adapter is built on each load, so the screenshot listener always sees the current
        // anime's images.
        mAdapter = ScreenshotsAdapter(screenListener, anime.screenshots)
        findViewById<RecyclerView>(R.id.rvScrenshots)!!.adapter = mAdapter
        findViewById<RecyclerView>(R.id.rvScrenshots)!!.layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.rvScrenshots)!!.itemAnimator = DefaultItemAnimator()
        // On the first load the listener is attached only after isChecked was assigned above, so
        // that initial assignment is not sent to the presenter.
        findViewById<CheckBox>(R.id.cbFavorite)!!.setOnCheckedChangeListener { _, b ->
            presenter.setAnimeFavorite(b)
        }
        findViewById<TextView>(R.id.tvAnimeSeasons)!!.text = anime.seasons
        // Resets the scroll position so a reloaded anime starts at its header.
        findViewById<ScrollView>(R.id.svScroll).scrollTo(0, 0)

    }

    private fun showReplyDialog() {
        // The third argument tags the reply with the anime's id and Japanese name so the message
        // says which title it came from.
        val dialog = ReplyDialog(this, object : ReplyDialog.ReplyListener {
            override fun send(sendReplyRequest: SendReplyRequest) {
                presenter.sendReply(sendReplyRequest)
            }
        }, "From about anime: ${mAnime?.id} ${mAnime?.nameJapan}")
        dialog.show()
    }

    /**
     * status must be a valid index into the statuses string array, or the lookup throws. Icons
     * exist for 1 to 5, and any other value, such as 0, gets the not-selected icon.
     */
    override fun changeStatus(status: Int) {
        findViewById<TextView>(R.id.tvStatus)!!.text = resources.getStringArray(R.array.statuses)[status]
        val image = when (status) {
            1 -> R.drawable.icon_will_watch_active
            2 -> R.drawable.icon_watch_active
            3 -> R.drawable.icon_watched_active
            4 -> R.drawable.icon_dropped_active
            5 -> R.drawable.icon_will_not_watch_active
            else -> R.drawable.icon_not_selected_active
        }
        findViewById<ImageView>(R.id.ivStatus)!!.setImageResource(image)
    }

    override fun showTag(tagId: Int) {
        // Ids of 0 or less are ignored; tags open AuthorActivity as SCREEN_TAG.
        if (tagId > 0) AuthorActivity.start(this, tagId, Constants.SCREEN_TAG)
    }

    override fun showAuthor(authorId: Int) {
        // Ids of 0 or less are ignored; authors open AuthorActivity as SCREEN_AUTHOR.
        if (authorId > 0) AuthorActivity.start(this, authorId, Constants.SCREEN_AUTHOR)
    }

    override fun goToMenu() = MainActivity.start(this)

    private fun onScoreClick() {
        // The anime is captured here so the dialog callback updates the same object even if a
        // reload replaces mAnime meanwhile.
        val anime = mAnime ?: return
        val dialog = AnimeScoreDialog(context, anime.score)
        dialog.setOnBtnClickListener(object : AnimeScoreDialog.OnBtnClickListener {
            override fun onClick(score: Int) {
                // The score is set on the anime before changeScore because changeScore draws the
                // bar from mAnime.score, not from its argument.
                anime.score = score
                changeScore(score)
            }
        })
        dialog.show()
    }

    /**
     * Redraws the rating bar with the halved score, then reports the new score to the presenter.
     */
    fun changeScore(score: Int) {
        if (mAnime != null) findViewById<RatingBar>(R.id.rbScoreBar).rating = mAnime!!.score.toFloat() / 2
        presenter.changeScore(score)
    }

    private fun showStatusDialog() {
        // With nothing loaded the dialog preselects status 0.
        val selectedStatus = if (mAnime == null) 0 else mAnime!!.status
        val dialog = StatusDialog(this, selectedStatus)
        dialog.setOnStatusCheckedListener(object : StatusDialog.OnStatusCheckedListener {
            override fun onCheck(statusId: Int) {
                // The presenter is told first, then the local copy is updated so the next dialog
                // opens on the new status.
                presenter.changeStatus(statusId)
                if (mAnime != null) mAnime!!.status = statusId
            }
        })
        dialog.show()
    }

    /**
     * Seasons and similar titles are opened by the id from the extras, so they work even before
     * the anime finishes loading.
     */
    private fun onSeasonsClick() = SeasonsActivity.start(this, Constants.SCREEN_SEASONS, animeId)

    private fun onLikeClick() = LikeActivity.start(this, animeId)

    /**
     * For example a Japanese name "Shingeki no Kyojin" gives the path "shingeki", and "Naruto"
     * gives "share".
     */
    private fun onShareClick() {
        // The link path is the lowercased first word of a multi-word Japanese name, otherwise "share"
        val shareText = "${mAnime?.name}/${mAnime?.nameJapan}[${mAnime?.year}] " + "\nhttps://anime-share.example/${mAnime?.nameJapan?.split(" ")?.toTypedArray()?.let {
            if (it.size > 1) it[0].toLowerCase() else "share"
        } ?: "share"}?data=$animeId"
        val intent = ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setText(shareText)
                .intent
        // Sharing is skipped when no installed app accepts plain text, since startActivity would
        // otherwise throw ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Shows a message dialog with no title.
     */
    override fun showMessage(messageId: Int) = InfoErrorDialog(context, null, getString(messageId)).show()

    override fun showMessage(titleId: Int, messageId: Int, buttonTextId: Int) = InfoErrorDialog(context, getString(titleId), getString(messageId), getString(buttonTextId)).show()

    companion object {
        const val ANIME_EXTRA = "ANIME"
        const val SHOW_WILL_LIKE_EXTRA = "SHOW_WILL_LIKE"

        // Both values go into one extras bundle under the keys onCreate reads back.
        // showYouWillLike defaults to false, which hides the youWillLike view.
        @JvmStatic fun start(context: Context, animeId: Int, showYouWillLike: Boolean = false) {
            val intent = Intent(context, AboutActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(ANIME_EXTRA, animeId)
            bundle.putBoolean(SHOW_WILL_LIKE_EXTRA, showYouWillLike)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // The view is attached before onResume, where showAnime triggers callbacks into this
        // activity.
        presenter.setView(this)
        // Missing extras fall back to id 0 and a hidden youWillLike view rather than failing.
        animeId = intent?.extras?.getInt(ANIME_EXTRA, 0) ?: 0
        showWillLike = intent?.extras?.getBoolean(SHOW_WILL_LIKE_EXTRA, false) ?: false
        showAd()
        findViewById<TextView>(R.id.youWillLike).setVisible(showWillLike)
        setListeners()
    }


}
