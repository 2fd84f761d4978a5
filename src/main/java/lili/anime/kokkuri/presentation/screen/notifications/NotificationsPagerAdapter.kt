/*
 * Builds one tab page per entry of the given list, turning NEW into NewNotificationsFragment and
 * OLD into AllNotificationsFragment, with the entry's title as the tab label.
 */
package lili.anime.kokkuri.presentation.screen.notifications

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class NotificationsPagerAdapter(fm: FragmentManager, private val fragments: List<NotificationsFragment>) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        // List order sets tab order, and a fresh fragment is built on every call.
        return when (fragments[position]) {
            NotificationsFragment.NEW -> NewNotificationsFragment()
            NotificationsFragment.OLD -> AllNotificationsFragment()
        }
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): String {
        return fragments[position].title
    }

}
