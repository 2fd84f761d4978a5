/*
 * Shows a searchable, sortable list of seasons that it gets from the presenter of the hosting
 * SeasonsActivity. The screen id and type come in through the argument bundle built by
 * newInstance. Two paths refresh the list: typing in the search field and choosing a sort in the
 * dialog. Both call getSeasonsList with the current search text and sortType, then showList puts
 * the result into the adapter and keeps the scroll position. Adapter callbacks send status changes
 * to the presenter, image taps to the activity, video links to a chooser dialog and season taps to
 * AboutSeasonActivity, so the fragment must be hosted by SeasonsActivity.
 */
package lili.anime.kokkuri.presentation.screen.seasons.seasonfragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.fragment_linked.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.dialog.SortDialog
import lili.anime.kokkuri.presentation.dialog.VideoDialog
import lili.anime.kokkuri.presentation.screen.aboutseason.AboutSeasonActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.Utils
import lili.anime.kokkuri.presentation.utils.argument
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

/**
 * Acts as its own click listener for the search icon and the count row.
 */
class SeasonsFragment() : Fragment(), View.OnClickListener {

    companion object {
        private const val ARG_SCREEN_ID = "arg_screen_id"
        private const val ARG_TYPE = "arg_type"
        /**
         * Values are put in the arguments bundle so that the argument delegates below can read
         * them, including after the fragment is recreated.
         */
        fun newInstance(screenId: Int, type: Int): SeasonsFragment {
            val seasonsFragment = SeasonsFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_SCREEN_ID, screenId)
            bundle.putInt(ARG_TYPE, type)
            seasonsFragment.arguments = bundle
            return seasonsFragment
        }
    }

    /**
     * Falls back to SCREEN_SEASONS when the argument is absent; this value picks the starting
     * sortType and is handed to the adapter.
     */
    private val screenId: Int by argument(ARG_SCREEN_ID, Constants.SCREEN_SEASONS)
    /**
     * Passed to adapter.changeList on every refresh.
     */
    private val type: Int by argument(ARG_TYPE, 0)
    /**
     * Stops repeated taps from opening more than one AboutSeasonActivity; onResume clears it
     * again.
     */
    private var isNextChecked: Boolean = false
    /**
     * Shared by the search path and the sort path, so both query with the same order.
     */
    private var sortType: Int = 0
    /**
     * Each callback casts the activity when it fires, not when the adapter is built.
     */
    private val adapter = SeasonsAdapter(
        object : SeasonsAdapter.OnSeasonsAdapterClickListener {
            override fun onStatusClick(seasonId: Int, status: Int, item: Int) {
                (activity as SeasonsActivity).presenter.setSeasonsStatus(seasonId, status)
            }

            override fun onImageClick(image: String) {
                (activity as SeasonsActivity).onImageClick(image)
            }

            override fun onVideoClick(video: String) {
                showVideo(video)
            }

            override fun onSeasonClick(seasonId: Int) {
                goToSeason(seasonId)
            }

        }
    )

    private val linearLayoutManager = LinearLayoutManager(context)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_linked, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The screen id is given to the adapter before the adapter is attached to the
        // RecyclerView.
        with(adapter) {
            screenId = this@SeasonsFragment.screenId
        }
        rvList.adapter = adapter
        rvList.layoutManager = linearLayoutManager
        rvList.itemAnimator = DefaultItemAnimator()
        // Screen 5 starts with sort type 7, every other screen with sort type 0
        sortType = if (screenId == Constants.SCREEN_SEASONS) 7 else 0
        tvEmpty.setText(R.string.seasons_not_found)
        etSearch.setHint(R.string.input_name_season)
        updateSearchListener()
        rlCount.setOnClickListener(this)
        ivSearch.setOnClickListener(this)
    }

    /**
     * Clearing the text fires afterTextChanged, which reloads the list with an empty search; an
     * empty field is left as it is.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivSearch -> {
                if (etSearch.text.toString().isNotEmpty()) {
                    etSearch.setText("")
                }
            }
            R.id.rlCount -> showSortDialog()
        }
    }

    private fun updateSearchListener() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The close icon shows while there is text, which matches onClick, where tapping
                // the icon clears the text.
                ivSearch.setImageResource(if (s.isNotEmpty()) R.drawable.ic_close else R.drawable.search)
                val seasons = (activity as SeasonsActivity).presenter.getSeasonsList(
                        search = etSearch.text.toString(),
                        sortType = sortType
                )

                showList(seasons)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returns false so the editor's default handling of the action still runs after
                // the keyboard is hidden.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                    hideKeyboard()
                return false
            }
        })
    }

    fun showVideo(video: String) {
        // Removes leading and trailing characters up to and including the space, so "  link\n"
        // becomes "link"; input made only of whitespace opens no dialog.
        val trimmedVideo = video.trim { it <= ' ' }
        if (trimmedVideo.isNotEmpty()) {
            val dialog = VideoDialog(activity as SeasonsActivity, trimmedVideo)
            dialog.setOnDialogChooseClickListener(object : VideoDialog.OnDialogChooseClickListener {
                override fun onClick(site: String) {
                    openUri(site)
                }
            })
            dialog.show()
        }
    }
    /**
     * The chooser starts only when some activity can handle the plain VIEW intent, which avoids
     * starting an intent that nothing resolves.
     */
    fun openUri(site: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(site)
        val chooserTitle = getString(R.string.chooser_title)
        val chosenIntent = Intent.createChooser(intent, chooserTitle)
        if (intent.resolveActivity((activity as SeasonsActivity).packageManager) != null) {
            startActivity(chosenIntent)
        }
    }
    /**
     * The first tap sets the guard, and later taps do nothing until the fragment resumes.
     */
    fun goToSeason(seasonId: Int) {
        if (!isNextChecked) {
            isNextChecked = true
            AboutSeasonActivity.start(activity as SeasonsActivity, seasonId)
        }
    }
    /**
     * Returning from another screen allows navigation again and reloads the list, so changes made
     * elsewhere show up.
     */
    override fun onResume() {
        super.onResume()
        isNextChecked = false
        makeSort()
    }

    fun showList(list: ArrayList<Season>) {
        // The first visible position is read before the data is replaced, so the list scrolls back
        // to roughly the same place.
        val pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition()
        adapter.changeList(list, type)
        setNotFoundVisible(adapter.itemCount == 0)
        // The plural form is chosen by the item count, and the same count fills the number in the
        // text, so 3 results give the form for 3.
        count.text = resources.getQuantityString(R.plurals.found_count_seasons, adapter.itemCount,adapter.itemCount)
        linearLayoutManager.scrollToPosition(pastVisibleItems)
    }

    /**
     * The empty placeholder and the count row are never shown at the same time.
     */
    private fun setNotFoundVisible(isVisible: Boolean) {
        if (isVisible) {
            empty.show()
            rlCount.hide()
        } else {
            empty.hide()
            rlCount.show()
        }
    }

    private fun hideKeyboard() {
        Utils.hideKeyboard(activity as SeasonsActivity)
    }

    fun makeSort() {
        // SORT_ID_LAST and SORT_ID_FIRST share one icon; any value not listed gets the rating-down
        // icon.
        val sortIcon = when (sortType) {
            Constants.SORT_ID_LAST -> R.drawable.ic_sort_id_active
            Constants.SORT_ID_FIRST -> R.drawable.ic_sort_id_active
            Constants.SORT_TAG_COUNT -> R.drawable.ic_sort_tag_active
            Constants.SORT_RAIT_UP -> R.drawable.ic_sort_raiting_up_active
            Constants.SORT_NAME_JAP_AZ -> R.drawable.ic_sort_az_active
            Constants.SORT_NAME_JAP_ZA -> R.drawable.ic_sort_za_active
            Constants.SORT_YEAR_UP -> R.drawable.ic_sort_year_up_active
            Constants.SORT_YEAR_DOWN -> R.drawable.ic_sort_year_down_active
            Constants.SORT_NAME_RUS_AYA -> R.drawable.ic_sort_aya_active
            Constants.SORT_NAME_RUS_YAA -> R.drawable.ic_sort_yaa_active
            else -> R.drawable.ic_sort_raiting_down_active
        }

        sortIcon.let {
            sort.setImageResource(it)
        }
        (activity as SeasonsActivity).presenter.makeSort(
                sortType = sortType
        )
        // The presenter is told the sort type first, and then the list is fetched with the current
        // search text, so a sort change keeps the active filter.
        val seasons = (activity as SeasonsActivity).presenter.getSeasonsList(
                search = etSearch.text.toString(),
                sortType = sortType
        )
        showList(seasons)
    }
    private fun showSortDialog() {
        // The dialog opens with the current sortType selected; a choice stores the new type and
        // runs makeSort, which updates the icon and the list.
        val dialog = SortDialog(activity as SeasonsActivity, sortType, true, false, false)
        dialog.setOnSortCheckedListener(object : SortDialog.OnSortCheckedListener {
            override fun onCheck(sortTypeId: Int) {
                sortType = sortTypeId
                makeSort()
            }
        })
        dialog.show()
    }


}
