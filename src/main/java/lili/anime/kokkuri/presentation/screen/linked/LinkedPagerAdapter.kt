/*
 * Maps an ordered list of ListsFragments values to pager pages. The list order sets the tab order,
 * the page count and the titles. Each requested position builds a new fragment, and only the
 * seasons page receives the season id.
 */
package lili.anime.kokkuri.presentation.screen.linked

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import lili.anime.kokkuri.presentation.screen.linked.linkedanime.LinkedAnimeFragment
import lili.anime.kokkuri.presentation.screen.linked.linkedseason.LinkedSeasonsFragment
import lili.anime.kokkuri.presentation.screen.lists.ListsFragments

class LinkedPagerAdapter(
    fm: FragmentManager,
    private val fragments: List<ListsFragments>,
    private val seasonId: Int
) : FragmentStatePagerAdapter(fm) {

    /**
     * A position outside fragments throws; the seasons page is built through newInstance with the
     * season id.
     */
    override fun getItem(position: Int): Fragment {
        return when (fragments[position]) {
            ListsFragments.ANIME -> LinkedAnimeFragment()
            ListsFragments.SEASONS -> LinkedSeasonsFragment.newInstance(seasonId)
        }
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return fragments[position].title
    }


}
