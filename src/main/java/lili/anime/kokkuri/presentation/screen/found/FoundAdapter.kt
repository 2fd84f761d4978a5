/*
 * Feeds a RecyclerView from two Anime lists, an all list and a part list, each shown under its own
 * count header. getItemViewType, onBindViewHolder and getItemCount map adapter positions to list
 * indexes with the same arithmetic, and so do the rows' write-back methods, so all of them must
 * change together. Anime rows pass clicks to OnFoundClickListener and also write favorite and
 * status changes straight into the Anime objects held in the lists. A per-row isChangeBegan flag
 * keeps checkbox states set by code from being treated as user edits, and changeList swaps in new
 * lists and redraws every row.
 */
package lili.anime.kokkuri.presentation.screen.found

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

/**
 * Both lists are held by reference, so the Anime objects a caller passes in are the ones whose
 * favorite and status fields get changed here. Both lists default to empty, which gives zero rows.
 */
class FoundAdapter(val listener: OnFoundClickListener, private var mAllTagsAnimeList: ArrayList<Anime> = ArrayList(), private var mPartTagsAnimeList: ArrayList<Anime> = ArrayList()) : RecyclerView.Adapter<FoundAdapter.MySearchViewHolder>() {

    /**
     * Callbacks for row interactions. The adapter only reports ids, image strings and states, and
     * leaves any handling to the implementer.
     */
    interface OnFoundClickListener {
        fun onImageClick(image : String)
        fun onAnimeClick(animeId: Int)
        fun onFavoriteClick(animeId : Int, isFavorite: Boolean)
        fun onStatusClick(animeId: Int, status: Int, item: Int)
        fun onPlayClick(animeId: Int)

    }

    /**
     * Common base so onCreateViewHolder and onBindViewHolder can take either row type.
     * onBindViewHolder tells the two apart with is-checks.
     */
    abstract inner class MySearchViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private inner class HeaderViewHolder(view: View) : MySearchViewHolder(view) {

        private val mText: TextView = itemView.findViewById(R.id.tvText)

        /**
         * isAll picks the all_found_count or the part_found_count string, with count formatted
         * into it. For example, bind(true, 3) labels an all list of three items.
         */
        fun bind(isAll: Boolean, count: Int) {
            mText.text =
                mText.context.getString(if (isAll) R.string.all_found_count else R.string.part_found_count, count)
        }
    }

    inner class AnimeViewHolder(view: View) : MySearchViewHolder(view) {

        /**
         * Id of the bound anime, read by the click and checkbox callbacks. It stays 0 until the
         * first bind.
         */
        var animeId: Int = 0

        /**
         * True while checkbox states are being set by code. While it is set, checkFavorite and
         * checkStatus skip their list writes, so toggles made by checkChosed or
         * changeStatusFalseCheck neither recurse nor overwrite data.
         */
        private var isChangeBegan = false

        /**
         * Anime shown in this row, or null until bind. The image click and checkChosed read it.
         */
        var mAnime: Anime? = null

        //layout
        private val tvJapanName: TextView = itemView.findViewById(R.id.tvJapanName)
        private val tvRusName: TextView = itemView.findViewById(R.id.tvRusName)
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
         * Listeners are attached once per holder and read animeId and mAnime only at click time,
         * so they follow whatever row the holder is rebound to.
         */
        init {
            setListeners()
        }

        /**
         * animeId and mAnime must be set before checkChosed runs, because setting the checkboxes
         * can fire listeners that use them.
         */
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
            tvYear.text = anime.year.toString()
            checkChosed()
        }

        fun setListeners() {
            clLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener.onAnimeClick(animeId)
                }
            })

            // Nothing is reported when the holder has no anime yet or the anime's image is null.
            ivImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val image = mAnime?.image
                    if (image != null){
                        listener.onImageClick(image)
                    }
                }
            })

            cbFavorite.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    checkFavorite(isChecked)
                }
            })

            cbWillWatch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    checkStatus(isChecked, Constants.STATUS_WILL_WATCH)
                }
            })

            cbWatch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    checkStatus(isChecked, Constants.STATUS_NOW_WATCH)
                }
            })

            cbWatched.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    checkStatus(isChecked, Constants.STATUS_WATCHED)
                }
            })

            cbDropped.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    checkStatus(isChecked, Constants.STATUS_DROPPED)
                }
            })

            cbWillNotWatch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    checkStatus(isChecked, Constants.STATUS_WILL_NOT_WATCH)
                }
            })

            ivPlay.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener.onPlayClick(animeId)
                }
            })
        }

        /**
         * Sets every checkbox from the bound anime with isChangeBegan raised, so the listener
         * calls these changes trigger don't write back to the lists. Exactly one status box ends
         * up checked when status equals one of the five constants; otherwise all five are clear.
         */
        private fun checkChosed() {
            if (mAnime != null) {
                isChangeBegan = true
                cbFavorite.isChecked = mAnime!!.favorite
                cbWillWatch.isChecked = mAnime!!.status == Constants.STATUS_WILL_WATCH
                cbWatch.isChecked = mAnime!!.status == Constants.STATUS_NOW_WATCH
                cbWatched.isChecked = mAnime!!.status == Constants.STATUS_WATCHED
                cbDropped.isChecked = mAnime!!.status == Constants.STATUS_DROPPED
                cbWillNotWatch.isChecked = mAnime!!.status == Constants.STATUS_WILL_NOT_WATCH
                isChangeBegan = false
            }
        }

        /**
         * The listener is called before the guard, so favorite changes made by checkChosed also
         * reach onFavoriteClick; only the list write is skipped then. With 3 all items and 2 part
         * items, position 2 maps to all index 1, and position 5 maps to part index 5 - 3 - 2 = 0.
         */
        fun checkFavorite(isChecked: Boolean) {
            listener.onFavoriteClick(animeId, isChecked)
            if (!isChangeBegan) {
                isChangeBegan = true
                val pos = adapterPosition
                // As in checkStatus, a holder with no current row (-1) writes nothing.
                if (pos >= 0) {
                    if (mAllTagsAnimeList.size > 0) {
                        if (pos < mAllTagsAnimeList.size + 1) {
                            mAllTagsAnimeList[pos-1].favorite = isChecked
                        } else {
                            mPartTagsAnimeList[pos - mAllTagsAnimeList.size - 2].favorite = isChecked
                        }
                    } else {
                        // With no all items, the part header sits at position 0, so position p is
                        // part index p - 1; position 1 is index 0.
                        if (pos < mPartTagsAnimeList.size + 1) {
                            mPartTagsAnimeList[pos - 1].favorite = isChecked
                        }
                    }
                }
                isChangeBegan = false
            }
        }

        /**
         * Checking a box makes it the only checked status box and stores its status, while
         * unchecking it stores STATUS_NOT_SELECTED. The guard is raised before
         * changeStatusFalseCheck, so the uncheck callbacks of the other boxes do nothing instead
         * of resetting the stored status to STATUS_NOT_SELECTED.
         */
        fun checkStatus(isChecked: Boolean, status: Int) {
            if (!isChangeBegan) {
                isChangeBegan = true
                val pos = adapterPosition
                if (pos >= 0) {
                    // When both lists are empty there is no item to update.
                    if (mAllTagsAnimeList.size + mPartTagsAnimeList.size > 0) {
                        if (isChecked) {
                            changeStatusFalseCheck(status)
                            setAnimeStatus(status, pos)
                        } else {
                            setAnimeStatus(Constants.STATUS_NOT_SELECTED, pos)
                        }
                    }
                }
                isChangeBegan = false
            }
        }

        /**
         * Unchecks every status box except the one for status. Setting a box that is already
         * unchecked fires no listener.
         */
        private fun changeStatusFalseCheck(status: Int) {
            if (status != Constants.STATUS_WILL_WATCH) {
                cbWillWatch.isChecked = false
            }
            if (status != Constants.STATUS_NOW_WATCH) {
                cbWatch.isChecked = false
            }
            if (status != Constants.STATUS_WATCHED) {
                cbWatched.isChecked = false
            }
            if (status != Constants.STATUS_DROPPED) {
                cbDropped.isChecked = false
            }
            if (status != Constants.STATUS_WILL_NOT_WATCH) {
                cbWillNotWatch.isChecked = false
            }
        }

        /**
         * position follows the same layout as onBindViewHolder. If the all list is empty and
         * position lies past the part list, nothing is stored, but onStatusClick is still sent
         * with the adapter position as item.
         */
        fun setAnimeStatus(status: Int, position: Int) {
            if (mAllTagsAnimeList.size > 0) {
                if (position < mAllTagsAnimeList.size + 1) {
                    mAllTagsAnimeList[position-1].status = status
                } else {
                    mPartTagsAnimeList[position - mAllTagsAnimeList.size - 2].status = status
                }
            } else {
                if (position < mPartTagsAnimeList.size + 1) {
                    mPartTagsAnimeList[position - 1].status = status
                }
            }
            listener.onStatusClick(animeId, status, position)
        }
    }

    /**
     * The given lists are stored, not copied, and every row is rebound afterwards.
     */
    fun changeList(allTagsAnimeList: ArrayList<Anime>, partTagsAnimeList: ArrayList<Anime>) {
        mAllTagsAnimeList = allTagsAnimeList
        mPartTagsAnimeList = partTagsAnimeList
        notifyDataSetChanged()
    }

    /**
     * When both lists have items (A in the all list, P in the part list), position 0 is the all
     * header, 1..A are all items, A+1 is the part header and A+2..A+P+1 are part items. With only
     * one non-empty list, position 0 is its header and the remaining positions are its items.
     * VIEW_TYPE_EMPTY is returned for positions past the all items when the part list is empty,
     * and whenever both lists are empty.
     */
    override fun getItemViewType(position: Int): Int {
        if (mAllTagsAnimeList.size > 0) {
            if (position == 0) {
                return VIEW_TYPE_TEXT
            } else if (position < mAllTagsAnimeList.size + 1) {
                return VIEW_TYPE_ANIME
            } else if (mPartTagsAnimeList.size > 0) {
                return if (position == mAllTagsAnimeList.size + 1) {
                    VIEW_TYPE_TEXT
                } else {
                    VIEW_TYPE_ANIME
                }
            } else return VIEW_TYPE_EMPTY
        } else {
            return if (mPartTagsAnimeList.size > 0) {
                if (position == 0) {
                    VIEW_TYPE_TEXT
                } else {
                    VIEW_TYPE_ANIME
                }
            } else {
                VIEW_TYPE_EMPTY
            }
        }
    }

    /**
     * VIEW_TYPE_EMPTY and any other unknown type fall through to the anime row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MySearchViewHolder {
        return when (viewType) {
            VIEW_TYPE_ANIME -> AnimeViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_item, parent, false)
            )
            VIEW_TYPE_TEXT -> HeaderViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.header_item, parent, false)
            )
            else -> AnimeViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_item, parent, false)
            )
        }
    }

    /**
     * Positions that match no list index, such as an anime row made for VIEW_TYPE_EMPTY, leave the
     * holder with its previous content.
     */
    override fun onBindViewHolder(holder: MySearchViewHolder, position: Int) {

        when (holder) {
            is AnimeViewHolder -> {
                if (mAllTagsAnimeList.isNotEmpty()) {
                    if (position > 0 && position < mAllTagsAnimeList.size + 1) {
                        holder.bind(mAllTagsAnimeList[position - 1])
                    } else if (position > mAllTagsAnimeList.size + 1 && mPartTagsAnimeList.isNotEmpty()) {
                        holder.bind(mPartTagsAnimeList[position - mAllTagsAnimeList.size - 2])
                    }
                } else {
                    if (position > 0 && mPartTagsAnimeList.isNotEmpty()) holder.bind(mPartTagsAnimeList[position - 1])
                }
            }

            is HeaderViewHolder -> {
                if (mAllTagsAnimeList.isNotEmpty()) {
                    if (position == 0) {
                        holder.bind(true, mAllTagsAnimeList.size)
                    } else if (mPartTagsAnimeList.isNotEmpty() && position == mAllTagsAnimeList.size + 1) {
                        holder.bind(false, mPartTagsAnimeList.size)
                    }
                } else {
                    if (mPartTagsAnimeList.isNotEmpty() && position == 0) {
                        holder.bind(false, mPartTagsAnimeList.size)
                    }
                }
            }
        }
    }

    /**
     * The item count plus one header per non-empty list. For example, 3 all and 2 part items give
     * 7 rows, and two empty lists give 0.
     */
    override fun getItemCount(): Int {
        var res = mAllTagsAnimeList.size + mPartTagsAnimeList.size
        if (!mAllTagsAnimeList.isEmpty()) {
            res += 1
        }
        if (!mPartTagsAnimeList.isEmpty()) {
            res += 1
        }

        return res
    }

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_ANIME = 1
        private const val VIEW_TYPE_TEXT = 2
        private const val VIEW_TYPE_EMPTY = 3
    }
}
