/*
 * Shows the user's anime list in a RecyclerView, narrowed by six status tabs, a search field and a
 * sort dialog. The presenter loads and sorts the data and calls back showList, which passes the
 * list to the adapter with the current tab filter, updates the count label and empty state, and
 * restores the scroll position. The chosen tab index is saved in the host activity's mSettings and
 * read back in onViewCreated. Every activity access casts to ListsActivity, so the fragment only
 * works inside that host. presenter.setView must run before any load so results have a view to
 * reach.
 */
package lili.anime.kokkuri.presentation.screen.lists.animelist

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout

import java.util.ArrayList
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_lists_anime.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.dialog.SortDialog
import lili.anime.kokkuri.presentation.screen.like.LikeActivity
import lili.anime.kokkuri.presentation.screen.lists.ListsActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class AnimeListsFragment : Fragment(), AnimeListsView, View.OnClickListener {
    /**
     * Zero-based tab index; the adapter receives it plus one, so tab 0 becomes filter 1.
     */
    private var selectedFilter = 0
    private var animeCount = 0
    /**
     * Blocks a second LikeActivity launch from quick repeated taps until onStart resets it.
     */
    private var isNextChecked = false

    /**
     * Row callbacks: status and favorite changes go straight to the presenter, while image, row
     * and play taps go to the activity or open other screens.
     */
    private val animeClickListener = object : AnimeListsAdapter.OnAnimeListClickListener {

        override fun onStatusClick(
            animeId: Int,
            status: Int,
            item: Int
        ) {
            presenter.setAnimeStatus(animeId, status)
        }

        override fun onFavoriteClick(
            animeId: Int,
            isFavorite: Boolean
        ) {
            presenter.setAnimeFavorite(animeId, isFavorite)
        }

        override fun onImageClick(image: String) {
            (activity as ListsActivity).onImageClick(image)
        }

        override fun onAnimeClick(animeId: Int) {
            goToLike(animeId)
        }

        override fun onPlayClick(animeId: Int) {
            goToSeasons(animeId)
        }
    }

    private var presenter = AnimeListsPresenter()
    private var mAdapterAnime = AnimeListsAdapter(animeClickListener)
    /**
     * Shared by showList, which reads the first visible row before a refresh and scrolls back to
     * it afterwards.
     */
    private var linearLayoutManager = LinearLayoutManager(context)
    /**
     * Sort code handed to SortDialog and the presenter; the starting value 8 is shown with the id
     * sort icon.
     */
    private var sortType: Int = 8

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_lists_anime, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        presenter.setView(this)
        val mSettings = (activity as ListsActivity).mSettings
        // Without a stored key, or without settings, the filter stays at tab 0.
        if (mSettings != null && mSettings.contains(ANIME_LIST_FILTER_KEY)) {
            selectedFilter = mSettings.getInt(ANIME_LIST_FILTER_KEY, 0)
        }
        animeCount = 0
        rvAnime.adapter = mAdapterAnime
        rvAnime.layoutManager = linearLayoutManager
        rvAnime.itemAnimator = DefaultItemAnimator()
        // updateTabs ends by selecting the restored tab.
        updateSearchListeners()
        updateTabs()
        rlCount.setOnClickListener(this)
        ivSearch.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // ivSearch also acts as the clear button, because the watcher swaps its icon to a
            // close icon while text is present.
            ivSearch.id -> clearSearch()
            rlCount.id -> showSortDialog()
        }
    }

    private fun clearSearch() {
        // Clears only non-empty text, so tapping on an empty field does not fire the watcher and
        // reload.
        if (etSearch.text.toString().isEmpty().not()) {
            etSearch.setText("")
        }
    }

    private fun updateSearchListeners() {
        etSearch.addTextChangedListener(object : TextWatcher {
            // Each edit, including clearing, shows the loader and reloads with the lowercased
            // query; showList hides the loader again.
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty().not()) {
                    ivSearch.setImageResource(R.drawable.ic_close)
                } else {
                    ivSearch.setImageResource(R.drawable.search)
                }
                showLoader(true)
                presenter.getAnimeList(etSearch.text.toString().toLowerCase(Locale.getDefault()))
                presenter.showList()
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // The search key only hides the keyboard, since searching already happens on every edit;
        // returning true consumes the action.
        etSearch.setOnEditorActionListener { _, i, _ ->
            return@setOnEditorActionListener if (i == EditorInfo.IME_ACTION_SEARCH) {
                (activity as ListsActivity).hideKeyboard()
                true
            } else {
                false
            }
        }
    }

    private fun updateTabs() {
        // Gives tabs 0 to 5 custom icon views, favorite first and then the five statuses; a
        // missing tab is skipped through the safe call.
        for (i in 0..5) {
            val rl = LayoutInflater.from(context)
                .inflate(R.layout.status_tab_layout, null) as RelativeLayout
            val ivTitle = rl.findViewById(R.id.title) as ImageView
            when (i) {
                0 -> ivTitle.setBackgroundResource(R.drawable.status_favorite)
                1 -> ivTitle.setBackgroundResource(R.drawable.status_chb_will_watch_white)
                2 -> ivTitle.setBackgroundResource(R.drawable.status_chb_watch_white)
                3 -> ivTitle.setBackgroundResource(R.drawable.status_chb_watched_white)
                4 -> ivTitle.setBackgroundResource(R.drawable.status_chb_dropped_white)
                5 -> ivTitle.setBackgroundResource(R.drawable.status_chb_will_not_watch_white)
            }
            val layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            layoutParams.gravity = Gravity.CENTER
            rl.layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            tabs.getTabAt(i)?.customView = rl
        }

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Persists the new index, re-sorts, then filters the adapter by position plus one (tab
            // 2 gives filter 3) and refreshes the count from the adapter's item count.
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedFilter = tabs.selectedTabPosition
                setSelectedFilterToShPr()
                presenter.sortList()
                mAdapterAnime.filterList(tabs.selectedTabPosition + 1)
                animeCount = mAdapterAnime.itemCount
                changeCount()
            }

        })
        // Selects the saved tab so the list opens on the last-used filter.
        tabs.getTabAt(selectedFilter)?.select()
    }

    /**
     * Sets the icon for the current sort code, then asks the presenter to re-sort using the
     * current search text; any code outside 1 to 10 gets the rating-down icon.
     */
    private fun makeSort() {
        when (sortType) {
            8 -> ivSort.setImageResource(R.drawable.ic_sort_id_active)
            1 -> ivSort.setImageResource(R.drawable.ic_sort_raiting_up_active)
            2 -> ivSort.setImageResource(R.drawable.ic_sort_aya_active)
            3 -> ivSort.setImageResource(R.drawable.ic_sort_yaa_active)
            4 -> ivSort.setImageResource(R.drawable.ic_sort_az_active)
            5 -> ivSort.setImageResource(R.drawable.ic_sort_za_active)
            6 -> ivSort.setImageResource(R.drawable.ic_sort_year_down_active)
            7 -> ivSort.setImageResource(R.drawable.ic_sort_year_up_active)
            9 -> ivSort.setImageResource(R.drawable.ic_sort_tag_active)
            10 -> ivSort.setImageResource(R.drawable.ic_sort_id_active)
            else -> ivSort.setImageResource(R.drawable.ic_sort_raiting_down_active)
        }
        presenter.makeSort(sortType, etSearch.text.toString())
    }

    private fun showSortDialog() {
        // Opens with the current sort code; a checked option replaces sortType and is applied at
        // once through makeSort.
        val sortDialog = SortDialog(activity as ListsActivity, sortType, true, true, false)
        sortDialog.setOnSortCheckedListener(object : SortDialog.OnSortCheckedListener {
            override fun onCheck(sortType: Int) {
                this@AnimeListsFragment.sortType = sortType
                makeSort()
            }
        })
        sortDialog.show()
    }

    private fun setSelectedFilterToShPr() {
        val mSettings = (activity as ListsActivity).mSettings
        // Does nothing when the activity has no settings; apply writes asynchronously.
        val editor = mSettings?.edit()
        editor?.putInt(ANIME_LIST_FILTER_KEY, selectedFilter)
        editor?.apply()
    }

    private fun changeCount() {
        // Tab 0 takes its label from entry 6 of the statuses array and other tabs use their own
        // index (filter 3 uses entry 3), so the array needs at least seven entries.
        if (selectedFilter == 0) {
            tvCount.text = "${getString(R.string.found_count_status, animeCount)} ${resources.getStringArray(R.array.statuses)[6]}"
        } else {
            tvCount.text = "${getString(R.string.found_count_status, animeCount)} ${resources.getStringArray(R.array.statuses)[selectedFilter]}"
        }
        if (animeCount == 0) {
            // An empty query shows the no-recommendation text, while a non-empty query shows the
            // not-found text.
            val messageStringRes = if (etSearch.text.toString().isEmpty()) R.string.not_recomendation
            else R.string.not_found_anime_all
            tvEmpty.setText(messageStringRes)
            empty.show()
        } else empty.hide()
    }

    /**
     * When showing the empty state it also zeroes the count, so the label reads zero before the
     * adapter is updated.
     */
    private fun setNotFoundVisible(isVisible: Boolean) {
        if (isVisible) {
            animeCount = 0
            changeCount()
            val messageStringRes =
                if (etSearch.text.toString().isEmpty()) R.string.not_recomendation else R.string.not_found_anime_all
            tvEmpty.setText(messageStringRes)
            empty.show()
        } else empty.hide()
    }

    /**
     * Shows the empty container with an error message instead of a result text.
     */
    override fun showError() {
        empty.show()
        tvEmpty.setText(R.string.not_found_anime_error)
    }

    override fun showList(list: ArrayList<Anime>) {
        setNotFoundVisible(list.isEmpty())
        // Read before changeList replaces the data, so the restore at the end returns to the same
        // row.
        val firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
        mAdapterAnime.changeList(list, selectedFilter + 1)
        animeCount = mAdapterAnime.itemCount
        changeCount()
        // Re-reads the selected tab and persists it, then reselects it so the tab strip and the
        // saved value match the list just shown.
        selectedFilter = tabs.selectedTabPosition
        setSelectedFilterToShPr()
        tabs.getTabAt(selectedFilter)?.select()
        showLoader(false)
        linearLayoutManager.scrollToPosition(firstItemPosition)
    }

    override fun onStart() {
        super.onStart()
        // Coming back from another screen re-enables row taps, reloads with the current search
        // text and reapplies the sort.
        isNextChecked = false
        val searchQuery = etSearch.text.toString()
        presenter.getAnimeList(searchQuery)
        makeSort()
    }

    override fun showLoader(isShow: Boolean) {
        (activity as ListsActivity).showLoader(isShow)
    }

    private fun goToLike(animeId: Int) {
        if (!isNextChecked) {
            isNextChecked = true
            LikeActivity.start(activity as ListsActivity, animeId)
        }
    }

    private fun goToSeasons(animeId: Int) {
        // Unlike goToLike, this has no repeat guard, so each play tap starts SeasonsActivity.
        SeasonsActivity.start(activity as ListsActivity, Constants.SCREEN_SEASONS, animeId)
    }

    companion object {
        /**
         * Settings key under which the selected tab index is stored.
         */
        private const val ANIME_LIST_FILTER_KEY = "anime_list_filter"
    }
}
