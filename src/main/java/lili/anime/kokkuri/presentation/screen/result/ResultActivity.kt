/*
 * Reads a list of anime ids and search settings from the launch intent, hands the ids to a
 * ResultPresenter and shows the anime it returns as horizontal cards that snap into place. An
 * empty id list or an empty result shows the empty view instead. Card actions come in through
 * screenListener and go either to the presenter (score, status, favorite, replies) or to other
 * screens. Word taps come in through wordClickListener and are passed on with the current card
 * position. The presenter gets this view in onCreate before any request and its subscriptions are
 * cleared in onDestroy.
 */
package lili.anime.kokkuri.presentation.screen.result

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import kotlinx.android.synthetic.main.activity_result.*
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.data.api.model.SendReplyRequest
import lili.anime.kokkuri.presentation.dialog.InfoErrorDialog
import lili.anime.kokkuri.presentation.dialog.ReplyDialog
import lili.anime.kokkuri.presentation.screen.author.AuthorActivity
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.clicklisteners.WordClickListener
import lili.anime.kokkuri.presentation.screen.like.LikeActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.screen.years.YearsActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class ResultActivity : BaseActivity(), ResultView, View.OnClickListener {

    private var goRestart = false

    /**
     * Score and status changes pass the adapter position to the presenter along with the ids.
     * Image, seasons, like and share actions stay in this activity.
     */
    private val screenListener = object : ResultAdapter.OnResultAdapterClickListener {
        override fun findLike(animeId: Int) {
            goToLikeAnime(animeId)
        }

        override fun shareAnime(anime: Anime) {
            share(anime)
        }

        override fun sendErrorMessage(animeId: Int, name: String) {
            sendUserErrorMessage(animeId, name)
        }

        override fun changeAnimeScore(animeId: Int, score: Int, position: Int) {
            presenter.changeScore(animeId, score, position)
        }

        override fun updateStatus(animeId: Int, statusId: Int, position: Int) {
            presenter.changeStatus(animeId, statusId, position)
        }

        override fun onImageIndexClick(index: Int, screens: ArrayList<String>) {
            // Copies the gallery into currentScreens while the zoom dialog is open. onBackPressed
            // empties it again when that dialog is dismissed.
            currentScreens.clear()
            currentScreens.addAll(screens)
            showZoomImage(screens, index)
        }

        override fun onImageClick(image: String) {
            showZoomImage(image)
        }

        override fun onSeasonsClick(animeId: Int) {
            SeasonsActivity.start(context, Constants.SCREEN_SEASONS, animeId)
        }

        override fun onFavoriteClick(animeId: Int, favorite: Boolean) {
            presenter.setAnimeFavorite(animeId, favorite)
        }
    }

    private val wordClickListener = object : WordClickListener {
        override fun onWordClicked(word: String) {
            // The card shown whole goes along with the word; while none is, the first visible one,
            // or RecyclerView.NO_POSITION (-1) when nothing is laid out.
            val index = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                    .takeIf { it >= 0 } ?: linearLayoutManager.findFirstVisibleItemPosition()
            presenter.setWord(word, index)
        }
    }

    private val currentScreens = ArrayList<String>()
    private var presenter: ResultPresenter = ResultPresenter()
    private var animeIdList: ArrayList<Int> = arrayListOf()
    /**
     * Kotlin initializes properties in declaration order. Both listeners are declared above, so
     * they are already set when this adapter is built; moving them below would hand it nulls.
     */
    private var mAdapter = ResultAdapter(this, screenListener, wordClickListener)
    private var linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    /**
     * Replaced by the settings from the intent. The same settings are handed back to the years
     * screen on restart.
     */
    private var animeSettings: AnimeSettings = AnimeSettings()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        // Must come before presenter.showResult below, so the presenter has a view to report to.
        presenter.setView(this)

        intent.extras?.let {
            // Both extras are written by start() in the companion, under the same keys.
            animeIdList = it.getIntegerArrayList(LIKE_ANIME_ID_EXTRA)
            animeSettings = it.getSerializable(ANIME_SETTINGS_EXTRA) as AnimeSettings
        }

        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rvResult.adapter = mAdapter
        rvResult.layoutManager = linearLayoutManager
        rvResult.itemAnimator = DefaultItemAnimator()
        // Once a drag or fling stops, the nearest card snaps into line, so one card ends up fully
        // visible for wordClickListener.
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(rvResult)

        // An empty id list never reaches the presenter.
        if (animeIdList.isNotEmpty()) {
            presenter.showResult(animeIdList, wordClickListener)
        } else {
            makeVisibleEmpty()
        }
        showAd()

        restart.setOnClickListener(this)
        backToMenu.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.restart -> onRestartClick()
            R.id.backToMenu -> onBackToMenuClick()
        }
    }

    private fun onRestartClick() {
        goRestart = true
        goToYear()
    }

    private fun onBackToMenuClick() {
        goRestart = false
        presenter.goToMenu()
    }

    /**
     * An empty list leaves the adapter contents as they were and only switches to the empty view.
     * A non-empty list replaces the cards.
     */
    override fun showResult(animeList: ArrayList<Anime>) {
        if (animeList.isEmpty()) {
            makeVisibleEmpty()
        } else {
            mAdapter.changeList(animeList)
        }
    }

    override fun showAuthor(authorId: Int) {
        // Ids of zero or below open nothing. Tags open the same screen with SCREEN_TAG as the last
        // argument instead of SCREEN_AUTHOR.
        if (authorId > 0) {
            AuthorActivity.start(this, authorId, Constants.SCREEN_AUTHOR)
        }
    }

    override fun showTag(tagId: Int) {
        if (tagId > 0) {
            AuthorActivity.start(this, tagId, Constants.SCREEN_TAG)
        }
    }

    private fun makeVisibleEmpty() {
        show(empty)
        hide(rvResult)
    }

    /**
     * With the zoom dialog open, back only closes it and clears the stored gallery. Otherwise the
     * main screen is started, and super.onBackPressed is never called.
     */
    override fun onBackPressed() {
        if (zoomImageDialog != null) {
            zoomImageDialog?.dismiss()
            zoomImageDialog = null
            currentScreens.clear()
        } else {
            MainActivity.start(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearSubscriptions()
    }

    /**
     * Submitting the dialog forwards the request to presenter.sendReply. The third argument names
     * the card, e.g. id 42 and name "Foo" give "From result anime: 42 Foo".
     */
    fun sendUserErrorMessage(animeId: Int, name: String) {
        ReplyDialog(
            context,
            object : ReplyDialog.ReplyListener {
                override fun send(request: SendReplyRequest) {
                    presenter.sendReply(request)
                }
            },
            "From result anime: $animeId $name"
        ).show()
    }

    /**
     * Finishes after starting the years screen, so back from there does not return to these
     * results.
     */
    private fun goToYear() {
        YearsActivity.start(context, animeSettings)
        finish()
    }

    override fun goToMenu() {
        MainActivity.start(this)
    }

    override fun showMessage(messageId: Int) {
        InfoErrorDialog(context, message = getString(messageId)).show()
    }

    override fun showMessage(titleId: Int, messageId: Int, buttonTextId: Int) {
        InfoErrorDialog(context, getString(titleId), getString(messageId), getString(buttonTextId)).show()
    }

    private fun share(anime: Anime) {
        // The link word is the lowercased first space-separated part of the Japanese name when
        // there are at least two parts. For example "Shingeki no Kyojin" gives "shingeki", while a
        // one-word name gives "share".
        val split = anime.nameJapan.split(" ")
        val word = if (split.size > 1) {
            split[0].toLowerCase()
        } else {
            "share"
        }

        // The result is name/nameJapan[year], then a newline and the link carrying the anime id as
        // data.
        val text = "${anime.name}/${anime.nameJapan}[${anime.year}] \nhttps://anime-share.example/$word?data=${anime.id}"
        val shareIntent = ShareCompat.IntentBuilder.from(this)
            .setType("text/plain")
            .setText(text)
            .intent

        // When no installed app accepts text/plain, nothing happens instead of startActivity
        // throwing.
        if (shareIntent.resolveActivity(packageManager) != null) {
            startActivity(shareIntent)
        }
    }

    private fun goToLikeAnime(animeId: Int) {
        LikeActivity.start(context, animeId)
    }

    companion object {
        const val LIKE_ANIME_ID_EXTRA = "LIKE_ANIME_ID"
        const val ANIME_SETTINGS_EXTRA = "ANIME_SETTINGS"

        @JvmStatic
        fun start(context: Context, animeIdList: ArrayList<Int>, animeSettings: AnimeSettings) {
            val intent = Intent(context, ResultActivity::class.java)
            val bundle = Bundle()
            bundle.putIntegerArrayList(LIKE_ANIME_ID_EXTRA, animeIdList)
            bundle.putSerializable(ANIME_SETTINGS_EXTRA, animeSettings)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }
}
