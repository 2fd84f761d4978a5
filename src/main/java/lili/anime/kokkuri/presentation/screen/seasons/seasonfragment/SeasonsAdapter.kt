/*
 * A RecyclerView adapter that shows season rows taken from a master list and lets the user mark
 * one watch status per row with five checkboxes. changeList swaps in a new master list and calls
 * filterSeasons, which rebuilds filteredList from screenId and type; every bind and position
 * lookup reads filteredList. Each holder fills its views from a Season and sets the checkboxes
 * from userStatus. A checkbox change runs through checkStatus, which unchecks the other boxes,
 * writes the new userStatus into matching items of both lists and reports it to the listener.
 * screenId must be set before changeList, because it is only read while filtering.
 */
package lili.anime.kokkuri.presentation.screen.seasons.seasonfragment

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
import lili.anime.kokkuri.presentation.utils.setVisible

class SeasonsAdapter(val listener: OnSeasonsAdapterClickListener,
                     private var mSeasonsList: ArrayList<Season> = arrayListOf()
) : RecyclerView.Adapter<SeasonsAdapter.MySearchViewHolder>() {

    /**
     * Rows actually displayed. Kotlin's filter copies references, not objects, so these are the
     * same Season instances held in mSeasonsList.
     */
    private val filteredList = arrayListOf<Season>()

    private var type: Int = 0
    // season status: 1 - without video, 2 - ongoing, 3 - anons
    private fun filterSeasons( type: Int){
        this.type = type
        filteredList.clear()
        // On the seasons screen, type 1 keeps everything and any other type drops franchise
        // entries. Elsewhere 0 keeps all, 1 keeps status 2 and 2 keeps status 3; any other type
        // leaves the list empty, so type 7 shows no rows.
        if(screenId == Constants.SCREEN_SEASONS){
            if(type == 1) filteredList.addAll(mSeasonsList)
            else filteredList.addAll(mSeasonsList.filter { !it.isFranchise })
        }else
        when(type){
            0 -> filteredList.addAll(mSeasonsList)
            1 -> filteredList.addAll(mSeasonsList.filter { it.status == 2 })
            2 -> filteredList.addAll(mSeasonsList.filter { it.status == 3})
        }
        notifyDataSetChanged()
    }

    var screenId = Constants.SCREEN_SEASONS
    /**
     * The list is stored by reference, so later userStatus edits change the caller's Season
     * objects too.
     */
    fun changeList(list: ArrayList<Season>, type: Int) {
        this.mSeasonsList = list
        filterSeasons( type)
        notifyDataSetChanged()
    }

    interface OnSeasonsAdapterClickListener{
        fun onSeasonClick(seasonId: Int)
        fun onImageClick(image: String)
        fun onVideoClick(video: String)
        /**
         * status is 0 to 5 as listed above chosenCheck, and item is the adapter position of the
         * clicked row.
         */
        fun onStatusClick(seasonId: Int, status: Int, item: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MySearchViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return MySearchViewHolder(layoutInflater.inflate(R.layout.season_item, parent, false))
    }

    override fun getItemCount() = filteredList.size

    override fun onBindViewHolder(holder: MySearchViewHolder, position: Int) {
        // The position is used as an index into filteredList, not into the master list.
        val index = holder.adapterPosition
        val season = filteredList[index]

        holder.bind(season)
    }


    inner class MySearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var mSeason: Season? = null
        /**
         * True while code itself sets checkboxes, so the change callbacks return without reporting
         * anything.
         */
        private var isChangeBegan = false
        /**
         * Copied from the bound season in bind and read by checkStatus when a box changes.
         */
        private var seasonId: Int = 0

        private val tvJapanName: TextView = itemView.findViewById(R.id.tvJapanName)
        private val tvRusName: TextView = itemView.findViewById(R.id.tvRusName)
        private val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
        private val clLayout: ConstraintLayout = itemView.findViewById(R.id.clLayout)
        private val tvYear: TextView = itemView.findViewById(R.id.tvYear)
        private val tvType: TextView = itemView.findViewById(R.id.tvType)
        private val tvSeries: TextView = itemView.findViewById(R.id.tvSeries)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        private val tvRaiting: TextView = itemView.findViewById(R.id.tvRaiting)
        private val ivPlay: ImageView = itemView.findViewById(R.id.ivPlay)

        private val cbWillWatch: CheckBox = itemView.findViewById(R.id.cbWillWatch)
        private val cbWatch: CheckBox = itemView.findViewById(R.id.cbWatch)
        private val cbWatched: CheckBox = itemView.findViewById(R.id.cbWatched)
        private val cbDropped: CheckBox = itemView.findViewById(R.id.cbDropped)
        private val cbWillNotWatch: CheckBox = itemView.findViewById(R.id.cbWillNotWatch)

        fun bind(season: Season) {
            mSeason = season
            seasonId = season.id
            tvJapanName.text = season.nameJapan
            tvRusName.text = season.name

            GlideApp.with(itemView.context)
                .load(season.image)
                .placeholder(R.drawable.placeholder)
                .into(ivImage)

            // Years outside 1 to 2999 show blank, so a year of 0 gives "". For status 3 the anons
            // date can replace this further down.
            tvYear.text = if(season.year <= 0 || season.year >= 3000) {"" }
            else season.year.toString()

            // The series text is getSeries plus the plural form for seriesDone. It stays empty
            // when getSeries is empty.
            val series = if(season.getSeries() == "")  "" else {
                season.getSeries() + " " +
                        itemView.resources.getQuantityString(R.plurals.series_count, season.seriesDone, season.seriesDone)
            }
            // Duration in brackets is added only when there is series text and seriesTime is
            // positive.
            val time = if(series == "" || season.seriesTime <= 0)  "" else "(${season.normalTime})"
            // When both parts are empty the view still gets a single space.
            tvSeries.text = "$series $time"
            tvRaiting.text = itemView.resources.getString(R.string.rait, season.raiting)
            // Hidden when the rating is zero or negative.
            tvRaiting.setVisible(season.raiting > 0)

            tvType.text = season.type
            // The first match wins, so a type like "TV Movie" gets the TV background because "TV"
            // is tested first.
            val typeDrawable = when {
                season.type.contains("TV") -> R.drawable.status_icon_finished
                season.type.contains("Movie") -> R.drawable.status_icon_anons
                season.type.contains("OVA") -> R.drawable.status_icon_tags
                season.type.contains("ONA") -> R.drawable.status_icon_ongoing
                season.type.contains("Musical") -> R.drawable.status_icon_score
                else -> R.drawable.status_icon_without_video
            }
            tvType.setBackgroundResource(typeDrawable)
            // Statuses 1, 2 and 3 have their own text. Every other value, including 0, is shown as
            // finished.
            val statusText: Int = when( season.status){
                1 -> R.string.season_type_without_video
                2 -> R.string.season_type_ongoing
                3 -> R.string.season_type_anons
                else -> R.string.season_type_finished
            }
            tvStatus.setText(statusText)
            val statusDrawable: Int = when( season.status){
                1 -> R.drawable.status_icon_without_video
                2 -> R.drawable.status_icon_ongoing
                3 -> R.drawable.status_icon_anons
                else -> R.drawable.status_icon_finished
            }
            tvStatus.setBackgroundResource(statusDrawable)

            // Without-video and anons seasons get a grey play icon. The click handler still fires
            // whenever getNormalVideo is non-null.
            val playDrawable = if(season.status == 3 || season.status == 1)
                                        R.drawable.icon_play_grey else R.drawable.icon_play_green
            ivPlay.setBackgroundResource(playDrawable)

            if(season.status == 3 && mSeason?.anonsDate?.isNotEmpty() == true){
                tvYear.text = mSeason?.anonsDate
            }
            chosenCheck()
        }

        // user status: 0 - none, 1 - will watch, 2 - watch, 3 - watched, 4 - dropped, 5 - will not watch
        private fun chosenCheck(){
            // Setting the flag first keeps these programmatic changes from being sent to the
            // listener as user actions.
            isChangeBegan = true
            cbWillWatch.isChecked = (mSeason?.userStatus == Constants.STATUS_WILL_WATCH)
            cbWatch.isChecked = (mSeason?.userStatus == Constants.STATUS_NOW_WATCH)
            cbWatched.isChecked = (mSeason?.userStatus == Constants.STATUS_WATCHED)
            cbDropped.isChecked = (mSeason?.userStatus == Constants.STATUS_DROPPED)
            cbWillNotWatch.isChecked = (mSeason?.userStatus == Constants.STATUS_WILL_NOT_WATCH)
            isChangeBegan = false
        }

        /**
         * Listeners are attached once, from init, and read mSeason when clicked, so a recycled
         * holder reports the season it currently shows.
         */
        private fun setListener(){
            ivImage.setOnClickListener {
                mSeason?.let {mSeason -> mSeason.image?.let { listener.onImageClick(it) } }
            }
            ivPlay.setOnClickListener {
                mSeason?.let {mSeason -> mSeason.getNormalVideo()?.let { listener.onVideoClick(it) } }
            }
            clLayout.setOnClickListener {
                mSeason?.let {mSeason -> listener.onSeasonClick(mSeason.id) }
            }

            // The second argument is the status value 1 to 5 for each box, matching the list above
            // chosenCheck.
            cbWillWatch.setOnCheckedChangeListener { _, isChecked -> checkStatus( isChecked, 1) }
            cbWatch.setOnCheckedChangeListener { _, isChecked -> checkStatus( isChecked, 2) }
            cbWatched.setOnCheckedChangeListener { _, isChecked -> checkStatus( isChecked, 3) }
            cbDropped.setOnCheckedChangeListener { _, isChecked -> checkStatus( isChecked, 4) }
            cbWillNotWatch.setOnCheckedChangeListener { _, isChecked -> checkStatus( isChecked, 5) }
        }

        init {
            setListener()
        }

        fun checkStatus(isChecked: Boolean, status: Int){
            // The guard stops re-entry. changeStatusFalseCheck unchecks the other boxes, and their
            // callbacks would otherwise reset the status to 0. For example, checking Watched while
            // Watch is on calls checkStatus(true, 3) and unchecks Watch. That callback returns
            // early, so the final status stays 3.
            if(!isChangeBegan) {
                isChangeBegan = true

                val index = adapterPosition
                // adapterPosition is negative while the holder has no valid position, for example
                // during removal, and then the change is not stored.
                if( index >= 0 && !filteredList.isEmpty()){
                    if(isChecked) {
                        changeStatusFalseCheck(status)

                        setSeasonStatus(seasonId, status, index)
                    }else{
                        // Unchecking the box that was on means no status, which is 0.
                        setSeasonStatus(seasonId, 0, index)
                    }
                }
                isChangeBegan = false
            }
        }

        private fun changeStatusFalseCheck(status: Int){
            if(status != 1) cbWillWatch.isChecked = false
            if(status != 2) cbWatch.isChecked = false
            if(status != 3) cbWatched.isChecked = false
            if(status != 4) cbDropped.isChecked = false
            if(status != 5) cbWillNotWatch.isChecked = false
        }

        /**
         * Every entry with this id in either list is updated. item is passed on unchanged to the
         * listener.
         */
        private fun setSeasonStatus( seasonId: Int, status: Int, item: Int){
            filteredList
                .filter { it.id == seasonId }
                .forEach { it.userStatus = status }

            mSeasonsList
                .filter { it.id == seasonId }
                .forEach { it.userStatus = status }
            listener.onStatusClick( seasonId, status, item)
        }

    }
}
