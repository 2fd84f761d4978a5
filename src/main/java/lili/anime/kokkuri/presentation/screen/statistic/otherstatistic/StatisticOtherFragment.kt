/*
 * Shows a user's statistics taken from the presenter of the hosting StatisticActivity: time,
 * rating, years, age and series, plus a scrolling list of authors. On every onResume it asks the
 * presenter to refresh the user data, then copies each value into its view. The authors list goes
 * to AuthorsAdapter, and a placeholder appears when the list is empty. Tapping an author opens
 * AuthorActivity. Tapping the authors title makes the presenter reverse the list, which is then
 * redrawn. Every use of the activity casts it to StatisticActivity, so any other host would throw.
 */
package lili.anime.kokkuri.presentation.screen.statistic.otherstatistic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.fragment_statistic_other.view.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Author
import lili.anime.kokkuri.presentation.screen.author.AuthorActivity
import lili.anime.kokkuri.presentation.screen.statistic.StatisticActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class StatisticOtherFragment : Fragment(), View.OnClickListener {

    private var linearLayoutManager: LinearLayoutManager? = null
    private val authorClickListener = object : AuthorsAdapter.OnStatisticAuthorClickListener {
        override fun onNameClick(author: Author) {
            // Opens the author screen for the tapped author's id, with Constants.SCREEN_AUTHOR as
            // the third argument.
            AuthorActivity.start(activity as StatisticActivity, author.id, Constants.SCREEN_AUTHOR)
        }
    }
    /**
     * Made together with the fragment, so the adapter and its current list outlive a recreated
     * view.
     */
    private var mAdapter = AuthorsAdapter(authorClickListener)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_statistic_other, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().rvAuthors.adapter = mAdapter
        linearLayoutManager = LinearLayoutManager(activity as StatisticActivity)
        requireView().rvAuthors.layoutManager = linearLayoutManager
        requireView().rvAuthors.itemAnimator = DefaultItemAnimator()
        requireView().tvAuthorTitle.setOnClickListener(this)
    }


    /**
     * Needs presenter.updateUserData to run first so the texts show refreshed values; onResume
     * calls them in that order.
     */
    private fun showResult() {
        requireView().tvTime.text = (activity as StatisticActivity).presenter.getSeasonsTime()
        requireView().tvRaiting.text = (activity as StatisticActivity).presenter.getUserRaiting()
        requireView().tvYear.text = (activity as StatisticActivity).presenter.getUserYears()
        requireView().tvAge.text = (activity as StatisticActivity).presenter.getUserAge()
        requireView().tvSeries.text = (activity as StatisticActivity).presenter.getUserSeries()
        showAuthors()
    }

    private fun showAuthors() {
        val list = (activity as StatisticActivity).presenter.getAuthorsList()
        if (list.isNotEmpty()) {
            // Notes the first visible row before swapping the list, then scrolls back to it.
            // Position is kept by index, not by author, so after a reversal row 5 is still at the
            // top but now shows a different author.
            val position = linearLayoutManager?.findFirstVisibleItemPosition() ?: 0
            mAdapter.changeList(list)
            linearLayoutManager
                ?.scrollToPosition(position)
            hide(requireView().empty)
        } else {
            // An empty result shows the placeholder but does not call changeList.
            show(requireView().empty)
        }
    }

    /**
     * Runs every time the fragment comes back to the front, so the statistics are reloaded on each
     * return.
     */
    override fun onResume() {
        super.onResume()
        (activity as StatisticActivity).presenter.updateUserData()
        showResult()
    }

    /**
     * The presenter owns the order, and the fragment only reads the list again and redraws it.
     */
    private fun reverseAuthors() {
        (activity as StatisticActivity).presenter.reverseAuthors()
        showAuthors()
    }

    companion object {

        fun newInstance(): StatisticOtherFragment {
            return StatisticOtherFragment()
        }
    }

    // Tapping the authors title flips the order of the authors list
    override fun onClick(v: View?) {
        // Only tvAuthorTitle has this fragment as its click listener, which is set in
        // onViewCreated; any other id does nothing.
        when (v?.id) {
            R.id.tvAuthorTitle -> reverseAuthors()
        }
    }
}
