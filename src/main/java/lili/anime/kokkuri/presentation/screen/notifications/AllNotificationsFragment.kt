/*
 * Shows every stored season notification in a list and lets the user act on each entry. Clicks
 * from NotificationsAdapter go through notifClickListener, either into the presenter owned by the
 * host NotificationsActivity or into this fragment's navigation and video helpers. After a
 * notification is deleted, and on every onResume, updateNotifications pulls the full list from
 * that presenter and swaps it into the adapter. It also refreshes the count and empty state and
 * scrolls back to the earlier position. The host must be a NotificationsActivity, because each
 * presenter call casts activity to that type.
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

class AllNotificationsFragment : Fragment() {
    /**
     * Set once a season screen is launched, so repeated taps open only one AboutSeasonActivity;
     * onResume clears it when the user comes back.
     */
    private var isNextChecked = false
    private var sites: Array<String>? = null

    private val notifClickListener = object : NotificationsAdapter.OnNotificationsAdapterClickListener {
        // The item argument is dropped; only seasonId and status reach the presenter.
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

        // Placeholder count until onResume loads real data; the first 0 picks the plural form and
        // the second fills the number in the text.
        requireView().tvCount.text = resources.getQuantityString(R.plurals.found_count_seasons, 0, 0)
    }

    /**
     * True shows the empty placeholder and hides the count card, false does the reverse, so only
     * one of the two is visible.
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
     * Deletes the notification through the presenter, then rebuilds the list at once so the
     * removed row disappears.
     */
    fun closeNotification(seasonId: Int) {
        (activity as NotificationsActivity).presenter.deleteNotifications(seasonId)
        updateNotifications()
    }

    private fun updateNotifications() {
        // Read before the adapter gets the new list, so the refresh can scroll back to where the
        // user was.
        val position = linearLayoutManager.findFirstVisibleItemPosition()
        val list = (activity as NotificationsActivity).presenter.getAllNotifications()
        // An empty list switches to the placeholder; the adapter and the count still update below,
        // and the count then reads zero.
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
        // Strips leading and trailing characters up to and including the space character, so a
        // value made only of spaces or line breaks becomes empty and opens no dialog.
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
        // The chooser starts only when some installed activity can handle the URI, because
        // launching with no handler would throw ActivityNotFoundException.
        if (intent.resolveActivity((activity as NotificationsActivity).packageManager) != null) {
            startActivity(chooser)
        }
    }
}
