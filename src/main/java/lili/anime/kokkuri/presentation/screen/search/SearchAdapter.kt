/*
 * Shows search results as rows with names, poster, rating, year, a favourite checkbox and five
 * status checkboxes. Taps on a row, poster, play icon or checkbox go to an OnSearchClickListener.
 * Checkbox changes first update the Anime in the adapter's list, then notify the listener. Each
 * holder uses a flag so checkboxes set from code, during bind or while clearing other statuses,
 * don't start new callbacks. changeList swaps the whole list and redraws every row.
 */
package lili.anime.kokkuri.presentation.screen.search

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

class SearchAdapter(
        internal val listener: OnSearchClickListener,
        private var mAnimeList: ArrayList<Anime> = ArrayList()
) : RecyclerView.Adapter<SearchAdapter.MySearchViewHolder>() {

    override fun getItemCount() = mAnimeList.size

    /**
     * Keeps a reference to the given list rather than a copy, so the caller's list receives the
     * favourite and status writes that later checkbox taps make.
     */
    fun changeList(list: ArrayList<Anime>) {
        mAnimeList = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MySearchViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_item, parent, false)
        return MySearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: MySearchViewHolder, position: Int) {
        // Both this index and the one used in the checkbox handlers point into mAnimeList, so each
        // write lands on the item shown in this row.
        holder.bind(mAnimeList[holder.adapterPosition])
    }

    inner class MySearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvJapanName: TextView = itemView.findViewById(R.id.tvJapanName)
        private val tvRusName: TextView = itemView.findViewById(R.id.tvName)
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

        internal var animeId = 0
        internal var mAnime: Anime? = null
        // Set while checkboxes are changed from code, so their listeners ignore those changes
        private var isChangeBegan: Boolean = false

        /**
         * Listeners are attached once, when the holder is created. They read animeId and mAnime,
         * which bind replaces, so a reused holder always reports the item it currently shows.
         */
        init {
            setListeners()
        }

        fun bind(anime: Anime) {
            mAnime = anime
            this.tvJapanName.text = anime.nameJapan
            this.tvRusName.text = anime.name
            GlideApp.with(ivImage.context)
                    .load(anime.image)
                    .placeholder(R.drawable.placeholder)
                    .into(ivImage)
            this.animeId = anime.id
            this.tvRaiting.text = tvRaiting.context.getString(R.string.rait, anime.raiting)
            this.tvYear.text = anime.year.toString()
            // Must run after mAnime is set, because the checkbox states are read from it.
            checkChosedSatus()
        }

        /**
         * Because status is one Int, at most one status box ends up checked. The flag makes the
         * listener callbacks, fired by these isChecked assignments, return without writing or
         * notifying.
         */
        private fun checkChosedSatus() {
            isChangeBegan = true
            cbFavorite.isChecked = mAnime?.favorite ?: false
            cbWillWatch.isChecked = mAnime?.status == Constants.STATUS_WILL_WATCH
            cbWatch.isChecked = mAnime?.status == Constants.STATUS_NOW_WATCH
            cbWatched.isChecked = mAnime?.status == Constants.STATUS_WATCHED
            cbDropped.isChecked = mAnime?.status == Constants.STATUS_DROPPED
            cbWillNotWatch.isChecked = mAnime?.status == Constants.STATUS_WILL_NOT_WATCH
            isChangeBegan = false
        }

        /**
         * Checking a box clears the other status boxes, then stores the new status. Unchecking
         * stores 0. For example, checking cbWatched while cbWillWatch is on unchecks cbWillWatch.
         * Its callback arrives here with false, but the flag is still set, so the status is not
         * reset to 0. A negative adapterPosition, which happens when the holder is not attached to
         * an item, skips the update.
         */
        internal fun checkStatus(isChecked: Boolean, status: Int) {
            if (!isChangeBegan) {
                isChangeBegan = true
                val adapterPosition = adapterPosition
                if (adapterPosition >= 0 && mAnimeList.isNotEmpty()) {
                    if (isChecked) {
                        changeStatusFalseCheck(status)
                        setAnimeStatus(animeId, status, adapterPosition)
                    } else {
                        setAnimeStatus(animeId, 0, adapterPosition)
                    }
                }
                isChangeBegan = false
            }
        }

        /**
         * Each box is cleared unless the given status equals its number: 1 to 5, in the order
         * written here.
         */
        private fun changeStatusFalseCheck(status: Int) {
            if (status != 1) cbWillWatch.isChecked = false
            if (status != 2) cbWatch.isChecked = false
            if (status != 3) cbWatched.isChecked = false
            if (status != 4) cbDropped.isChecked = false
            if (status != 5) cbWillNotWatch.isChecked = false
        }

        /**
         * Updates the item in the list first, then passes the id, the new status and the row
         * position to the listener.
         */
        private fun setAnimeStatus(animeId: Int, status: Int, position: Int) {
            mAnimeList[position].status = status
            listener.onStatusClick(animeId, status, position)
        }

        /**
         * Same guard as checkStatus. Only the favourite flag changes, and the status boxes are
         * left as they are.
         */
        internal fun checkFavorite(isChecked: Boolean) {
            val adapterPosition = adapterPosition
            if (!isChangeBegan) {
                isChangeBegan = true
                if (adapterPosition >= 0 && mAnimeList.isNotEmpty()) {
                    mAnimeList[adapterPosition].favorite = isChecked
                    listener.onFavoriteClick(animeId, isChecked)
                }
                isChangeBegan = false
            }
        }

        private fun setListeners() {
            clLayout.setOnClickListener { listener.onAnimeClick(animeId) }
            cbFavorite.setOnCheckedChangeListener { _, isChecked -> checkFavorite(isChecked) }
            cbWillWatch.setOnCheckedChangeListener { _, isChecked -> checkStatus(isChecked, Constants.STATUS_WILL_WATCH) }
            cbWatch.setOnCheckedChangeListener { _, isChecked -> checkStatus(isChecked, Constants.STATUS_NOW_WATCH) }
            cbWatched.setOnCheckedChangeListener { _, isChecked -> checkStatus(isChecked, Constants.STATUS_WATCHED) }
            cbDropped.setOnCheckedChangeListener { _, isChecked -> checkStatus(isChecked, Constants.STATUS_DROPPED) }
            cbWillNotWatch.setOnCheckedChangeListener { _, isChecked -> checkStatus(isChecked, Constants.STATUS_WILL_NOT_WATCH) }
            // Reports a poster tap only when the bound item has a non-null image.
            ivImage.setOnClickListener { mAnime?.image?.let { it -> listener.onImageClick(it) } }
            ivPlay.setOnClickListener { mAnime?.let { anime -> listener.onPlayClick(anime.id) } }
        }
    }

    /**
     * Callbacks for the host screen. onStatusClick's item is the row position, and its status is 0
     * when the box was unchecked.
     */
    interface OnSearchClickListener {
        fun onImageClick(image: String)
        fun onAnimeClick(animeId: Int)
        fun onFavoriteClick(animeId: Int, isFavorite: Boolean)
        fun onStatusClick(animeId: Int, status: Int, item: Int)
        fun onPlayClick(animeId: Int)
    }
}
