package lili.anime.kokkuri.presentation.screen.seasons

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import lili.anime.kokkuri.presentation.screen.seasons.seasonfragment.SeasonsFragment

/**
 * Each page gets a new SeasonsFragment built from its tab kind. Pages may be destroyed and
 * recreated, so getItem keeps no state.
 */
class SeasonsPagerAdapter constructor(fm: FragmentManager, private val fragments:List<SeasonsFragments>): FragmentStatePagerAdapter(fm) {
    // first argument is the screen id, second the list type within that screen
    override fun getItem(position: Int): Fragment =
            when(fragments[position]){
                // CHRONO and FRANCHISE belong to screen 5 and the rest to screen 6. List types
                // count from 0 within each screen.
                SeasonsFragments.CHRONO -> SeasonsFragment.newInstance(5, 0)
                SeasonsFragments.FRANCHISE -> SeasonsFragment.newInstance(5, 1)
                SeasonsFragments.ALL -> SeasonsFragment.newInstance(6, 0)
                SeasonsFragments.ONGOING -> SeasonsFragment.newInstance(6, 1)
                SeasonsFragments.ANONS -> SeasonsFragment.newInstance(6, 2)
            }

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): String = fragments[position].title
}
