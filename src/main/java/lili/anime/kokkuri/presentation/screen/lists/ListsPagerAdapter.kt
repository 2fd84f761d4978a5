/*
 * Turns an ordered list of ListsFragments values into pager pages. The position picks the entry,
 * the entry chooses which fragment to create and supplies the tab title, and the list size is the
 * page count.
 */
package lili.anime.kokkuri.presentation.screen.lists

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import lili.anime.kokkuri.presentation.screen.lists.animelist.AnimeListsFragment
import lili.anime.kokkuri.presentation.screen.lists.seasonlist.SeasonsListsFragment

class ListsPagerAdapter(fm: FragmentManager, private val fragments: List<ListsFragments>) :
    FragmentStatePagerAdapter(fm) {
    /**
     * A new fragment instance is created whenever the pager asks for this position.
     */
    override fun getItem(position: Int): Fragment {
        return when (fragments[position]) {
            ListsFragments.ANIME -> AnimeListsFragment()
            ListsFragments.SEASONS -> SeasonsListsFragment()
        }
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): String {
        return fragments[position].title
    }

}
