/*
 * Shows only the new season notifications and lets the user open, rate, watch or dismiss each one.
 * Adapter clicks pass through notifClickListener, which calls either the presenter of the host
 * NotificationsActivity or this fragment's own helpers. Dismissing an entry marks it old rather
 * than deleting it. updateNotifications then reloads the new-only list, so the entry leaves this
 * tab. The same reload runs on each onResume and refreshes the empty state and the count. The
 * fragment depends on its activity being a NotificationsActivity, since every presenter access
 * casts to that type.
 */
package lili.anime.kokkuri.presentation.screen.notifications

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.fragment_notifications.view.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.dialog.VideoDialog
import lili.anime.kokkuri.presentation.screen.aboutseason.AboutSeasonActivity
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class NewNotificationsFragment : Fragment() {
    /**
     * Blocks a second AboutSeasonActivity launch from quick repeated taps until onResume resets
     * it.
     */
    private var isNextChecked = false
    private var sites: Array<String>? = null

    private val notifClickListener = object : NotificationsAdapter.OnNotificationsAdapterClickListener {
        // Only seasonId and status are forwarded; item is ignored.
        override fun onStatusClick(seasonId: Int, status: Int, item: Int) {
            (activity as NotificationsActivity).presenter.setSeasonStatus(seasonId, status)
        }

        override fun onImageClick(image: String) {
            (activity as NotificationsActivity).onImageClick(image)
        }

        override fun onVideoClick(video: String) {
            showVideo(video)
        }

        override fun onSeasonClick(seasonId: Int) {
            goToSeason(seasonId)
        }

        override fun onCloseClick(seasonId: Int) {
            closeNotification(seasonId)
        }
    }

    private var mAdapter: NotificationsAdapter = NotificationsAdapter(notifClickListener)
    private var linearLayoutManager: LinearLayoutManager = LinearLayoutManager(context)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().rvSeasons.adapter = mAdapter
        requireView().rvSeasons.layoutManager = linearLayoutManager
        requireView().rvSeasons.itemAnimator = DefaultItemAnimator()

        // Replaces the shared layout's empty text with a message about new notifications.
        requireView().tvEmpty.setText(R.string.new_notifications_not_found)

        // Starts at zero; the quantity chooses the plural form and the same number is inserted
        // into the string.
        requireView().tvCount.text = resources.getQuantityString(R.plurals.found_count_seasons, 0, 0)
    }

    /**
     * Keeps the empty placeholder and the count card mutually exclusive: true shows the
     * placeholder, false shows the count.
     */
    private fun setNotFoundVisible(flag: Boolean) {
        if (flag) {
            requireView().empty.show()
            requireView().cvCount.hide()
        } else {
            requireView().empty.hide()
            requireView().cvCount.show()
        }
    }

    fun goToSeason(seasonId: Int) {
        if (!isNextChecked) {
            isNextChecked = true
            context?.let {
                AboutSeasonActivity.start(it, seasonId)
            }
        }
    }

    /**
     * Marks the season's notification as old, then reloads, so the entry drops out of the new-only
     * list.
     */
    fun closeNotification(seasonId: Int) {
        (activity as NotificationsActivity).presenter.setNotificationOld(seasonId)
        updateNotifications()
    }

    private fun updateNotifications() {
        // Captured before the list changes, so the view can return to roughly the same row after
        // the refresh.
        val position = linearLayoutManager.findFirstVisibleItemPosition()
        val list = (activity as NotificationsActivity).presenter.getNewNotifications()
        // With no new notifications the placeholder appears, and the count below is set to zero.
        setNotFoundVisible(list.isEmpty())

        mAdapter.changeList(list)
        requireView().tvCount.text =
                resources.getQuantityString(R.plurals.found_count_seasons, list.size, list.size)
        linearLayoutManager.scrollToPosition(position)
    }

    override fun onResume() {
        super.onResume()
        isNextChecked = false

        updateNotifications()
    }

    fun showVideo(video: String) {
        // Trims whitespace and control characters at both ends; an input of only blanks ends up
        // empty and no VideoDialog is shown.
        val trimmed = video.trim { it <= ' ' }
        if (trimmed.isNotEmpty()) {
            VideoDialog(activity as NotificationsActivity, trimmed).apply {
                setOnDialogChooseClickListener(object : VideoDialog.OnDialogChooseClickListener {
                    override fun onClick(site: String) {
                        openUri(site)
                    }
                })
            }.show()
        }
    }

    fun openUri(site: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(site)
        val title = getString(R.string.chooser_title)
        val chooser = Intent.createChooser(intent, title)
        // Skips the chooser when no activity resolves the intent, so launching cannot fail with
        // ActivityNotFoundException.
        if (intent.resolveActivity((activity as NotificationsActivity).packageManager) != null) {
            startActivity(chooser)
        }
    }
}
