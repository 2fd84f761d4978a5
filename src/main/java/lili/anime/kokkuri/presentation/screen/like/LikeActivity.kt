/*
 * Shows a sortable list of anime that the presenter loads for the anime id passed in the launching
 * intent. From the list the user can open details, seasons or a zoomed image, and can change an
 * anime's status or favorite flag. onCreate binds the presenter to this view and sets up the list,
 * and each onResume asks the presenter to reload. The presenter answers through showResultList,
 * showLoader and goToMenu. A SortDialog choice updates sortType and the sort icon, then makes the
 * presenter re-sort and re-show its results.
 */
package lili.anime.kokkuri.presentation.screen.like

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_like.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.dialog.SortDialog
import lili.anime.kokkuri.presentation.screen.about.AboutActivity
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.isVisible
import lili.anime.kokkuri.presentation.utils.setVisible
import lili.anime.kokkuri.presentation.utils.show

class LikeActivity : BaseActivity(), LikeView, View.OnClickListener
{
    // Read from the intent in onCreate. It stays 0 when the extra is missing, and then onResume
    // never asks the presenter to load anything.
    private var animeId: Int = 0
    // Set on the first tap that opens details and cleared in onResume, so two quick taps open only
    // one details screen.
    private var isNextChecked = false

    // Declared before mAdapter because Kotlin runs property initializers in order, and the adapter
    // is built with this listener.
    private val likeClickListener = object : LikeAdapter.OnLikeClickListener
    {
        override fun onPlayClick(animeId: Int)
        {
            SeasonsActivity.start(context, Constants.SCREEN_SEASONS, animeId)
        }

        override fun onAnimeClick(animeId: Int)
        {
            goToAnime(animeId)
        }

        override fun onStatusClick(animeId: Int, status: Int, item: Int)
        {
            presenter.setAnimeStatus(animeId, status)
        }

        override fun onFavoriteClick(animeId: Int, isFavorite: Boolean)
        {
            presenter.setAnimeFavorite(animeId, isFavorite)
        }

        override fun onImageClick(image: String)
        {
            showZoomImage(image)
        }
    }

    private var presenter: LikePresenter = LikePresenter()
    private val mAdapter: LikeAdapter = LikeAdapter(likeClickListener)
    // Kept as a field so onResume can read the first visible position around a reload.
    private var linearLayoutManager: LinearLayoutManager = LinearLayoutManager(this)
    // Starting sort, also passed to the dialog as its checked choice.
    private var sortType = Constants.SORT_TAG_COUNT

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_like)

        presenter.setView(this)
        // A missing extras bundle falls back to 0 through the elvis operator.
        animeId = intent.extras?.getInt(LIKE_ANIME_ID_EXTRA, 0) ?: 0
        rvAnimes.adapter = mAdapter
        rvAnimes.layoutManager = linearLayoutManager
        rvAnimes.itemAnimator = DefaultItemAnimator()
        showAd()

        back.setOnClickListener(this)
        backToMain.setOnClickListener(this)
        rlSort.setOnClickListener(this)
    }

    override fun onClick(view: View?)
    {
        when(view?.id)
        {
            R.id.back ->
            {
                finish()
            }

            R.id.backToMain ->
            {
                presenter.goToMenu()
            }

            R.id.rlSort ->
            {
                onSortClick()
            }
        }
    }

    // Opens details only if nothing was opened since the last resume and the loader is hidden, so
    // no tap gets through while a load is running.
    fun goToAnime(animeId: Int)
    {
        if (!isNextChecked && !loader.isVisible())
        {
            isNextChecked = true
            AboutActivity.start(context, animeId)
        }
    }

    override fun showResultList(list: ArrayList<Anime>)
    {
        // On an empty list only the empty view is shown; changeList is not called.
        if (list.isNotEmpty())
        {
            mAdapter.changeList(list)
            empty.hide()
        }
        else
        {
            empty.show()
        }
    }

    override fun goToMenu()
    {
        MainActivity.start(this@LikeActivity)
    }

    override fun onResume()
    {
        super.onResume()

        // Re-arms goToAnime each time the screen returns to the foreground.
        isNextChecked = false
        if (animeId > 0)
        {
            // The position is read before the reload and applied again after the presenter call,
            // so the list keeps its place instead of jumping to the top.
            val firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition()
            presenter.showAnime(animeId)
            linearLayoutManager.scrollToPosition(firstVisiblePosition)
        }
    }

    override fun showLoader(isShow: Boolean)
    {
        loader.setVisible(isShow)
    }

    private fun onSortClick()
    {
        val sortDialog = SortDialog(this, sortType, true, false, true)
        sortDialog.setOnSortCheckedListener(object : SortDialog.OnSortCheckedListener
        {
            override fun onCheck(id: Int)
            {
                // The chosen id replaces sortType before makeSort uses it for both the icon and
                // the presenter.
                sortType = id
                makeSort()
            }
        })
        sortDialog.show()
    }

    private fun makeSort()
    {
        // Sort type id selects the matching active sort icon
        ivSort.setImageResource(when(sortType)
        {
            Constants.SORT_RAIT_UP -> R.drawable.ic_sort_raiting_up_active
            Constants.SORT_NAME_RUS_AYA -> R.drawable.ic_sort_aya_active
            Constants.SORT_NAME_RUS_YAA -> R.drawable.ic_sort_yaa_active
            Constants.SORT_NAME_JAP_AZ -> R.drawable.ic_sort_az_active
            Constants.SORT_NAME_JAP_ZA -> R.drawable.ic_sort_za_active
            Constants.SORT_YEAR_DOWN -> R.drawable.ic_sort_year_down_active
            Constants.SORT_YEAR_UP -> R.drawable.ic_sort_year_up_active
            // Both id orders share one icon, and any id not listed here gets the rating-down icon.
            Constants.SORT_ID_LAST, Constants.SORT_ID_FIRST -> R.drawable.ic_sort_id_active
            Constants.SORT_TAG_COUNT -> R.drawable.ic_sort_tag_active
            else -> R.drawable.ic_sort_raiting_down_active
        })
        // The icon is set first, then the presenter re-sorts and pushes the list back through
        // showResultList.
        presenter.makeSort(sortType)
        presenter.showResult()
    }

    companion object
    {
        const val LIKE_ANIME_ID_EXTRA = "LIKE_ANIME_ID"

        // Puts animeId into the extras under LIKE_ANIME_ID_EXTRA, the same key onCreate reads. A
        // value of 0 or below makes onResume skip loading.
        @JvmStatic
        fun start(context: Context, animeId: Int)
        {
            Intent(context, LikeActivity::class.java).also { intent ->
                intent.putExtras(Bundle().apply {
                    putInt(LIKE_ANIME_ID_EXTRA, animeId)
                })
                context.startActivity(intent)
            }
        }
    }
}
