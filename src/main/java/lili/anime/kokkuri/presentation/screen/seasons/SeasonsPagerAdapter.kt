/*
 * Turns an ordered list of SeasonsFragments into pager pages. Each entry maps to a SeasonsFragment
 * built from a screen id and a list index, and the entry's title becomes the tab label.
 */
package lili.anime.kokkuri.presentation.screen.seasons

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import lili.anime.kokkuri.presentation.screen.seasons.seasonfragment.SeasonsFragment
import lili.anime.kokkuri.presentation.utils.Constants

class SeasonsPagerAdapter constructor(fm: FragmentManager, private val fragments:List<SeasonsFragments>): FragmentStatePagerAdapter(fm) {
    // first argument is the screen id, second the list type within that screen
    override fun getItem(position: Int): Fragment =
            when(fragments[position]){
                // The chronology and franchise tabs share SCREEN_SEASONS with indexes 0 and 1. The
                // three all-seasons tabs use indexes 0, 1 and 2.
                SeasonsFragments.CHRONO -> SeasonsFragment.newInstance(Constants.SCREEN_SEASONS, 0)
                SeasonsFragments.FRANCHISE -> SeasonsFragment.newInstance(Constants.SCREEN_SEASONS, 1)
                SeasonsFragments.ALL -> SeasonsFragment.newInstance(Constants.SCREEN_ALL_SEASONS, 0)
                SeasonsFragments.ONGOING -> SeasonsFragment.newInstance(Constants.SCREEN_ALL_SEASONS, 1)
                SeasonsFragments.ANONS -> SeasonsFragment.newInstance(Constants.SCREEN_ALL_SEASONS, 2)
            }

    /**
     * The count equals the list size, so each position indexes the fragments list directly.
     */
    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): String = fragments[position].title
}
