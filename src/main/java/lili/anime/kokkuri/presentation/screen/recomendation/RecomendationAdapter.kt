/*
 * A RecyclerView adapter that shows anime rows with names, a poster, a rating, a year, a favorite
 * checkbox and five status checkboxes. Each view holder binds one Anime, sets the checkboxes from
 * its saved favorite and status, and passes clicks and checkbox changes to the
 * OnRecomendationClickListener given to the constructor. Checkbox handlers write the new value
 * into the bound Anime before calling the listener, so a recycled row shows current state when it
 * is bound again. A per-holder isChangeBegan flag stops handlers from reacting to checkbox changes
 * that the code makes itself.
 */
package lili.anime.kokkuri.presentation.screen.recomendation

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
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.application.GlideApp
import lili.anime.kokkuri.presentation.utils.Constants

class RecomendationAdapter internal constructor(private val listener: OnRecomendationClickListener,
                                                private var mAnimeList: ArrayList<Anime> = ArrayList())
    : RecyclerView.Adapter<RecomendationAdapter.MyViewHolder>() {
    override fun getItemCount(): Int {
        return mAnimeList.size
    }

    /**
     * Replaces the list reference and rebinds every visible row; later changes the caller makes to
     * the same list object are seen by the adapter.
     */
    fun changeList(list: ArrayList<Anime>) {
        this.mAnimeList = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.recycler_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(mAnimeList[holder.adapterPosition])
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvJapanName: TextView
        private val tvRusName: TextView
        private val ivImage: ImageView
        private val ivPlay: ImageView
        private val clLayout: ConstraintLayout
        /**
         * Cached at bind time so the click listeners, attached once in init, report the anime
         * currently shown in this recycled holder.
         */
        var animeId = 0
        private val tvRaiting: TextView
        private val tvYear: TextView
        var mAnime: Anime? = null
        private val cbFavorite: CheckBox
        private val cbWillWatch: CheckBox
        private val cbWatch: CheckBox
        private val cbWatched: CheckBox
        private val cbDropped: CheckBox
        private val cbWillNotWatch: CheckBox
        /**
         * True while code is changing checkboxes; every change handler does nothing while it is
         * set, which prevents nested listener calls.
         */
        private var isChangeBegan: Boolean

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
            isChangeBegan = false
            // Listeners are attached once per holder and read mAnime and animeId when clicked, so
            // they follow whatever item was bound last.
            setListeners()
        }

        fun bind(anime: Anime) {
            mAnime = anime
            tvJapanName.setText(anime.nameJapan)
            tvRusName.setText(anime.name)
            GlideApp.with(itemView.context).load(anime.image).placeholder(R.drawable.placeholder).into(ivImage)
            animeId = anime.id
            tvRaiting.text = itemView.resources.getString(R.string.rait, anime.raiting)
            tvYear.text = anime.year.toString()
            checkChosen()
        }

        private fun checkChosen() {
            // Setting isChecked fires the change listeners, so the flag is raised first to keep
            // rebinding from sending status or favorite events back to the listener.
            if (mAnime != null) {
                // Suppress listener callbacks while restoring the saved state
                isChangeBegan = true
                //favorites
                cbFavorite.isChecked = mAnime!!.favorite
                //status
                cbWillWatch.isChecked = mAnime!!.status == Constants.STATUS_WILL_WATCH
                cbWatch.isChecked = mAnime!!.status == Constants.STATUS_NOW_WATCH
                cbWatched.isChecked = mAnime!!.status == Constants.STATUS_WATCHED
                cbDropped.isChecked = mAnime!!.status == Constants.STATUS_DROPPED
                cbWillNotWatch.isChecked = mAnime!!.status == Constants.STATUS_WILL_NOT_WATCH
                isChangeBegan = false
            }
        }

        private fun setListeners() {
            clLayout.setOnClickListener { view: View? -> listener.onAnimeClick(animeId) }
            // The image click is reported only when the bound anime has a non-null image.
            ivImage.setOnClickListener { view: View? -> mAnime?.image?.let { listener.onImageClick(it) } }
            ivPlay.setOnClickListener { view: View? -> listener.onPlayClick(animeId) }
            cbFavorite.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                checkFavorite(
                    isChecked)
            }
            // The literals 1 to 5 passed here are the same numbers changeStatusFalseCheck compares
            // against to pick which box stays checked.
            cbWillWatch.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                checkStatus(
                    isChecked, 1)
            }
            cbWatch.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                checkStatus(
                    isChecked, 2)
            }
            cbWatched.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                checkStatus(
                    isChecked, 3)
            }
            cbDropped.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                checkStatus(
                    isChecked, 4)
            }
            cbWillNotWatch.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                checkStatus(
                    isChecked, 5)
            }
        }

        /**
         * Example: checking cbWatched while cbWillWatch is checked calls this with true and 3. The
         * flag is raised, cbWillWatch is unchecked and its handler returns at once, then status 3
         * is stored and reported. Unchecking cbWatched reports STATUS_NOT_SELECTED instead. A
         * negative adapterPosition (holder not attached to a position) or an empty list skips the
         * update.
         */
        fun checkStatus(isChecked: Boolean, status: Int) {
            if (!isChangeBegan) {
                isChangeBegan = true
                val adapterPosition = adapterPosition
                if (adapterPosition >= 0 && !mAnimeList.isEmpty()) {
                    if (isChecked) {
                        changeStatusFalseCheck(status)
                        setAnimeStatus(status, adapterPosition)
                    } else {
                        setAnimeStatus(Constants.STATUS_NOT_SELECTED, adapterPosition)
                    }
                }
                isChangeBegan = false
            }
        }

        /**
         * Writing the status into the model first means a later bind restores the same checkbox;
         * the position lets the listener identify the changed row.
         */
        fun setAnimeStatus(status: Int, position: Int) {
            mAnime?.status = status
            listener.onStatusClick(animeId, status, position)
        }

        /**
         * Keeps at most one status box checked by clearing all boxes except the one that matches
         * status.
         */
        private fun changeStatusFalseCheck(status: Int) {
            if (status != 1) cbWillWatch.isChecked = false
            if (status != 2) cbWatch.isChecked = false
            if (status != 3) cbWatched.isChecked = false
            if (status != 4) cbDropped.isChecked = false
            if (status != 5) cbWillNotWatch.isChecked = false
        }

        /**
         * Follows the same guard pattern as checkStatus; the favorite value is saved on the bound
         * Anime before the listener is told.
         */
        fun checkFavorite(isChecked: Boolean) {
            if (!isChangeBegan) {
                isChangeBegan = true
                if (adapterPosition >= 0 && !mAnimeList.isEmpty()) {
                    mAnime?.favorite = isChecked
                    listener.onFavoriteClick(animeId, isChecked)
                }
                isChangeBegan = false
            }
        }

    }

    interface OnRecomendationClickListener {
        fun onAnimeClick(animeId: Int)
        fun onImageClick(image: String)
        fun onPlayClick(animeId: Int)
        fun onFavoriteClick(animeId: Int, isFavorite: Boolean)
        /**
         * The item argument is the holder's adapter position when the status changed.
         */
        fun onStatusClick(animeId: Int, status: Int, item: Int)
    }

}
