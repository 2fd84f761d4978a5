/*
 * Shows a list of notifications, each about an anime season, as RecyclerView rows and turns taps
 * into callbacks on the supplied listener. The adapter holds the list, and each view holder fills
 * its row in bind. The holder also keeps the current season and its id, which the click listeners
 * registered once in the holder's constructor read later, so a recycled holder acts on its latest
 * item. The five status checkboxes behave like a radio group: checking one clears the others,
 * writes the new status into every matching season in the list and reports it once. A flag stops
 * checkbox changes made from code from reporting back.
 */
package lili.anime.kokkuri.presentation.screen.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.notification_item.view.*
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Notification
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.application.GlideApp
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.setVisible

class NotificationsAdapter(
    val listener: OnNotificationsAdapterClickListener,
    private var mNotificationsList: ArrayList<Notification> = arrayListOf()
) : RecyclerView.Adapter<NotificationsAdapter.MySearchViewHolder>() {

    /**
     * Receives row taps; status changes come with the new status code (0 when a box is unchecked)
     * and the row's adapter position.
     */
    interface OnNotificationsAdapterClickListener {
        fun onSeasonClick(seasonId: Int)
        fun onStatusClick(seasonId: Int, status: Int, item: Int)
        fun onCloseClick(seasonId: Int)
        fun onImageClick(image: String)
        fun onVideoClick(video: String)
    }


    override fun getItemCount(): Int {
        return mNotificationsList.size
    }

    /**
     * Keeps the given list itself rather than a copy, so status edits made by rows also change the
     * caller's list; every row is then redrawn.
     */
    fun changeList(notifications: ArrayList<Notification>) {
        mNotificationsList = notifications
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MySearchViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.notification_item, parent,
            false)
        return MySearchViewHolder(view)
    }


    override fun onBindViewHolder(holder: MySearchViewHolder, position: Int) {
        holder.bind(mNotificationsList[holder.adapterPosition])
    }

    /**
     * Inner so rows can reach the adapter's listener and list; the views are looked up once per
     * inflated row and reused across binds.
     */
    inner class MySearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set on each bind and read later by the click listeners; they stay null and 0 until the
         * first bind.
         */
        var mSeason: Season? = null
        var seasonId = 0
        private val tvJapanName: TextView = itemView.tvJapanName
        private val tvRusName: TextView = itemView.tvRusName
        private val ivImage: ImageView = itemView.ivImage
        private val clLayout: ConstraintLayout = itemView.clLayout
        private val tvYear: TextView = itemView.tvYear
        private val tvType: TextView = itemView.tvType
        private val tvSeries: TextView = itemView.tvSeries
        private val tvStatus: TextView = itemView.tvStatus
        private val tvRaiting: TextView = itemView.tvRaiting
        private val ivPlay: ImageView = itemView.ivPlay
        private val tvNotification: TextView = itemView.tvNotification

        private val ivClose: ImageView = itemView.ivClose

        private val mStatusWillWatch: CheckBox = itemView.mStatusWillWatch
        private val mStatusWatch: CheckBox = itemView.mStatusWatch
        private val mStatusWatched: CheckBox = itemView.mStatusWatched
        private val mStatusDropped: CheckBox = itemView.mStatusDropped
        private val mStatusWillNotWatch: CheckBox = itemView.mStatusWillNotWatch

        /**
         * True while checkbox states are being set from code, so the change listeners that fire
         * meanwhile do nothing.
         */
        private var isChangeBegan = false

        init {
            setListeners()
        }

        fun bind(notification: Notification) {
            mSeason = notification.season
            mSeason?.let { season ->
                seasonId = season.id
                tvNotification.text = notification.getEvents()
                tvJapanName.text = season.nameJapan
                tvRusName.text = season.name
                GlideApp.with(itemView.context)
                    .load(season.image)
                    .placeholder(R.drawable.placeholder)
                    .into(ivImage)
                // Years outside 1..2999 leave the field blank, e.g. 2015 shows "2015" but 0 shows
                // nothing.
                tvYear.text =
                    if (season.year > 0 && season.year < 3000) "${season.year}" else ""

                // With getSeries() giving "12" and seriesDone 12, this reads "12 " plus the
                // series_count plural chosen and formatted for 12; an empty getSeries() drops the
                // count entirely.
                val series = if (season.getSeries() != "")
                    season.getSeries() + " " + itemView.resources.getQuantityString(R.plurals.series_count,
                        season.seriesDone, season.seriesDone) else ""
                // The duration in parentheses appears only next to a series count and only when
                // seriesTime is positive.
                val normalTime =
                    if (series != "" && season.seriesTime > 0) "(${season.normalTime})" else ""
                tvSeries.text = "$series $normalTime"
                tvRaiting.text = itemView.resources.getString(R.string.rait, season.raiting)
                // Rating visibility follows whether the rating is above zero.
                setVisible(tvRaiting, season.raiting > 0)
                tvType.text = season.type
                // Substring checks run in order, so a type containing both "TV" and "OVA" gets the
                // TV background; unmatched types fall to the default icon.
                val type = when {
                    season.type.contains("TV") -> R.drawable.status_icon_finished
                    season.type.contains("Movie") -> R.drawable.status_icon_anons
                    season.type.contains("OVA") -> R.drawable.status_icon_tags
                    season.type.contains("ONA") -> R.drawable.status_icon_ongoing
                    season.type.contains("Musical") -> R.drawable.status_icon_score
                    else -> R.drawable.status_icon_without_video
                }
                tvType.setBackgroundResource(type)

                // Status codes 1, 2 and 3 get their own label; 0, 4 or any other value is shown as
                // finished.
                val status = when (season.status) {
                    1 -> R.string.season_type_without_video
                    2 -> R.string.season_type_ongoing
                    3 -> R.string.season_type_anons
                    else -> R.string.season_type_finished
                }
                tvStatus.setText(status)

                // The background follows the same code-to-state mapping as the label above.
                val typeStatus = when (season.status) {
                    1 -> R.drawable.status_icon_without_video
                    2 -> R.drawable.status_icon_ongoing
                    3 -> R.drawable.status_icon_anons
                    else -> R.drawable.status_icon_finished
                }
                tvStatus.setBackgroundResource(typeStatus)
                // The play icon is grey for codes 1 and 3 and green for every other code, e.g. 2
                // or 0.
                val typePlay = when (season.status) {
                    1, 3 -> R.drawable.icon_play_grey
                    else -> R.drawable.icon_play_green
                }
                ivPlay.setBackgroundResource(typePlay)
                // Runs last so the checkbox listeners are muted while the stored user status is
                // copied onto the boxes.
                checkChosed()
            }
        }


        /**
         * Called once from init; each lambda reads mSeason or seasonId when tapped, not when
         * registered.
         */
        private fun setListeners() {
            clLayout.setOnClickListener {
                listener.onSeasonClick(mSeason!!.id)
            }

            // Taps are ignored when the season has no image.
            ivImage.setOnClickListener {
                mSeason?.let { season ->
                    season.image?.let {
                        listener.onImageClick(it)
                    }
                }
            }

            // Taps are ignored when getNormalVideo() gives no video.
            ivPlay.setOnClickListener {
                mSeason?.let { season ->
                    season.getNormalVideo()?.let {
                        listener.onVideoClick(it)
                    }
                }
            }

            ivClose.setOnClickListener {
                listener.onCloseClick(seasonId)
            }

            // Every box routes through checkStatus with its own status constant.
            mStatusWillWatch.setOnCheckedChangeListener { _, isChecked ->
                checkStatus(isChecked, Constants.STATUS_WILL_WATCH)
            }
            mStatusWatch.setOnCheckedChangeListener { _, isChecked ->
                checkStatus(isChecked, Constants.STATUS_NOW_WATCH)
            }
            mStatusWatched.setOnCheckedChangeListener { _, isChecked ->
                checkStatus(isChecked, Constants.STATUS_WATCHED)
            }
            mStatusDropped.setOnCheckedChangeListener { _, isChecked ->
                checkStatus(isChecked, Constants.STATUS_DROPPED)
            }
            mStatusWillNotWatch.setOnCheckedChangeListener { _, isChecked ->
                checkStatus(isChecked, Constants.STATUS_WILL_NOT_WATCH)
            }

        }


        /**
         * Reports a checkbox change once: checking a box clears the others and sends that status,
         * while unchecking sends 0. Example: checking Watched while Will watch is checked unchecks
         * Will watch, whose listener re-enters here, sees the flag and returns, so only one
         * onStatusClick with the Watched constant is made.
         */
        internal fun checkStatus(isChecked: Boolean, status: Int) {
            // Ignore changes triggered while the checkboxes are being updated from code
            if (!isChangeBegan) {
                isChangeBegan = true
                // adapterPosition is negative when the holder has no current position, e.g. while
                // being removed, and then nothing is reported.
                val adapterPosition = adapterPosition
                if (adapterPosition >= 0 && !mNotificationsList.isEmpty()) {
                    if (isChecked) {
                        changeStatusFalseCheck(status)
                        setSeasonStatus(seasonId, status, adapterPosition)
                    } else {
                        setSeasonStatus(seasonId, 0, adapterPosition)
                    }
                }
                // Cleared only after the nested listener calls have run, since setting isChecked
                // fires them synchronously.
                isChangeBegan = false
            }

        }

        /**
         * Compares against fixed codes 1 to 5, one per box in declaration order, and unchecks
         * every box but the one for status.
         */
        private fun changeStatusFalseCheck(status: Int) {
            if (status != 1) mStatusWillWatch.isChecked = false
            if (status != 2) mStatusWatch.isChecked = false
            if (status != 3) mStatusWatched.isChecked = false
            if (status != 4) mStatusDropped.isChecked = false
            if (status != 5) mStatusWillNotWatch.isChecked = false
        }

        /**
         * Setting isChecked from code fires the change listeners; raising the flag first keeps a
         * bind from being reported as a user choice. A userStatus matching no constant, or a null
         * season, leaves all boxes unchecked.
         */
        private fun checkChosed() {
            isChangeBegan = true
            mStatusWillWatch.isChecked = mSeason?.userStatus == Constants.STATUS_WILL_WATCH
            mStatusWatch.isChecked = mSeason?.userStatus == Constants.STATUS_NOW_WATCH
            mStatusWatched.isChecked = mSeason?.userStatus == Constants.STATUS_WATCHED
            mStatusDropped.isChecked = mSeason?.userStatus == Constants.STATUS_DROPPED
            mStatusWillNotWatch.isChecked = mSeason?.userStatus == Constants.STATUS_WILL_NOT_WATCH
            isChangeBegan = false
        }

        /**
         * Writes the status into every notification whose season has this id, so all entries for
         * the same season agree, then tells the listener with the row position.
         */
        private fun setSeasonStatus(seasonId: Int, status: Int, position: Int) {
            mNotificationsList.forEach {
                if (it.season.id == seasonId) it.season.userStatus = status
            }
            mNotificationsList.forEach {
                if (it.season.id == seasonId) it.season.userStatus = status
            }
            listener.onStatusClick(seasonId, status, position)
        }
    }

}
