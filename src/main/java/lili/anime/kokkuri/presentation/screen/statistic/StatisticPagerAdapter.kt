/*
 * Turns an ordered list of statistics pages into pager fragments and tab titles. The list's size
 * gives the page count, and its order gives each page's position.
 */
package lili.anime.kokkuri.presentation.screen.statistic

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import lili.anime.kokkuri.presentation.screen.statistic.otherstatistic.StatisticOtherFragment
import lili.anime.kokkuri.presentation.screen.statistic.tagstatistic.StatisticTagsFragment

class StatisticPagerAdapter(fm: FragmentManager, private val fragments: List<StatisticFragments>) : FragmentStatePagerAdapter(fm) {
    /**
     * The state adapter may destroy and recreate pages, so each call builds a new fragment
     * instance.
     */
    override fun getItem(position: Int): Fragment {
        // The when is exhaustive over the enum, so a new constant needs its own branch here.
        return when (fragments[position]) {
            StatisticFragments.TAGS -> StatisticTagsFragment.newInstance()
            StatisticFragments.OTHER -> StatisticOtherFragment.newInstance()
        }
    }

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): String {
        return fragments[position].title
    }
}
