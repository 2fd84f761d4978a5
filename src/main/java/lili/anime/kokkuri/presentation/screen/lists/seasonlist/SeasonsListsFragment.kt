/*
 * Shows the user's seasons as a list split by watch status into five tabs, with a search field, a
 * sort dialog and a found-count panel. Search edits and onStart ask the presenter for the list
 * using the lowercased query, and the results come back through showList. showList hands the list
 * to the adapter with the status code for the current tab, then refreshes the count panel,
 * re-selects the tab and restores the scroll position. The chosen tab index is saved in the
 * activity's mSettings and read back in onViewCreated before the tabs are built. The sort dialog
 * sets sortType, and makeSort passes it to the presenter.
 */
package lili.anime.kokkuri.presentation.screen.lists.seasonlist

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_lists_seasons.*
import kotlinx.android.synthetic.main.status_tab_layout.view.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.dialog.SortDialog
import lili.anime.kokkuri.presentation.dialog.VideoDialog
import lili.anime.kokkuri.presentation.screen.aboutseason.AboutSeasonActivity
import lili.anime.kokkuri.presentation.screen.lists.ListsActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class SeasonsListsFragment : Fragment(), SeasonsListsView, View.OnClickListener {

    companion object {
        /**
         * Preference key holding the index of the selected status tab; read in onViewCreated and
         * written by setSelectedFilterToShPr.
         */
        private const val SEASONS_LIST_FILTER_KEY = "seasons_list_filter"
    }

    //flag for not open 2 activity after fast tap
    private var isNextChecked: Boolean = false

    //for show count of finding season
    private var seasonsCount: Int = 0

    //selected tab item
    private var selectedFilter = 0

    private var sites: Array<String>? = null

    //listener for recycle view click
    private val seasonsClickListener = object : SeasonsListsAdapter.OnAdapterSeasonsClickListener {

        // Only the season id and the new status reach the presenter.
        override fun onStatusClick(seasonId: Int, status: Int, item: Int) {
            presenter.setSeasonStatus(seasonId, status)
        }

        override fun onImageClick(image: String) {
            (activity as ListsActivity).onImageClick(image)
        }

        override fun onSeasonClick(seasonId: Int) {
            goToSeason(seasonId)
        }

        override fun onVideoClick(video: String) {
            onSeasonVideoClick(video)
        }
    }

    //init presenter
    private var presenter: SeasonsListsPresenter = SeasonsListsPresenter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lists_seasons, container, false)
    }

    /**
     * The presenter gets its view first, and selectedFilter is restored before updateTab, because
     * updateTab ends by selecting the tab at that index.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //making view by presenter
        presenter.setView(this)

        with (activity as ListsActivity) {
            mSettings?.let {
                // With no stored value, selectedFilter stays 0, the first status tab.
                if (it.contains(SEASONS_LIST_FILTER_KEY)) {
                    selectedFilter = it.getInt(SEASONS_LIST_FILTER_KEY, 0)
                }
            }
        }

        //first count was empty
        seasonsCount = 0

        //make hint
        etSearch.hint = getString(R.string.input_name_season)

        //create recycler view
        initRecycler()

        //create listen for search panel
        updateSearch()

        //create tabs
        updateTab()

        //create listeners for count panel and search button
        rlCount.setOnClickListener(this)
        ivSearch.setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rlCount -> {
                showSortDialog()
            }
            R.id.ivSearch -> {
                // Clearing the text fires afterTextChanged, which reloads the unfiltered list; an
                // already empty field is left alone.
                if (etSearch.text.toString().isNotEmpty()) {
                    etSearch.setText("")
                }
            }
        }

    }
    /**
     * Kept as fields so showList can read the first visible position and refill the same adapter.
     */
    private var mAdapter: SeasonsListsAdapter = SeasonsListsAdapter(seasonsClickListener)
    private var linearLayoutManager: LinearLayoutManager = LinearLayoutManager(context)

    private fun initRecycler() {
        with(rvAnime) {
            this.adapter = mAdapter
            this.layoutManager = linearLayoutManager
            this.itemAnimator = DefaultItemAnimator()
        }
    }

    private fun updateSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Every edit swaps the icon to a close mark while text is present, shows the loader,
            // requests seasons for the lowercased query and asks the presenter to show them.
            override fun afterTextChanged(s: Editable) {
                ivSearch.setImageResource(if (s.isNotEmpty()) {R.drawable.ic_close} else {R.drawable.search})
                showLoader(true)
                presenter.getSeasonsList(etSearch.text.toString().toLowerCase())
                presenter.showList()
            }
        })
        etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var res = false

                // Only the search action is consumed, by hiding the keyboard; returning false for
                // any other action leaves it to default handling.
                when (actionId) {
                    EditorInfo.IME_ACTION_SEARCH -> {
                        //hide keyboard
                        (activity as ListsActivity).hideKeyboard()
                        res = true
                    }
                }

                return res
            }
        })
    }

    private fun updateTab() {
        // Tabs 0 to 4 each get an inflated custom view whose title shows that status's icon; the
        // safe call skips any index the TabLayout lacks.
        for (i in 0..4) {
            val status = LayoutInflater.from(context).inflate(R.layout.status_tab_layout, null) as RelativeLayout
            when (i) {
                0 -> {
                    status.title.setBackgroundResource(R.drawable.status_chb_will_watch_white)
                }
                1 -> {
                    status.title.setBackgroundResource(R.drawable.status_chb_watch_white)
                }
                2 -> {
                    status.title.setBackgroundResource(R.drawable.status_chb_watched_white)
                }
                3 -> {
                    status.title.setBackgroundResource(R.drawable.status_chb_dropped_white)
                }
                4 -> {
                    status.title.setBackgroundResource(R.drawable.status_chb_will_not_watch_white)
                }
            }

            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).gravity = Gravity.CENTER
            status.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            tabs.getTabAt(i)?.customView = status
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Tab position p becomes adapter filter p + 2, so tab 0 filters on 2 and tab 4 on 6;
            // the new choice is saved before the list is re-sorted and filtered.
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedFilter = tabs.selectedTabPosition
                setSelectedFilterToShPr()
                presenter.sortList()
                mAdapter.filterList(tabs.selectedTabPosition + 2)
                seasonsCount = mAdapter.itemCount
                changeCount()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        tabs.getTabAt(selectedFilter)?.select()
    }

    private var sortType = Constants.SORT_ID_LAST

    /**
     * Turns sortType into the matching active icon. Codes 8 and 10 share the id icon, and any
     * unlisted code, 0 included, falls back to the rating-down icon.
     */
    private fun makeSort() {
        val sortNameResource = when (sortType) {
            1 -> { R.drawable.ic_sort_raiting_up_active
            }
            2 -> {
                R.drawable.ic_sort_aya_active
            }
            3 -> {
                R.drawable.ic_sort_yaa_active
            }
            4 -> {
                R.drawable.ic_sort_az_active
            }
            5 -> {
                R.drawable.ic_sort_za_active
            }
            6 -> {
                R.drawable.ic_sort_year_down_active
            }
            7 -> {
                R.drawable.ic_sort_year_up_active
            }
            9 -> {
                R.drawable.ic_sort_tag_active
            }
            8, 10 -> {
                R.drawable.ic_sort_id_active
            }
            else -> {
                R.drawable.ic_sort_raiting_down_active
            }
        }

        ivSort.setImageResource(sortNameResource)

        // Unlike getSeasonsList, this passes the search text as typed, not lowercased.
        presenter.makeSort(sortType, etSearch.text.toString())

    }

    private fun showSortDialog() {
        // Both id-based sorts are offered and the tag-count sort is hidden.
        val dialog = SortDialog(this.activity as ListsActivity, sortType, showIdLastSort = true, showIdFirstSort = true, showTagsCountSort = false)
        dialog.setOnSortCheckedListener(object: SortDialog.OnSortCheckedListener {
            override fun onCheck(sortTypeId: Int) {
                sortType = sortTypeId
                makeSort()
            }

        })
        dialog.show()
    }

    /**
     * Does nothing when the activity has no mSettings; apply stores the index without waiting for
     * the write.
     */
    private fun setSelectedFilterToShPr() {
        val mSettings = (activity as ListsActivity).mSettings
        val prefEditor: SharedPreferences.Editor? = mSettings?.edit()

        prefEditor?.putInt(SEASONS_LIST_FILTER_KEY, selectedFilter)
        prefEditor?.apply()
    }

    /**
     * The label is a plural phrase for the count plus the status name at selectedFilter + 1. For
     * example, tab 2 with 3 items gives the phrase for 3 followed by statuses[3]. On zero, the
     * empty message depends on whether a search is active.
     */
    private fun changeCount() {

        tvCount.text = resources.getQuantityString(R.plurals.found_count_status_season, seasonsCount, seasonsCount) + " " + resources.getStringArray(R.array.statuses)[selectedFilter + 1]

        if (seasonsCount == 0) {
            tvEmpty.setText(if(etSearch.text.toString().isEmpty()) {R.string.not_recomendation_seasons} else {R.string.seasons_not_found})
            empty.show()
        } else {
            empty.hide()
        }
    }

    /**
     * When shown, this zeroes the count and refreshes the panel before setting the general
     * not-found text.
     */
    private fun setNotFoundVisible(visible: Boolean) {
        if (visible){
            seasonsCount = 0
            changeCount()
            tvEmpty.text = getString(if(etSearch.text.toString().isEmpty()) {R.string.not_recomendation} else {R.string.not_found_anime_all})
            empty.show()
        } else {
            empty.hide()
        }
    }

    override fun showError() {
        tvEmpty.setText(R.string.not_found_anime_error)
        empty.show()
    }

    /**
     * The not-found state is set from the raw list before filtering. The scroll position is
     * captured before changeList replaces the items, so it can be restored afterwards.
     */
    override fun showList(list: ArrayList<Season>) {
        setNotFoundVisible(list.isEmpty())

        val firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition()

        mAdapter.changeList(list, selectedFilter + 2)
        seasonsCount = mAdapter.itemCount
        // This runs after the adapter holds the filtered items, so its count and empty message
        // replace those set by setNotFoundVisible.
        changeCount()

        // Re-reads the live tab position, saves it and selects that tab again.
        selectedFilter = tabs.selectedTabPosition
        setSelectedFilterToShPr()
        tabs.getTabAt(selectedFilter)?.select()
        showLoader(false)

        linearLayoutManager.scrollToPosition(firstItemPosition)
    }

    /**
     * Clears the double-tap guard so a season can be opened again after coming back. It then
     * reloads the list for the current query and reapplies the chosen sort.
     */
    override fun onStart() {
        super.onStart()
        isNextChecked = false
        presenter.getSeasonsList(etSearch.text.toString().toLowerCase())
        makeSort()
    }

    fun onSeasonVideoClick(video: String) {
        // Trims every char up to and including space, so a link of only whitespace opens no
        // dialog.
        val url = video.trim { it <= ' ' }
        if (url.isNotEmpty()) {
            val dialog = VideoDialog(this.activity as ListsActivity, url)
            dialog.setOnDialogChooseClickListener(object : VideoDialog.OnDialogChooseClickListener {
                override fun onClick(site: String) {
                    openUri(site)
                }

            })
            dialog.show()
        }
    }

    /**
     * The chooser starts only when some installed activity can view the URI; otherwise the tap
     * does nothing.
     */
    fun openUri(site: String) {
        val webpage = Uri.parse(site)
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        val title = getString(R.string.chooser_title)
        val chooser = Intent.createChooser(intent, title)
        if (intent.resolveActivity((activity as ListsActivity).packageManager) != null) {
            startActivity(chooser)
        }
    }

    override fun showLoader(isShow: Boolean) {
        (activity as ListsActivity).showLoader(isShow)
    }

    /**
     * The first tap sets the flag and opens the season. Later taps are ignored until onStart
     * clears the flag, so fast taps open a single screen.
     */
    private fun goToSeason(seasonId: Int) {
        if(!isNextChecked) {
            isNextChecked = true
            AboutSeasonActivity.start(activity as ListsActivity, seasonId)
        }
    }
}
