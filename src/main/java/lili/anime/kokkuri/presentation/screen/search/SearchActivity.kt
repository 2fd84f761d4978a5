/*
 * Shows a searchable, sortable list of anime whose data comes from SearchPresenter. The search
 * text, the mShowFromLists switch and the chosen sort type are passed to the presenter, which
 * answers through showList and showLoader. The activity owns the adapter and layout manager and
 * saves the first visible position before each reload, then restores it, so the list keeps its
 * place. Row clicks go either to the presenter or to other screens. The first load runs in
 * onResume and is guarded by presenter.updateStarted.
 */
package lili.anime.kokkuri.presentation.screen.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_search.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.dialog.SortDialog
import lili.anime.kokkuri.presentation.screen.about.AboutActivity
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.like.LikeActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.setVisible
import lili.anime.kokkuri.presentation.utils.show

class SearchActivity: BaseActivity(), SearchView, View.OnClickListener {

    companion object {
        const val IS_LIKE_EXTRA = "IS_LIKE"

        /**
         * The flag travels in a Bundle under IS_LIKE_EXTRA, and onCreate reads it back with a
         * default of false, so a launch without the extra opens AboutActivity on a tap.
         */
        fun start(context: Context, isLike: Boolean) {
            val intent = Intent(context, SearchActivity::class.java)
            val b = Bundle()
            b.putBoolean(IS_LIKE_EXTRA, isLike)
            intent.putExtras(b)
            context.startActivity(intent)
        }
    }

    private var isLike = false
    /**
     * Set by goToAnime so that fast repeated taps start only one screen, and cleared in onResume
     * when the user comes back.
     */
    private var isNextChecked = false

    /**
     * Starts as rating descending, the same icon that the else branch of updateSortIcon shows.
     */
    private var sortType = Constants.SORT_RAIT_DOWN

    private val searchClickListener = object : SearchAdapter.OnSearchClickListener {
        // Only animeId and status go to the presenter, and item is ignored here.
        override fun onStatusClick(animeId: Int, status: Int, item: Int) {
            presenter.setAnimeStatus(animeId, status)
        }

        override fun onFavoriteClick(animeId: Int, isFav: Boolean) {
            presenter.setAnimeFavorite(animeId, isFav)
        }

        override fun onImageClick(image: String) {
            showZoomImage(image)
        }

        override fun onAnimeClick(animeId: Int) {
            goToAnime(animeId)
        }

        override fun onPlayClick(animeId: Int) {
            SeasonsActivity.start(context, Constants.SCREEN_SEASONS, animeId)
        }

    }

    private var presenter: SearchPresenter = SearchPresenter()
    /**
     * This uses searchClickListener, so that property must stay declared above, because property
     * initializers run from top to bottom.
     */
    private var mAdapter: SearchAdapter = SearchAdapter(searchClickListener)

    private var linearLayoutManager: LinearLayoutManager = LinearLayoutManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // The view is attached before the text and switch listeners are set up, because those
        // listeners call the presenter.
        presenter.setView(this)

        intent?.extras?.apply {
            isLike = getBoolean(IS_LIKE_EXTRA, false)
        }
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        // The count shows zero until the first showList arrives.
        mCount.text = getString(R.string.found_count, 0)

        updateSearchListeners()
        showAd()

        mSearchIcon.setOnClickListener(this)
        back.setOnClickListener(this)
        rlCount.setOnClickListener(this)
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.mSearchIcon -> {
                // The icon also works as a clear button, and emptying the text runs
                // afterTextChanged, which reloads the unfiltered list.
                if (mSearch.text.toString().isNotEmpty()) {
                    mSearch.setText("")
                }
            }
            R.id.rlCount -> onSortClick()
            R.id.back -> finish()
        }
    }

    private fun updateSearchListeners() {
        mSearch.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                mSearchIcon.setImageResource(if ((p0?.length ?: 0) > 0) R.drawable.ic_close else R.drawable.search)
                // Lowercased and trimmed of every character up to space, so "  Naruto " is sent as
                // "naruto".
                val text = mSearch?.text.toString().toLowerCase().trim { it <= ' ' }
                presenter.showAllAnime(text)
                // While a query is typed, the lists switch is hidden and forced on. If it was off,
                // setting it on also fires its checked listener, which calls showAllAnime a second
                // time.
                if (text.isNotEmpty()) {
                    rlShowFromLists.hide()
                    mShowFromLists.isChecked = true
                } else {
                    rlShowFromLists.show()
                }
            }
        })
        mSearch.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Filtering already happens on each change, so the search key only hides the
                // keyboard and consumes the action.
                EditorInfo.IME_ACTION_SEARCH -> {
                    hideKeyboard()
                    true
                }
                else -> false
            }
        }
        mShowFromLists.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked.not()) {
                presenter.showAllAnimeWithoutMine()
            } else {
                // The position is saved before the reload and restored after it, so switching back
                // does not jump to the top.
                val first = linearLayoutManager.findFirstVisibleItemPosition()
                presenter.showAllAnime(mSearch.text.toString().toLowerCase())
                linearLayoutManager.scrollToPosition(first)
            }
        }
    }

    override fun showList(list: ArrayList<Anime>) {
        // The same save-and-restore step as the switch listener, so a new result list keeps the
        // viewport.
        val first = linearLayoutManager.findFirstVisibleItemPosition()
        setNotFoundVisible(list.isEmpty())
        mAdapter.changeList(list)
        mCount.text = getString(R.string.found_count, list.size)
        linearLayoutManager.scrollToPosition(first)
        showLoader(false)
    }

    private fun onSortClick() {
        val dialog = SortDialog(this, sortType, true, false, false)
        dialog.setOnSortCheckedListener(object: SortDialog.OnSortCheckedListener {
            override fun onCheck(sortType: Int) {
                // The qualified this is needed because the parameter shadows the field of the same
                // name.
                this@SearchActivity.sortType = sortType
                makeSort()
            }

        })
        dialog.show()
    }

    override fun updateSortIcon() {
        // Sort type ids as set by SortDialog; unknown ids fall back to rating descending
        val sortDrawer = when (sortType) {
            Constants.SORT_ID_LAST, Constants.SORT_ID_FIRST -> R.drawable.ic_sort_id_active
            Constants.SORT_YEAR_DOWN -> R.drawable.ic_sort_year_down_active
            Constants.SORT_YEAR_UP -> R.drawable.ic_sort_year_up_active
            Constants.SORT_NAME_JAP_AZ -> R.drawable.ic_sort_az_active
            Constants.SORT_NAME_JAP_ZA -> R.drawable.ic_sort_za_active
            Constants.SORT_NAME_RUS_YAA -> R.drawable.ic_sort_yaa_active
            Constants.SORT_NAME_RUS_AYA -> R.drawable.ic_sort_aya_active
            Constants.SORT_RAIT_UP -> R.drawable.ic_sort_raiting_up_active
            Constants.SORT_TAG_COUNT -> R.drawable.ic_sort_tag_active
            else -> R.drawable.ic_sort_raiting_down_active
        }
        sort.setImageResource(sortDrawer)
    }

    private fun makeSort() {
        // The icon is updated before the presenter re-sorts, so it shows the new choice even
        // before the list arrives.
        updateSortIcon()
        presenter.makeSort(sortType, mShowFromLists.isChecked, mSearch.text.toString())
    }

    /**
     * When there are no results the empty view replaces the count bar, and otherwise the other way
     * round.
     */
    private fun setNotFoundVisible(visible: Boolean) {
        if (visible) {
            empty.show()
            rlCountBack.hide()
        } else {
            empty.hide()
            rlCountBack.show()
        }
    }

    fun goToAnime(animeId: Int) {
        if (isNextChecked.not()) {
            isNextChecked = true
            if (isLike) {
                LikeActivity.start(this, animeId)
            } else {
                AboutActivity.start(this, animeId)
            }
        }
    }



    override fun onResume() {
        super.onResume()
        isNextChecked = false
        // The flag lives on the presenter, so the first load runs only once for this activity.
        // Coming back from another screen does not reload, but it does re-enable taps.
        if (presenter.updateStarted.not()) {
            presenter.updateStarted = true
            val first = linearLayoutManager.findFirstVisibleItemPosition()
            presenter.getAnimeList(mShowFromLists.isChecked, mSearch.text.toString().toLowerCase(), sortType)
            updateSortIcon()
            linearLayoutManager.scrollToPosition(first)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearSubscriptions()
    }

    override fun showLoader(isShow: Boolean) {
        loader.setVisible(isShow)
    }
}
