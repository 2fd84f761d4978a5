/*
 * Shows a list of anime in a RecyclerView, each row with two names, an image, a rating, a year, a
 * favorite checkbox and five status checkboxes. The adapter keeps one list and replaces it whole
 * through changeList. Each view holder sets its listeners once when created and refills its views
 * on every bind. User toggles change the bound Anime in place and are passed to an
 * OnLikeClickListener, while a flag on the holder keeps checkbox changes made by code from being
 * reported as clicks.
 */
package lili.anime.kokkuri.presentation.screen.like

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

class LikeAdapter(
    private val listener: OnLikeClickListener,
    private var mAnimeList: ArrayList<Anime> = ArrayList())
    : RecyclerView.Adapter<LikeAdapter.MyViewHolder>(){

    override fun getItemCount(): Int = mAnimeList.size

    /**
     * Keeps the given list itself, so later changes made by the caller show up here, and redraws
     * every row.
     */
    fun changeList(list: ArrayList<Anime>) {
        mAnimeList = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.recycler_item, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val anime = mAnimeList[holder.adapterPosition]
        holder.bind(anime)
    }

    /**
     * Declared inner so the click handlers can read the adapter's mAnimeList for their empty-list
     * check.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvJapanName: TextView = itemView.findViewById(R.id.tvNameJapan)
        private val tvRusName: TextView = itemView.findViewById(R.id.tvNameRus)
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
         * Holds the same object as the list element, so setting favorite or status here also
         * changes the adapter's list.
         */
        var mAnime: Anime? = null
        var animeId = 0
        // Set while checkboxes are updated from code so their listeners ignore the change
        private var isChangeBegan = false

        /**
         * Listeners are set only once per holder and read mAnime and animeId when clicked, so they
         * act on whichever item was bound last.
         */
        init {
            setListeners()
        }

        fun bind(anime: Anime) {
            mAnime = anime
            tvJapanName.text = anime.nameJapan
            tvRusName.text = anime.name
            GlideApp.with(itemView.context).load(anime.image)
                .placeholder(R.drawable.placeholder)
                .into(ivImage)
            animeId = anime.id
            tvRaiting.text = itemView.context.getString(R.string.rait, anime.raiting)
            tvYear.text = "${anime.year}"
            // Must run after mAnime is set, because it reads the new item's favorite and status.
            checkChosed()
        }


        private fun setListeners() {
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

            // Does nothing when no item is bound or the item has no image.
            ivImage.setOnClickListener {
                mAnime?.image?.let { image -> listener.onImageClick(image) }
            }
            ivPlay.setOnClickListener {
                listener.onPlayClick(animeId)
            }
            clLayout.setOnClickListener {
                listener.onAnimeClick(animeId)
            }
        }

        /**
         * Raises the flag so the listeners fired by these isChecked changes return without
         * reporting. For example, a status equal to STATUS_WATCHED leaves only cbWatched checked.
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

        fun checkFavorite(isChecked: Boolean) {
            if (!isChangeBegan) {
                isChangeBegan = true
                // adapterPosition is negative while the holder has no position in the list, so
                // nothing is changed or reported then.
                if (adapterPosition >= 0 && mAnimeList.size > 0) {
                    mAnime?.favorite = isChecked
                    listener.onFavoriteClick(animeId, isChecked)
                }
                isChangeBegan = false
            }
        }

        fun checkStatus(isChecked: Boolean, status: Int) {
            if (!isChangeBegan) {
                isChangeBegan = true
                if (adapterPosition >= 0 && mAnimeList.isNotEmpty()) {
                    // The other boxes are cleared while the flag is still set, so their uncheck
                    // events are not reported as status 0. Only the new status is reported.
                    // Unchecking the selected box reports status 0.
                    if (isChecked) {
                        changeStatusFalseCheck(status)
                        setAnimeStatus(adapterPosition, status)
                    }
                    else setAnimeStatus(adapterPosition, 0)
                }
                isChangeBegan = false
            }
        }

        /**
         * position is passed on to onStatusClick as its item argument.
         */
        fun setAnimeStatus(position: Int, status: Int) {
            mAnime?.status = status
            listener.onStatusClick(animeId, status, position)
        }

        /**
         * A box stays as it is only when status equals the number it is compared with here. For
         * example, status 2 leaves cbWatch alone and unchecks the other four.
         */
        private fun changeStatusFalseCheck(status: Int) {
            if (status != 1) cbWillWatch.isChecked = false
            if (status != 2) cbWatch.isChecked = false
            if (status != 3) cbWatched.isChecked = false
            if (status != 4) cbDropped.isChecked = false
            if (status != 5) cbWillNotWatch.isChecked = false
        }
    }

    /**
     * Receives the row's clicks: the image string, the anime id, the new favorite value, and the
     * status together with the row position.
     */
    interface OnLikeClickListener{
        fun onImageClick(image: String)
        fun onAnimeClick(animeId: Int)
        fun onPlayClick(animeId: Int)
        fun onFavoriteClick(animeId: Int, isFavorite: Boolean)
        fun onStatusClick(animeId: Int, status: Int, item: Int)
    }
}
