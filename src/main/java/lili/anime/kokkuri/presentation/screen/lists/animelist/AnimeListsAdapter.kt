/*
 * Shows a filtered list of anime in a RecyclerView and lets each row toggle a favorite flag and
 * one of five mutually exclusive watch statuses. changeList replaces the source list, and
 * filterList rebuilds filteredList from it; rows are bound from and counted by filteredList. Each
 * view holder wires its click and checkbox listeners once at creation. bind then loads a row's
 * data and sets its checkboxes under the isChangeBegan guard, so that only user taps reach the
 * listener. User edits are written into matching entries of both lists before being reported to
 * OnAnimeListClickListener.
 */
package lili.anime.kokkuri.presentation.screen.lists.animelist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.application.GlideApp
import lili.anime.kokkuri.presentation.utils.Constants

/**
 * mAnimeList is the unfiltered source, while rows come only from filteredList, so nothing shows
 * until filterList or changeList runs.
 */
class AnimeListsAdapter(private val listener: OnAnimeListClickListener,
                        private var mAnimeList: ArrayList<Anime> = ArrayList()
) : RecyclerView.Adapter<AnimeListsAdapter.MyViewHolder>() {

    /**
     * Last filter value passed to filterList.
     */
    private var status = 1
    /**
     * Subset of mAnimeList currently displayed, cleared and refilled on every filterList call; it
     * holds the same Anime references as the source list.
     */
    private val filteredList: ArrayList<Anime> = ArrayList()

    /**
     * Reapplies the given filter to the new list, so callers pass the filter they want shown, for
     * example 1 for favorites.
     */
    fun changeList(list: ArrayList<Anime>, animeStatus: Int) {
        this.mAnimeList = list
        filterList(animeStatus)
        notifyDataSetChanged()
    }

    // Status 1 shows favorites; any other value shows anime whose status equals value - 1
    fun filterList(animeStatus: Int) {
        this.status = animeStatus
        filteredList.clear()
        // For animeStatus 3 the else branch keeps anime whose status is 2, while animeStatus 1
        // reaches case 0 and selects by the favorite flag instead.
        when (animeStatus - 1) {
            0 -> {
                val newList = ArrayList<Anime>()
                for (anime in mAnimeList)
                    if (anime.favorite)
                        newList.add(anime)
                filteredList.addAll(newList)
            }
            else -> {
                val newList = ArrayList<Anime>()
                for (anime in mAnimeList)
                    if (anime.status == animeStatus - 1)
                        newList.add(anime)
                filteredList.addAll(newList)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Callbacks into the screen; onStatusClick receives the new status (0 when cleared) and the
     * row position as item.
     */
    interface OnAnimeListClickListener {
        fun onPlayClick(animeId: Int)
        fun onAnimeClick(animeId: Int)
        fun onStatusClick(animeId: Int, status: Int, item: Int)
        fun onFavoriteClick(animeId: Int, isFavorite: Boolean)
        fun onImageClick(image: String)
    }

    inner class MyViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvJapanName: TextView = itemView.findViewById(R.id.tvAnimeNameJapan)
        private val tvRusName: TextView = itemView.findViewById(R.id.tvAnimeNameRus)
        private val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
        private val ivPlay: ImageView = itemView.findViewById(R.id.ivPlay)
        private val clLayout: ConstraintLayout = itemView.findViewById(R.id.clLayout)
        private val tvRaiting: TextView = itemView.findViewById(R.id.tvRaiting)
        private val tvYear: TextView = itemView.findViewById(R.id.tvYear)
        private val cbFavorite: CheckBox = itemView.findViewById(R.id.cbFavorite)
        private val cbWillWatch: CheckBox = itemView.findViewById(R.id.cbWillWatch)
        private val cbWatch: CheckBox = itemView.findViewById(R.id.cbWatch)
        private val cbWatched: CheckBox = itemView.findViewById(R.id.cbWatched)
        private val cbDropped: CheckBox = itemView.findViewById(R.id.cbDropped)
        private val cbWillNotWatch: CheckBox = itemView.findViewById(R.id.cbWillNotWatch)

        /**
         * True while checkboxes are being set from code or while a user change is being processed;
         * checkbox callbacks do nothing while it is set.
         */
        private var isChangeBegan: Boolean = false
        private var mAnime: Anime? = null
        /**
         * Id of the bound anime; it stays 0 until bind runs, and the click listeners read it at
         * tap time.
         */
        private var animeId: Int = 0

        /**
         * Listeners are attached once per holder and read mAnime and animeId only when fired, so
         * rebinding a recycled holder needs no re-registration.
         */
        init {
            setListeners()
        }

        fun bind(anime: Anime) {
            this.mAnime = anime
            animeId = mAnime!!.id
            tvJapanName.text = anime.nameJapan
            tvRusName.text = anime.name
            GlideApp.with(itemView.context).load(anime.image).placeholder(R.drawable.placeholder).into(ivImage)
            tvRaiting.text = itemView.resources.getString(R.string.rait, anime.raiting)
            tvYear.text = anime.year.toString()
            checkChosed()
        }

        private fun setListeners() {
            clLayout.setOnClickListener {
                listener.onAnimeClick(animeId)
            }
            ivImage.setOnClickListener {
                mAnime?.image?.let { listener.onImageClick(it) }
            }
            ivPlay.setOnClickListener {
                listener.onPlayClick(animeId)
            }
            cbFavorite.setOnCheckedChangeListener { _, isChecked ->
                checkFavorite(isChecked)
            }
            cbWillWatch.setOnCheckedChangeListener { _, isChecked ->
                checkStatus(isChecked, Constants.STATUS_WILL_WATCH)
            }
            cbWatch.setOnCheckedChangeListener { _, isChecked ->
                checkStatus(isChecked, Constants.STATUS_NOW_WATCH)
            }
            cbWatched.setOnCheckedChangeListener { _, isChecked ->
                checkStatus(isChecked, Constants.STATUS_WATCHED)
            }
            cbDropped.setOnCheckedChangeListener { _, isChecked ->
                checkStatus(isChecked, Constants.STATUS_DROPPED)
            }
            cbWillNotWatch.setOnCheckedChangeListener { _, isChecked ->
                checkStatus(isChecked, Constants.STATUS_WILL_NOT_WATCH)
            }
        }

        private fun checkChosed() {
            // Setting isChecked fires each checkbox's change listener; the flag makes
            // checkFavorite and checkStatus skip those events, so binding does not report changes
            // back to the listener.
            isChangeBegan = true
            cbFavorite.isChecked = mAnime?.favorite ?: false
            cbWillWatch.isChecked = mAnime?.status == Constants.STATUS_WILL_WATCH
            cbWatch.isChecked = mAnime?.status == Constants.STATUS_NOW_WATCH
            cbWatched.isChecked = mAnime?.status == Constants.STATUS_WATCHED
            cbDropped.isChecked = mAnime?.status == Constants.STATUS_DROPPED
            cbWillNotWatch.isChecked = mAnime?.status == Constants.STATUS_WILL_NOT_WATCH
            isChangeBegan = false
        }

        internal fun checkFavorite(isChecked: Boolean) {
            if (!isChangeBegan) {
                isChangeBegan = true
                // adapterPosition is RecyclerView.NO_POSITION (-1) when the holder has no current
                // position, and such taps are dropped.
                val position = adapterPosition
                if (position >= 0 && !filteredList.isEmpty()) {
                    filteredList[position].favorite = isChecked
                    // The source list is updated by id as well, so the new flag is kept when
                    // filterList rebuilds filteredList.
                    mAnimeList.filter { it.id == animeId }.forEach { it.favorite = isChecked }
                    listener.onFavoriteClick(animeId, isChecked)
                }
                isChangeBegan = false
            }
        }

        internal fun checkStatus(isChecked: Boolean, status: Int) {
            if (!isChangeBegan) {
                isChangeBegan = true
                val position = adapterPosition
                if (position >= 0 && !filteredList.isEmpty()) {
                    // Checking one status unchecks the others, and their change events are ignored
                    // under the flag, so only one status change is reported; unchecking reports
                    // status 0.
                    if (isChecked) {
                        changeStatusFalseCheck(status)
                        setAnimeStatus(position, status, animeId)
                    } else {
                        setAnimeStatus(position, 0, animeId)
                    }
                }
                isChangeBegan = false
            }
        }

        /**
         * Compares status against the literals 1 to 5, one per status checkbox, and unchecks every
         * box whose literal differs.
         */
        private fun changeStatusFalseCheck(status: Int) {
            if (status != 1) cbWillWatch.isChecked = false
            if (status != 2) cbWatch.isChecked = false
            if (status != 3) cbWatched.isChecked = false
            if (status != 4) cbDropped.isChecked = false
            if (status != 5) cbWillNotWatch.isChecked = false
        }

        /**
         * Writes the status into matching entries of both lists without refiltering, so the row
         * stays visible until filterList runs again.
         */
        fun setAnimeStatus(position: Int, status: Int, animeId: Int) {
            filteredList.filter { it.id == animeId }.forEach { it.status = status }
            mAnimeList.filter { it.id == animeId }.forEach { it.status = status }
            listener.onStatusClick(animeId, status, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recycler_item, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The row is taken from filteredList by the holder's adapter position.
        holder.bind(filteredList[holder.adapterPosition])
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }
}
