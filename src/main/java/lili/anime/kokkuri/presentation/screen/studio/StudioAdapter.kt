/*
 * Shows a list of seasons in a RecyclerView, narrowed by release status, and lets the user mark
 * each season with one of five personal watch statuses. changeList swaps the source list, and
 * filterSeasons rebuilds filteredList from it; filteredList alone drives the item count and the
 * binding. Each view holder binds one Season and attaches its click and checkbox listeners once,
 * in its init block. Those listeners forward taps to OnStudioAdapterClickListener. A status change
 * is written into the matching Season in both lists before the listener is told.
 */
package lili.anime.kokkuri.presentation.screen.studio

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.application.GlideApp
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class StudioAdapter(private val listener:OnStudioAdapterClickListener,
                    private var mSeasonsList:ArrayList<Season> = ArrayList()):RecyclerView.Adapter<StudioAdapter.MySearchViewHolder>(){

    /**
     * Callbacks for the hosting screen. onStatusClick receives the new status, which is 0 when the
     * user clears a checkbox, and the adapter position of the row.
     */
    interface OnStudioAdapterClickListener{
        fun onSeasonClick(seasonId:Int)
        fun onImageClick(image:String)
        fun onVideoClick(video:String)
        fun onStatusClick(seasonId: Int, status: Int, item: Int)
    }
    /**
     * The filter applied last, kept so it can be read after the list changes. Values other than 0,
     * 1 or 2 leave nothing shown.
     */
    private var selectedType: Int = 0 // 0 - все сезоны, 1 - онгоинги, 2 - анонсы
    /**
     * The list actually displayed. It holds the same Season objects as mSeasonsList, not copies,
     * because filter and addAll keep the references.
     */
    private val filteredList = ArrayList<Season>()

    /**
     * Replaces the whole data set and applies the given filter type to it right away.
     */
    fun changeList (list:ArrayList<Season>, type: Int){
        mSeasonsList = list
        filterSeasons(type)
        notifyDataSetChanged()
    }
    /**
     * Rebuilds filteredList from mSeasonsList. For example, with statuses [2, 3, 2] and type 1,
     * two rows remain; with type 5, none do. The season status codes are the same ones bind maps
     * to labels.
     */
    fun filterSeasons(type: Int) {
        selectedType = type
        filteredList.clear()
        when (type) {
            0 -> filteredList.addAll(mSeasonsList) // Все сезоны
            1 -> filteredList.addAll(mSeasonsList.filter { it.status == 2 }) // Ongoing
            2 -> filteredList.addAll(mSeasonsList.filter { it.status == 3 }) // Anons
        }
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MySearchViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.season_item, parent, false)
        return MySearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: MySearchViewHolder, position: Int) {
        // Binding reads holder.adapterPosition rather than the position parameter, so it indexes
        // filteredList by the holder's current adapter position.
        holder.bind(filteredList[holder.adapterPosition])
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    inner class MySearchViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        private val tvJapanName:TextView = itemView.findViewById(R.id.tvSeasonNameJapan)
        private val tvRusName:TextView = itemView.findViewById(R.id.tvSeasonNameRus)
        private val ivImage:ImageView = itemView.findViewById(R.id.ivSeasonItemImage)
        private val clLayout:ConstraintLayout = itemView.findViewById(R.id.clLayout)
        private val tvYear:TextView = itemView.findViewById(R.id.tvSeasonItemYear)
        private val tvType:TextView = itemView.findViewById(R.id.tvSeasonItemType)
        private val tvSeries:TextView = itemView.findViewById(R.id.tvSeasonItemSeries)
        private val tvStatus:TextView = itemView.findViewById(R.id.tvSeasonItemStatus)
        private val tvRaiting:TextView = itemView.findViewById(R.id.tvSeason_Item_Raiting)
        private val ivPlay:ImageView = itemView.findViewById(R.id.ivPlay)
        private val cbWillWatch:CheckBox = itemView.findViewById(R.id.cbSeasonStatusItemWillWatch)
        private val cbWatch:CheckBox = itemView.findViewById(R.id.cbSeasonStatusItemWatch)
        private val cbWatched:CheckBox = itemView.findViewById(R.id.cbSeasonStatusItemWatched)
        private val cbDropped:CheckBox = itemView.findViewById(R.id.cbSeasonStatusItemDropped)
        private val cbWillNotWatch:CheckBox = itemView.findViewById(R.id.cbSeasonStatusItemWillNotWatch)

        /**
         * The currently bound season. The click listeners read it at tap time, so a recycled
         * holder reports whatever season it shows now.
         */
        var mSeason:Season? = null
        private var seasonId = 0
        /**
         * Re-entrancy guard. While it is true, checkbox callbacks are ignored, so changes made by
         * code are never reported as user choices.
         */
        private var isChangeBegan = false

        init {
            setListeners()
        }

        /**
         * Fills every view from the season, then syncs the checkboxes. The checkboxes come last so
         * their programmatic changes run under the guard.
         */
        fun bind(season: Season){
            mSeason = season
            seasonId = season.id
            tvJapanName.text = season.nameJapan
            tvRusName.text = season.name

            GlideApp.with(itemView.context).load(season.image).placeholder(R.drawable.placeholder).into(ivImage)
            // Only years between 1 and 2999 are shown. For example, 2015 displays as "2015", while
            // 0 gives an empty label.
            tvYear.text = if(season.year > 0 && season.year <3000) season.year.toString() else ""
            // When getSeries() is empty, series stays empty and tvSeries ends up as a single
            // space. Otherwise the plural word is chosen by seriesDone.
            val series = if(season.getSeries() != "") "${season.getSeries()}"+" "+itemView.resources.getQuantityString(R.plurals.series_count,season.seriesDone,season.seriesDone) else ""
            // The duration in brackets appears only when there is series text and seriesTime is
            // positive.
            tvSeries.text = series+" "+ if(series != "" && season.seriesTime > 0 )"(${season.normalTime})" else ""
            tvRaiting.text = itemView.resources
                .getString(R.string.rait,season.raiting)
            if(season.raiting > 0) tvRaiting.show() else tvRaiting.hide()
            tvType.text = season.type
            // The contains checks are case-sensitive and run in order, so the first match wins.
            // For example, "TV Special" gets the TV icon and "ova" falls through to the default.
            val image = when {
                season.type.contains("TV") -> R.drawable.status_icon_finished
                season.type.contains("Movie") -> R.drawable.status_icon_anons
                season.type.contains("OVA") -> R.drawable.status_icon_tags
                season.type.contains("ONA") -> R.drawable.status_icon_ongoing
                season.type.contains("Musical") -> R.drawable.status_icon_score
                else -> R.drawable.status_icon_without_video
            }
            tvType.setBackgroundResource(image)

            // Status 1, 2 and 3 have their own label; every other value, including 0, shows as
            // finished. The background and play icon below use the same branches.
            tvStatus.text = tvStatus.resources
                    .getString(
                            when (season.status){
                                1->R.string.season_type_without_video
                                2->R.string.season_type_ongoing
                                3->R.string.season_type_anons
                                else -> R.string.season_type_finished
                            }
                    )
            tvStatus.setBackgroundResource(when (season.status){
                                1->R.drawable.status_icon_without_video
                                2->R.drawable.status_icon_ongoing
                                3->R.drawable.status_icon_anons
                                else -> R.drawable.status_icon_finished
                            })
            ivPlay.setBackgroundResource(when(season.status){
                // Status 1 and 3 get a grey play icon, and all others get a green one.
                1,3->R.drawable.icon_play_grey
                else-> R.drawable.icon_play_green
            })
            // For an announced season, a non-empty announcement date replaces the year text set
            // above.
            if(season.status == 3 && !season.anonsDate.isNullOrEmpty()) tvYear.text = season.anonsDate

            checkChosedSatus()
        }
        /**
         * Checks at most one box, the one matching userStatus, or none when mSeason is null or the
         * status matches no constant. The guard stops these changes from firing checkStatus back
         * into the listener.
         */
        private fun checkChosedSatus(){
            isChangeBegan = true
            cbWillWatch.isChecked = mSeason?.userStatus == Constants.STATUS_WILL_WATCH
            cbWatch.isChecked = mSeason?.userStatus == Constants.STATUS_NOW_WATCH
            cbWatched.isChecked = mSeason?.userStatus == Constants.STATUS_WATCHED
            cbDropped.isChecked = mSeason?.userStatus == Constants.STATUS_DROPPED
            cbWillNotWatch.isChecked = mSeason?.userStatus == Constants.STATUS_WILL_NOT_WATCH
            isChangeBegan = false
        }
        /**
         * Handles a user toggle. Checking a box first clears the other boxes and then saves the
         * status; unchecking saves 0. The guard matters here: clearing the other boxes fires their
         * listeners with false, and without the guard they would overwrite the status with 0. A
         * missing position (negative) or an empty filteredList skips the update.
         */
        internal fun checkStatus(isChecked:Boolean, status:Int){
            if(!isChangeBegan){
                isChangeBegan = true
                val position = adapterPosition
                if(position >=0 && filteredList.isNotEmpty()) {
                    if(isChecked) {
                        changeStatusFalseCheck(status)
                        setSeasonStatus(seasonId,status, position)
                    }
                    else setSeasonStatus(seasonId,0, position)
                }
                isChangeBegan = false
            }

        }
        /**
         * Clears every box except the one for the given status. It compares against the literals 1
         * to 5, in the same order as the checkboxes.
         */
        private fun changeStatusFalseCheck(status:Int){

            if(status != 1) cbWillWatch.isChecked = false

            if(status != 2) cbWatch.isChecked = false

            if(status != 3) cbWatched.isChecked = false

            if(status != 4) cbDropped.isChecked = false

            if(status != 5) cbWillNotWatch.isChecked = false

        }
        /**
         * Updates every Season with this id in both lists, so the displayed row and the source
         * list agree after a later refilter. Only then does it notify the listener.
         */
        private fun setSeasonStatus(seasonId:Int,status:Int, position: Int){
            for(season in filteredList){
               if(season.id == seasonId) season.userStatus = status
            }
            for (season in mSeasonsList){
                if(season.id == seasonId) season.userStatus = status
            }
            listener.onStatusClick(seasonId,status,position)
        }

        /**
         * Called once from init. Each listener reads mSeason or the Constants status when it
         * fires, so no rebinding of listeners is needed.
         */
        fun setListeners() {
            clLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    mSeason?.let {
                        listener.onSeasonClick(it.id)
                    }
                }
            })
            ivImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Nothing is sent when there is no bound season or it has no image.
                    mSeason?.image?.let {
                        listener.onImageClick(it)
                    }
                }
            })
            ivPlay.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // A tap does nothing when getNormalVideo() returns null.
                    mSeason?.getNormalVideo()?.let {
                        listener.onVideoClick(it)
                    }
                }
            })
            cbWillWatch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                    checkStatus(p1, Constants.STATUS_WILL_WATCH)
                }
            })
            cbWatch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                    checkStatus(p1, Constants.STATUS_NOW_WATCH)
                }
            })
            cbWatched.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                    checkStatus(p1, Constants.STATUS_WATCHED)
                }
            })
            cbDropped.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                    checkStatus(p1, Constants.STATUS_DROPPED)
                }
            })
            cbWillNotWatch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                    checkStatus(p1, Constants.STATUS_WILL_NOT_WATCH)
                }
            })
        }

    }
}
