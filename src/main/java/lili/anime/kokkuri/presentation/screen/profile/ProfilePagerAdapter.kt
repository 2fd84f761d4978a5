/*
 * Turns a list of ProfileFragments values into pager pages. Each position gets a fresh fragment
 * for its value and uses that value's title as the tab label. The page count equals the list size,
 * so the list's order and any duplicates carry straight through.
 */
package lili.anime.kokkuri.presentation.screen.profile

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ProfilePagerAdapter(fm: FragmentManager,
                          private val fragments: List<ProfileFragments>
) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when (fragments[position]) {
            ProfileFragments.AUTH -> AuthFragment()
            ProfileFragments.REGISTER -> RegisterFragment()
            ProfileFragments.PROFILE -> ProfileFragment()
        }
    }

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int): String {
        return fragments[position].title
    }
}
