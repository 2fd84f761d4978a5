/*
 * Shows the tag statistics list inside a StatisticActivity, whose presenter owns the data. On
 * resume, the fragment asks the presenter for a fresh list and displays it. Header titles in the
 * fragment's own layout (through onClick) and in the adapter (through its listener) both lead to
 * sortAllTags. That method sorts through the presenter and then redisplays the list. Every path
 * casts activity to StatisticActivity.
 */
package lili.anime.kokkuri.presentation.screen.statistic.tagstatistic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_statistic_tag.view.*
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Tag
import lili.anime.kokkuri.data.TagsSortType
import lili.anime.kokkuri.presentation.screen.author.AuthorActivity
import lili.anime.kokkuri.presentation.screen.statistic.StatisticActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class StatisticTagsFragment : Fragment(), View.OnClickListener {
    private var linearLayoutManager: LinearLayoutManager? = null

    /**
     * Declared before mAdapter so that it is already set when the adapter is built during
     * construction. A tag tap opens AuthorActivity for that tag's id with Constants.SCREEN_TAG.
     */
    private val statisticClickListener = object : StatisticAdapter.OnStatisticTagClickListener {
        override fun onTagClick(tag: Tag) {
            AuthorActivity.start(activity as StatisticActivity, tag.id, Constants.SCREEN_TAG)
        }

        override fun sortTags(sortType: TagsSortType) {
            sortAllTags(sortType)
        }
    }
    private var mAdapter: StatisticAdapter = StatisticAdapter(statisticClickListener)

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_statistic_tag, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // linearLayoutManager stays null until this point, and showResultList allows for that.
        requireView().rvTags.adapter = mAdapter

        linearLayoutManager = LinearLayoutManager(activity as StatisticActivity)
        requireView().rvTags.layoutManager = linearLayoutManager
        requireView().rvTags.itemAnimator = DefaultItemAnimator()

        // onClick maps each header view id to its sort key.
        requireView().tvTagTitle.setOnClickListener(this)
        requireView().tvCountTitle.setOnClickListener(this)
        requireView().tvPercentTitle.setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvTagTitle -> {
                sortAllTags(TagsSortType.NAME)
            }
            R.id.tvCountTitle -> {
                sortAllTags(TagsSortType.COUNT)
            }
            R.id.tvPercentTitle -> {
                sortAllTags(TagsSortType.PERCENT)
            }
        }
    }

    /**
     * When the list is empty, only the empty view is shown, and the adapter keeps whatever rows it
     * already had.
     */
    private fun showResultList() {
        val mStatistic = (activity as StatisticActivity).presenter.statisticList
        if (!mStatistic.isEmpty()) {

            // Read before changeList so the redrawn list can be scrolled back to the same first
            // row. It falls back to 0 when there is no layout manager yet.
            val scrollPosition = linearLayoutManager?.findFirstVisibleItemPosition() ?: 0

            mAdapter.changeList(mStatistic)

            linearLayoutManager?.scrollToPosition(scrollPosition)

            requireView().empty.hide()
        } else {
            requireView().empty.show()
        }

    }

    override fun onResume() {
        super.onResume()

        (activity as StatisticActivity).presenter.getNewStatisticList()
        showResultList()
    }

    /**
     * setSortType runs before sortTags so the sort uses the chosen key.
     */
    fun sortAllTags(sortType: TagsSortType) {
        (activity as StatisticActivity).presenter.setSortType(sortType)
        (activity as StatisticActivity).presenter.sortTags()
        showResultList()

        // The chosen column turns systemGreen and the other two use colorMainText; for example,
        // COUNT highlights only tvCountTitle.
        requireView().tvTagTitle.setTextColor(ContextCompat.getColor(activity as StatisticActivity, if (sortType == TagsSortType.NAME) R.color.systemGreen else R.color.colorMainText))
        requireView().tvCountTitle.setTextColor(ContextCompat.getColor(activity as StatisticActivity, if (sortType == TagsSortType.COUNT) R.color.systemGreen else R.color.colorMainText))
        requireView().tvPercentTitle.setTextColor(ContextCompat.getColor(activity as StatisticActivity, if (sortType == TagsSortType.PERCENT) R.color.systemGreen else R.color.colorMainText))
    }

    companion object {
        /**
         * Returns a fragment with no arguments, since all of its data comes from the host's
         * presenter.
         */
        fun newInstance(): StatisticTagsFragment {
            return StatisticTagsFragment()
        }
    }
}
