/*
 * A RecyclerView adapter that shows a list of Anime as rows with names, cover image, rating, year,
 * a favorite checkbox and five status checkboxes. Each view holder wires its click and check
 * listeners once when it is created, and bind later fills the views for whichever anime the row
 * shows. A guard flag stops checkbox changes made by the code itself from being reported as user
 * actions. User taps update the local anime data and are passed to OnAuthorClickListener, and
 * changeList swaps in a whole new list.
 */
package lili.anime.kokkuri.presentation.screen.author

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
 * The listener gets every row event. mAnimeList is replaced as a whole by changeList, and
 * checkFavorite also writes into its entries.
 */
class AuthorAdapter(private val listener: OnAuthorClickListener, private var mAnimeList: List<Anime> = ArrayList()) : RecyclerView.Adapter<AuthorAdapter.MyViewHolder>() {

    /**
     * notifyDataSetChanged redraws every visible row with no diffing, so any list change, even a
     * small one, rebinds all of them.
     */
    fun changeList(list: List<Anime>) {
        mAnimeList = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recycler_item, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Indexes the list with the holder's current adapter position instead of the position
        // argument.
        holder.bind(mAnimeList[holder.getAdapterPosition()])
    }

    override fun getItemCount(): Int {
        return mAnimeList.size
    }

    interface OnAuthorClickListener {
        /***
         * @param animeId  anime id
         */
        fun onAnimeClick(animeId: Int)

        /***
         * @param image  image link
         */
        fun onImageClick(image: String)

        /***
         * @param animeId  anime id
         */
        fun onPlayClick(animeId: Int)

        /***
         * @param animeId  anime id
         * @param isFavorite  isFavorite
         */
        fun onFavoriteClick(animeId: Int, isFavorite: Boolean)

        /***
         * @param animeId  anime id
         * @param status  anime status (0 - if not status;1-5 for status)
         * @param item  item position in list
         */
        fun onStatusClick(animeId: Int, status: Int, item: Int)
    }

    /**
     * Inner so that its listeners can reach the adapter's listener and mAnimeList.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Filled in by bind. Until the first bind, animeId is 0 and mAnime is null.
         */
        var animeId: Int = 0
        var mAnime: Anime? = null
        private val tvJapanName: TextView
        private val tvRusName: TextView
        private val ivImage: ImageView
        private val ivPlay: ImageView
        private val clLayout: ConstraintLayout
        private val tvRaiting: TextView
        private val tvYear: TextView
        private val cbFavorite: CheckBox
        private val cbWillWatch: CheckBox
        private val cbWatch: CheckBox
        private val cbWatched: CheckBox
        private val cbDropped: CheckBox
        private val cbWillNotWatch: CheckBox
        /**
         * True while the code is setting checkboxes itself, so the checked-change listeners ignore
         * those changes instead of reporting them.
         */
        private var isChangeBegan = false

        init {
            tvJapanName = itemView.findViewById(R.id.tvJapanName)
            tvRusName = itemView.findViewById(R.id.tvRusName)
            ivImage = itemView.findViewById(R.id.ivImage)
            ivPlay = itemView.findViewById(R.id.ivPlay)
            clLayout = itemView.findViewById(R.id.clLayout)
            tvRaiting = itemView.findViewById(R.id.tvRaiting)
            tvYear = itemView.findViewById(R.id.tvYear)
            cbFavorite = itemView.findViewById(R.id.cbFavorite)
            cbWillWatch = itemView.findViewById(R.id.cbWillWatch)
            cbWatch = itemView.findViewById(R.id.cbWatch)
            cbWatched = itemView.findViewById(R.id.cbWatched)
            cbDropped = itemView.findViewById(R.id.cbDropped)
            cbWillNotWatch = itemView.findViewById(R.id.cbWillNotWatch)
            // Listeners are set only once per holder. They read animeId and mAnime when the click
            // happens, so they follow whichever anime is bound later.
            setListeners()
        }

        fun bind(anime: Anime) {
            mAnime = anime
            animeId = anime.id
            tvJapanName.text = anime.nameJapan
            tvRusName.text = anime.name
            GlideApp.with(itemView.context)
                    .load(anime.image)
                    .placeholder(R.drawable.placeholder)
                    .into(ivImage)
            tvRaiting.text = itemView.context.getString(R.string.rait, anime.raiting)
            tvYear.text = itemView.context.getString(R.string.year, anime.year)
            // Must run after mAnime is assigned, because it reads the new anime's favorite and
            // status.
            checkChosed()
        }

        private fun setListeners() {
            clLayout.setOnClickListener { listener.onAnimeClick(animeId) }
            // If the bound anime or its image is null, no callback is made.
            ivImage.setOnClickListener { view -> mAnime?.image?.let { listener.onImageClick(it) } }
            ivPlay.setOnClickListener { view -> listener.onPlayClick(animeId) }
            cbFavorite.setOnCheckedChangeListener { compoundButton, isChecked ->
                checkFavorite(isChecked)
            }
            cbWillWatch.setOnCheckedChangeListener { compoundButton, isChecked ->
                checkStatus(isChecked, Constants.STATUS_WILL_WATCH)
            }
            cbWatch.setOnCheckedChangeListener { compoundButton, isChecked ->
                checkStatus(isChecked, Constants.STATUS_NOW_WATCH)
            }
            cbWatched.setOnCheckedChangeListener { compoundButton, isChecked ->
                checkStatus(isChecked, Constants.STATUS_WATCHED)
            }
            cbDropped.setOnCheckedChangeListener { compoundButton, isChecked ->
                checkStatus(isChecked, Constants.STATUS_DROPPED)
            }
            cbWillNotWatch.setOnCheckedChangeListener { compoundButton, isChecked ->
                checkStatus(isChecked, Constants.STATUS_WILL_NOT_WATCH)
            }
        }

        /**
         * The flag is set first because each isChecked assignment fires that box's listener. For
         * example, a status of 0 unchecks all five status boxes without sending anything to the
         * listener.
         */
        private fun checkChosed() {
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
         * A position below 0 means the holder is not tied to a list item, so nothing happens. The
         * favorite value is written into the list entry, while a status goes to mAnime.
         */
        internal fun checkFavorite(isChecked: Boolean) {
            if (!isChangeBegan) {
                isChangeBegan = true
                val pos = adapterPosition
                if (pos >= 0 && !mAnimeList.isEmpty()) {
                    mAnimeList[pos].favorite = isChecked
                    listener.onFavoriteClick(animeId, isChecked)
                }
                isChangeBegan = false
            }
        }

        /**
         * Checking a box first clears the others while the flag is set, so their uncheck events
         * send nothing. Then one status is reported. Unchecking a box reports status 0.
         */
        internal fun checkStatus(isChecked: Boolean, status: Int) {
            if (!isChangeBegan) {
                isChangeBegan = true
                val pos = adapterPosition
                if (pos >= 0 && !mAnimeList.isEmpty()) {
                    if (isChecked) {
                        changeStatusFalseCheck(status)
                        setAnimeStatus(pos, status)
                    } else {
                        setAnimeStatus(pos, 0)
                    }
                }
                isChangeBegan = false
            }
        }

        /**
         * position is the adapter position from checkStatus and is passed through to the listener
         * unchanged.
         */
        fun setAnimeStatus(position: Int, status: Int) {
            mAnime?.status = status
            listener.onStatusClick(animeId, status, position)
        }

        /**
         * Compares against the literals 1 to 5, which map in order to WillWatch, Watch, Watched,
         * Dropped and WillNotWatch. For example, mStatus 3 unchecks every box except cbWatched.
         */
        private fun changeStatusFalseCheck(mStatus: Int) {
            if (mStatus != 1) {
                cbWillWatch.isChecked = false
            }
            if (mStatus != 2) {
                cbWatch.isChecked = false
            }
            if (mStatus != 3) {
                cbWatched.isChecked = false
            }
            if (mStatus != 4) {
                cbDropped.isChecked = false
            }
            if (mStatus != 5) {
                cbWillNotWatch.isChecked = false
            }
        }
    }
}
