/*
 * Shows the anime list held by the host LinkedActivity's presenter, with live text search, a sort
 * picker and actions on each item. Once the view exists, the list is handed to
 * LinkedAnimePresenter. Search text and sort choices then go to that presenter, which answers
 * through showList. Item clicks become status and favourite updates or launch other screens. The
 * host must be a LinkedActivity, since several calls cast activity to it. onResume re-applies the
 * current sort, so the list is sorted and shown again each time the fragment resumes.
 */
package lili.anime.kokkuri.presentation.screen.linked.linkedanime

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

import kotlinx.android.synthetic.main.fragment_linked.view.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.dialog.SortDialog
import lili.anime.kokkuri.presentation.screen.about.AboutActivity
import lili.anime.kokkuri.presentation.screen.linked.LinkedActivity
import lili.anime.kokkuri.presentation.screen.search.SearchAdapter
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.Utils
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class LinkedAnimeFragment : Fragment(), LinkedAnimeView, View.OnClickListener {

    /**
     * These callbacks read presenter and isNextChecked only when invoked, after all fields are
     * initialized, so declaring the listener above those fields works.
     */
    private val searchClickListener = object : SearchAdapter.OnSearchClickListener {
        override fun onStatusClick(animeId: Int, status: Int, item: Int) {
            presenter.setAnimeStatusClick(animeId, status)
        }

        override fun onFavoriteClick(animeId: Int, isFavorite: Boolean) {
            presenter.setAnimeFavorite(animeId, isFavorite)
        }

        override fun onImageClick(image: String) {
            (activity as LinkedActivity).onImageClick(image)
        }


        override fun onAnimeClick(animeId: Int) {
            // Repeated taps open AboutActivity once; onResume clears the flag again.
            if (!isNextChecked) {
                isNextChecked = true
                AboutActivity.start(requireContext(), animeId)
            }
        }

        override fun onPlayClick(animeId: Int) {
            (activity as LinkedActivity).apply {
                SeasonsActivity.start(this, Constants.SCREEN_SEASONS, animeId)
            }
        }
    }

    private var mAdapter = SearchAdapter(searchClickListener)

    private val linearLayoutManager = LinearLayoutManager(context)
    private var sortType = Constants.SORT_RAIT_DOWN
    private var presenter = LinkedAnimePresenter()
    private var isNextChecked = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_linked, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.setView(this)
        // Shares the host presenter's list, which LinkedActivity.onCreate fills before the pager
        // creates this fragment.
        presenter.setAnimeList((activity as LinkedActivity).presenter.animeList)

        requireView().rvList.adapter = mAdapter
        requireView().rvList.layoutManager = linearLayoutManager
        requireView().rvList.itemAnimator = DefaultItemAnimator()

        requireView().etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Shows a close icon while text is present and the search icon when the field is
                // empty; onClick clears the text.
                requireView().ivSearch.setImageResource(
                    if (s.isNotEmpty()) R.drawable.ic_close else R.drawable.search
                )

                // Every edit, including the clear done in onClick, re-runs the presenter filter
                // with lowercased text.
                presenter.showList(requireView().etSearch.text.toString().toLowerCase())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        requireView().etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_SEARCH -> hideKeyboard()
                }
                // Returning false lets the editor's default action handling run as well.
                return false
            }
        })

        requireView().rlCount.setOnClickListener(this)
        requireView().ivSearch.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.rlCount) {
            showSortDialog()
        } else if (v?.id == R.id.ivSearch) {
            // Clearing the text triggers afterTextChanged, which restores the search icon and
            // re-filters with an empty query.
            if (requireView().etSearch.text.toString().isNotEmpty()) {
                requireView().etSearch.setText("")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resets the flag on return, so an anime can be opened again.
        isNextChecked = false
        // Also runs on first display, after onViewCreated, which produces the initial sorted list.
        makeSort()
    }

    override fun showList(list: ArrayList<Anime>) {
        // Saves the first visible row so the scroll position is kept when the list is replaced.
        val position = linearLayoutManager.findFirstVisibleItemPosition()
        setNotFoundVisible(list.isEmpty())
        mAdapter.changeList(list)
        requireView().count.text = getString(R.string.found_count, list.size)

        linearLayoutManager.scrollToPosition(position)
    }

    /**
     * An empty result shows the empty view and hides the count bar; a non-empty result does the
     * reverse.
     */
    private fun setNotFoundVisible(isVisible: Boolean) {
        if (isVisible) {
            requireView().empty.show()
            requireView().rlCountBack.hide()
        } else {
            requireView().empty.hide()
            requireView().rlCountBack.show()
        }
    }

    private fun hideKeyboard() {
        Utils.hideKeyboard(activity as LinkedActivity)
    }

    /**
     * Updates the icon, sorts the presenter's list, then shows it again with the current query, so
     * an active filter survives a sort change.
     */
    private fun makeSort() {
        requireView().sort.setImageResource(
            when (sortType) {
                Constants.SORT_RAIT_UP -> R.drawable.ic_sort_raiting_up_active
                Constants.SORT_NAME_RUS_AYA -> R.drawable.ic_sort_aya_active
                Constants.SORT_NAME_RUS_YAA -> R.drawable.ic_sort_yaa_active
                Constants.SORT_NAME_JAP_AZ -> R.drawable.ic_sort_az_active
                Constants.SORT_NAME_JAP_ZA -> R.drawable.ic_sort_za_active
                Constants.SORT_YEAR_DOWN -> R.drawable.ic_sort_year_down_active
                Constants.SORT_YEAR_UP -> R.drawable.ic_sort_year_up_active
                // Both id orders share one icon.
                Constants.SORT_ID_LAST, Constants.SORT_ID_FIRST -> R.drawable.ic_sort_id_active
                Constants.SORT_TAG_COUNT -> R.drawable.ic_sort_tag_active
                else -> R.drawable.ic_sort_raiting_down_active
            }
        )

        presenter.sortList(sortType)
        requireView().etSearch.let {
            presenter.showList(it.text.toString())
        }
    }

    private fun showSortDialog() {
        // The dialog opens with the current type; a pick stores the new type and re-applies it
        // through makeSort.
        val d = SortDialog((activity as LinkedActivity), sortType, true, false, false).apply {
            setOnSortCheckedListener(object : SortDialog.OnSortCheckedListener {
                override fun onCheck(sortTypeId: Int) {
                    sortType = sortTypeId
                    makeSort()
                }
            })
        }
        d.show()
    }

}
