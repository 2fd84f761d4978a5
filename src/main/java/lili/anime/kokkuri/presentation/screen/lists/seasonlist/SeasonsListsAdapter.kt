/*
 * Shows anime seasons as cards in a RecyclerView, keeping the full list and a filtered copy that
 * holds only the seasons whose user status matches the current tab. changeList and filterList
 * rebuild the filtered copy, and getItemCount and binding read only that copy. Each MyViewHolder
 * fills one card from a Season and sends clicks to the listener. Its five status checkboxes act as
 * a one-of-five choice: each new status is written into both lists by season id and then reported
 * through onStatusClick. A shared isChangeBegan flag keeps changes the code makes to the
 * checkboxes from being reported as user choices.
 */
package lili.anime.kokkuri.presentation.screen.lists.seasonlist

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.application.GlideApp
import lili.anime.kokkuri.presentation.utils.Constants

class SeasonsListsAdapter(private val listener: OnAdapterSeasonsClickListener
                               , private var mSeasonsList: ArrayList<Season> = ArrayList<Season>()) : RecyclerView.Adapter<SeasonsListsAdapter.MyViewHolder>() {

    private var status = 1

    private val filteredList: ArrayList<Season> = ArrayList()

    override fun getItemCount(): Int {
        return filteredList.size
    }

    /**
     * Replaces the full list reference and rebuilds the filtered copy for animeStatus, so the
     * caller must pass the tab value, not the user status.
     */
    fun changeList(list: ArrayList<Season>, animeStatus: Int) {
        mSeasonsList = list
        filterList(animeStatus)
        notifyDataSetChanged()
    }


    // The list tab value is one above the user status it shows
    fun filterList(seasonStatus: Int) {
        status = seasonStatus
        filteredList.clear()
        // For example, seasonStatus 3 keeps only seasons whose userStatus is 2; the filtered list
        // is a separate collection, but it holds the same Season objects as mSeasonsList.
        filteredList.addAll(mSeasonsList.filter { it.userStatus == seasonStatus - 1 })
        notifyDataSetChanged()
    }


    interface OnAdapterSeasonsClickListener {

        fun onSeasonClick(seasonId:Int)

        /**
         * status is the new user status, or 0 when the user unticks the checked box; item is the
         * adapter position of the card at the time of the click.
         */
        fun onStatusClick(seasonId:Int, status:Int, item:Int)

        fun onImageClick(image:String)

        fun onVideoClick(video:String)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.season_item, parent, false)
        return MyViewHolder(v)
    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(filteredList[holder.adapterPosition])
    }


    inner class MyViewHolder(v: View): RecyclerView.ViewHolder(v) {

        private val tvJapanName = v.findViewById<TextView>(R.id.tvJapanName)
        private val tvRusName = v.findViewById<TextView>(R.id.tvRusName)
        private val ivImage = v.findViewById<ImageView>(R.id.ivImage)

        private val clLayout = v.findViewById<ConstraintLayout>(R.id.clLayout)

        private val tvYear = v.findViewById<TextView>(R.id.tvYear)
        private val tvType = v.findViewById<TextView>(R.id.tvType)
        private val tvSeries = v.findViewById<TextView>(R.id.tvSeries)
        private val tvStatus = v.findViewById<TextView>(R.id.tvStatus)
        private val tvRaiting = v.findViewById<TextView>(R.id.tvRaiting)

        private val ivPlay = v.findViewById<ImageView>(R.id.ivPlay)

        private val cbWillWatch = v.findViewById<CheckBox>(R.id.cbWillWatch)
        private val cbWatch = v.findViewById<CheckBox>(R.id.cbWatch)
        private val cbWatched = v.findViewById<CheckBox>(R.id.cbWatched)
        private val cbDropped = v.findViewById<CheckBox>(R.id.cbDropped)
        private val cbWillNotWatch = v.findViewById<CheckBox>(R.id.cbWillNotWatch)

        private var isChangeBegan = false

        var seasonId = 0

        var mSeason: Season? = null

        /**
         * The listeners are attached once per holder and read seasonId and mSeason only when a
         * click happens, so after a rebind they act on the newly bound season.
         */
        init {
            setListeners()
        }


        @SuppressLint("SetTextI18n")
        fun bind(season: Season) {
            mSeason = season
            seasonId = season.id
            tvJapanName.text = season.nameJapan
            tvRusName.text = season.name
            GlideApp.with(itemView.context).load(season.image).placeholder(R.drawable.placeholder).into(ivImage)

            // Years outside 1..2999, including 0 for an unknown year, leave the field blank.
            tvYear.text = if(season.year > 0 && season.year < 3000) season.year.toString() else ""

            // The count text is built from season.seriesDone, so the plural form follows the
            // number of episodes done; with an empty getSeries() both this and the time part stay
            // blank.
            val series = if(season.getSeries() != "") "${season.getSeries()} ${itemView.context.resources.getQuantityString(R.plurals.series_count, season.seriesDone, season.seriesDone)}" else ""

            // The duration is shown only next to an episode count: a season with seriesTime 24 but
            // no series text shows no time.
            val time = if(series != "" && season.seriesTime > 0) "(${season.normalTime})" else ""

            tvSeries.text = "$series $time"

            tvRaiting.text =  itemView.context.getString(R.string.rait, season.raiting)
            // A rating of 0 or less hides the rating view entirely instead of showing a zero
            // value.
            if(season.raiting > 0) tvRaiting.visibility = View.VISIBLE
            else tvRaiting.visibility = View.GONE

            tvType.text = season.type
            // The checks run in order and the first substring that matches wins, so a type string
            // containing both "TV" and "OVA" gets the TV background.
            val typeDrawable = when {
                season.type.contains("TV") -> R.drawable.status_icon_finished
                season.type.contains("Movie") -> R.drawable.status_icon_anons
                season.type.contains("OVA") -> R.drawable.status_icon_tags
                season.type.contains("ONA") -> R.drawable.status_icon_ongoing
                season.type.contains("Musical") -> R.drawable.status_icon_score
                else -> R.drawable.status_icon_without_video
            }
            tvType.setBackgroundResource(typeDrawable)

            // Status values 1, 2 and 3 have their own label, and any other value, including 0, is
            // shown as finished; the background below uses the same mapping.
            tvStatus.setText(when(season.status) {
                1 -> R.string.season_type_without_video
                2 -> R.string.season_type_ongoing
                3 -> R.string.season_type_anons
                else -> R.string.season_type_finished
            })

            tvStatus.setBackgroundResource(when(season.status) {
                1 -> R.drawable.status_icon_without_video
                2 -> R.drawable.status_icon_ongoing
                3 -> R.drawable.status_icon_anons
                else -> R.drawable.status_icon_finished
            })

            // Status 1 and status 3 get the grey play icon, while every other status gets the
            // green one.
            ivPlay.setBackgroundResource(
                    if(season.status == 1 || season.status == 3)
                        R.drawable.icon_play_grey
                    else R.drawable.icon_play_green
            )


            // For status 3, a non-empty announcement date replaces the year text set above.
            if (season.status == 3 && mSeason?.anonsDate?.isNotEmpty() == true)
                tvYear.text = mSeason?.anonsDate

            // This must run last in bind so the checkboxes match the status of the season just
            // bound.
            checkChosedStatus()
        }

        private fun setListeners() {
            clLayout.setOnClickListener {
                listener.onSeasonClick(seasonId)
            }
            ivImage.setOnClickListener {
                mSeason?.image?.let {image ->
                    listener.onImageClick(image)
            }
            }
            ivPlay.setOnClickListener {
                mSeason?.getNormalVideo()?.let { videoUrl ->
                    listener.onVideoClick(videoUrl)
                }
            }

            cbWillWatch.setOnCheckedChangeListener { _, check ->
                checkStatus(check, Constants.STATUS_WILL_WATCH)
            }
            cbWatch.setOnCheckedChangeListener { _, check ->
                checkStatus(check, Constants.STATUS_NOW_WATCH)
            }
            cbWatched.setOnCheckedChangeListener { _, check ->
                checkStatus(check, Constants.STATUS_WATCHED)
            }
            cbDropped.setOnCheckedChangeListener { _, check ->
                checkStatus(check, Constants.STATUS_DROPPED)
            }
            cbWillNotWatch.setOnCheckedChangeListener { _, check ->
                checkStatus(check, Constants.STATUS_WILL_NOT_WATCH)
            }
        }

        private fun checkChosedStatus() {
            // Setting isChecked below fires the change listeners, and this flag makes checkStatus
            // ignore those calls, so rebinding never reports a status change.
            isChangeBegan = true
            cbWillWatch.isChecked = mSeason?.userStatus == Constants.STATUS_WILL_WATCH
            cbWatch.isChecked = mSeason?.userStatus == Constants.STATUS_NOW_WATCH
            cbWatched.isChecked = mSeason?.userStatus == Constants.STATUS_WATCHED
            cbDropped.isChecked = mSeason?.userStatus == Constants.STATUS_DROPPED
            cbWillNotWatch.isChecked = mSeason?.userStatus == Constants.STATUS_WILL_NOT_WATCH
            isChangeBegan = false
        }

        fun checkStatus(isChecked: Boolean, status: Int) {
            // The flag also covers changeStatusFalseCheck: when it unticks the other boxes, their
            // listeners call back here and return at once, so only the box the user touched
            // reports a change.
            if(!isChangeBegan) {
                isChangeBegan = true
                val item = adapterPosition

                // adapterPosition is -1 when the holder is not attached to a position, and in that
                // case nothing is reported.
                if (item >= 0 && filteredList.isNotEmpty()) {
                    if (isChecked) {
                        changeStatusFalseCheck(status)
                        setSeasonStatus(item, status, seasonId)
                    } else {
                        // Unticking the box that is already checked clears the user status to 0
                        // rather than choosing another one.
                        setSeasonStatus(item, 0, seasonId)
                    }
                }
                isChangeBegan = false
            }
        }

        private fun changeStatusFalseCheck(status:Int) {
            // The box whose number equals status keeps its state, and every other box is unticked,
            // so at most one stays checked.
            if(status != 1) cbWillWatch.isChecked = false
            if(status != 2) cbWatch.isChecked = false
            if(status != 3) cbWatched.isChecked = false
            if(status != 4) cbDropped.isChecked = false
            if(status != 5) cbWillNotWatch.isChecked = false
        }

        fun setSeasonStatus(position:Int, status: Int, seasonId: Int) {
            // The match is by id, so the same Season is updated in both lists. The filtered list
            // is not filtered again here, so the card stays on the current tab until filterList is
            // called again.
            filteredList.filter { it.id == seasonId }.forEach { it.userStatus = status }
            mSeasonsList.filter { it.id == seasonId }.forEach { it.userStatus = status }
            listener.onStatusClick(seasonId, status, position)
        }

    }

}
