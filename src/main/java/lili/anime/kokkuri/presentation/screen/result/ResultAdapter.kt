/*
 * Turns a list of Anime into cards, each as wide as the display less a fixed inset, showing text,
 * a cover image, a screenshot grid, a status and a score. onCreateViewHolder inflates a card, and
 * MyViewHolder wires its listeners once; onBindViewHolder picks edge margins and hands the Anime
 * to bind, which fills every view and resets the scroll. Every user action leaves through
 * OnResultAdapterClickListener. Favorite, status and score changes are first written into the
 * Anime objects themselves, so the card shows them without a rebind. The list is shared state:
 * changeList swaps it, and the favorite listener writes into it by position.
 */
package lili.anime.kokkuri.presentation.screen.result

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.application.GlideApp
import lili.anime.kokkuri.presentation.dialog.AnimeScoreDialog
import lili.anime.kokkuri.presentation.dialog.StatusDialog
import lili.anime.kokkuri.presentation.screen.about.ScreenshotsAdapter
import lili.anime.kokkuri.presentation.screen.clicklisteners.WordClickListener
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.getDisplayMetrics
import lili.anime.kokkuri.presentation.utils.getDp
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

/**
 * The context passed here, not the item view's own context, is the one given to the status and
 * score dialogs. mAnimeList starts empty, so nothing shows until changeList supplies a list.
 */
class ResultAdapter(
    private val context: Context,
    private val clickListener: OnResultAdapterClickListener,
    private val wordClickListener: WordClickListener,
    private var mAnimeList: ArrayList<Anime> = arrayListOf()
) : RecyclerView.Adapter<ResultAdapter.MyViewHolder>() {

    /**
     * Inner, so it can read the adapter's mAnimeList, context and both listeners. Views are looked
     * up once per holder, and every bind overwrites each shown value so a recycled card carries
     * nothing over from its previous item.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvJapanName: TextView = itemView.findViewById(R.id.tvJapanName)
        private val tvRusName: TextView = itemView.findViewById(R.id.tvRusName)
        private val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)

        private val tvYear: TextView = itemView.findViewById(R.id.tvYear)
        private val tvRait: TextView = itemView.findViewById(R.id.tvRait)
        private val tvAge: TextView = itemView.findViewById(R.id.tvAge)

        private val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
        private val cbFavorite: CheckBox = itemView.findViewById(R.id.cbFavorite)
        private val tvTags: TextView = itemView.findViewById(R.id.tvTags)

        private val svScroll: ScrollView = itemView.findViewById(R.id.svScroll)

        private val llSeasons: LinearLayout = itemView.findViewById(R.id.llSeasons)

        private val rvScrenshots: RecyclerView = itemView.findViewById(R.id.rvScrenshots)
        private val tvBase: TextView = itemView.findViewById(R.id.tvBase)
        private val tvAuthors: TextView = itemView.findViewById(R.id.tvAuthors)
        private val tvProducers: TextView = itemView.findViewById(R.id.tvProducers)

        private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        private val ivStatus: ImageView = itemView.findViewById(R.id.ivStatus)
        private val llStatus: LinearLayout = itemView.findViewById(R.id.llStatus)

        private val rbScoreBar: RatingBar = itemView.findViewById(R.id.rbScoreBar)
        private val llScore: LinearLayout = itemView.findViewById(R.id.llScore)

        private val ibSendReply: ImageButton = itemView.findViewById(R.id.ibSendReply)
        private val tvSendReply: TextView = itemView.findViewById(R.id.tvSendReply)

        private val animeItem: RelativeLayout = itemView.findViewById(R.id.animeItem)

        private val tvAnimeSeasons: TextView = itemView.findViewById(R.id.tvAnimeSeasons)

        private val ibShare: ImageButton = itemView.findViewById(R.id.ibShare)

        private val tvFindLike: TextView = itemView.findViewById(R.id.tvFindLike)

        /**
         * Anime from the last bind; it is null only before the first bind, which is why the
         * handlers go through mAnime?.let.
         */
        private var mAnime: Anime? = null

        private var mAdapter: ScreenshotsAdapter? = null

        private var screens: ArrayList<String>? = null

        /**
         * Copy of the bound anime's id that the click handlers read; it stays 0 until the first
         * bind.
         */
        private var animeId: Int = 0

        /**
         * Setup that must happen once per holder rather than on every bind.
         */
        init {
            // Without LinkMovementMethod, clickable spans in these TextViews would not react to
            // taps; the authors and producers text is built with wordClickListener.
            tvTags.isClickable = true
            tvTags.movementMethod = LinkMovementMethod.getInstance()

            tvAuthors.isClickable = true
            tvAuthors.movementMethod = LinkMovementMethod.getInstance()

            tvProducers.isClickable = true
            tvProducers.movementMethod = LinkMovementMethod.getInstance()

            // The card width is the display width minus getDp(7) on each side; if layoutParams is
            // null, the inflated width stays.
            animeItem.layoutParams?.width = getDisplayMetrics().widthPixels - (getDp(7) * 2)

            setListeners()
        }

        /**
         * The margins come from onBindViewHolder: only the first card gets a left one and only the
         * last card gets a right one.
         */
        fun bind(anime: Anime, leftMargin: Int, rightMargin: Int) {
            (animeItem.layoutParams as ViewGroup.MarginLayoutParams)
                .setMargins(leftMargin, 0, rightMargin, 0)

            // mAnime is set before cbFavorite.isChecked below, so the change event that assignment
            // fires meets the guard in the favorite listener and is not reported as a user action.
            mAnime = anime

            animeId = anime.id

            tvJapanName.text = anime.nameJapan
            tvRusName.text = anime.name
            tvDescription.text = anime.description

            GlideApp.with(itemView.context)
                .load(anime.image)
                .placeholder(R.drawable.placeholder)
                .into(ivImage)

            tvTags.text = anime.tags

            // The find-like link is shown again on every bind, whatever state the previous item
            // left it in.
            show(tvFindLike)

            tvYear.text = anime.getYearText(itemView.context)

            tvRait.text = anime.raiting.toString()

            tvAge.text = anime.getAgeText(itemView.context)

            cbFavorite.isChecked = anime.favorite

            // The bar shows half the stored score, so a score of 7 gives 3.5 stars.
            rbScoreBar.rating = anime.score.toFloat() / 2

            // Any status outside the five constants, an unset one included, falls through to the
            // no-status text and icon.
            tvStatus.setText(
                when (mAnime?.status) {
                    Constants.STATUS_WILL_WATCH -> R.string.status_will_watch
                    Constants.STATUS_NOW_WATCH -> R.string.status_watch
                    Constants.STATUS_WATCHED -> R.string.status_watched
                    Constants.STATUS_DROPPED -> R.string.status_dropped
                    Constants.STATUS_WILL_NOT_WATCH -> R.string.status_will_not_watch
                    else -> R.string.no_status
                }
            )

            ivStatus.setImageResource(
                when (mAnime?.status) {
                    Constants.STATUS_WILL_WATCH -> R.drawable.icon_will_watch_active
                    Constants.STATUS_NOW_WATCH -> R.drawable.icon_watch_active
                    Constants.STATUS_WATCHED -> R.drawable.icon_watched_active
                    Constants.STATUS_DROPPED -> R.drawable.icon_dropped_active
                    Constants.STATUS_WILL_NOT_WATCH -> R.drawable.icon_will_not_watch_active
                    else -> R.drawable.icon_not_selected_active
                }
            )

            tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.favorite))

            // The base line is hidden only when baseId is exactly 6 and shown for every other
            // value.
            if (anime.baseId != 6) {
                tvBase.text = anime.getBaseText(itemView.context.getString(R.string.base))
                show(tvBase)
            } else {
                hide(tvBase)
            }

            // An empty authors list hides the line; otherwise getAuthorsText receives both the
            // author and the authors strings along with the word listener.
            if (anime.authors.isNotEmpty()) {
                tvAuthors.text = anime.getAuthorsText(
                    itemView.context.getString(R.string.author),
                    itemView.context.getString(R.string.authors),
                    wordClickListener
                )
                show(tvAuthors)
            } else {
                hide(tvAuthors)
            }

            if (anime.producers.isNotEmpty()) {
                tvProducers.text = anime.getProducersText(
                    itemView.context.getString(R.string.producer),
                    tvProducers.context.getString(R.string.producers),
                    wordClickListener
                )
                show(tvProducers)
            } else {
                hide(tvProducers)
            }

            tvAnimeSeasons.text = anime.seasons

            // A recycled holder keeps its previous item's scroll offset, so this puts the new item
            // back at the top.
            svScroll.scrollTo(0, 0)

            // The listener captures this bind's anime, so a tap reports the tapped index together
            // with that item's screenshot list.
            val listener = object : ScreenshotsAdapter.OnScreenshotsAdapterClickListener {
                override fun onImageClick(index: Int) {
                    clickListener.onImageIndexClick(index, anime.screenshots)
                }
            }

            // A fresh ScreenshotsAdapter and a two-column GridLayoutManager are attached on every
            // bind, replacing those of the previous item.
            mAdapter = ScreenshotsAdapter(listener, anime.screenshots)

            rvScrenshots.adapter = mAdapter
            rvScrenshots.layoutManager = GridLayoutManager(itemView.context, 2)
            rvScrenshots.itemAnimator = DefaultItemAnimator()
        }

        /**
         * Called once from init. The handlers read mAnime and animeId at click time, so they act
         * on whichever item is currently bound.
         */
        private fun setListeners() {

            cbFavorite.setOnCheckedChangeListener { _, checked ->
                // bind sets the box to the item's own flag; only a change is written and reported.
                if (mAnime?.favorite == checked) return@setOnCheckedChangeListener
                // Writes the new flag into the adapter's list entry at this holder's position,
                // then reports the id and the value.
                mAnimeList[adapterPosition].favorite = checked
                clickListener.onFavoriteClick(animeId, checked)
            }

            llSeasons.setOnClickListener {
                clickListener.onSeasonsClick(animeId)
            }

            tvFindLike.setOnClickListener {
                clickListener.findLike(animeId)
            }

            ivImage.setOnClickListener {
                // A cover tap sends the image string itself, while screenshot taps go through
                // onImageIndexClick with an index.
                mAnime?.image?.let { image ->
                    clickListener.onImageClick(image)
                }
            }

            // The icon and the text next to it both report an error with the id and the Japanese
            // name.
            ibSendReply.setOnClickListener {
                mAnime?.nameJapan?.let { name ->
                    clickListener.sendErrorMessage(animeId, name)
                }
            }

            tvSendReply.setOnClickListener {
                mAnime?.nameJapan?.let { name ->
                    clickListener.sendErrorMessage(animeId, name)
                }
            }

            llStatus.setOnClickListener {
                showStatusDialog()
            }

            llScore.setOnClickListener {
                showScoreDialog()
            }

            // Shares the whole Anime object rather than only its id.
            ibShare.setOnClickListener {
                mAnime?.let { anime ->
                    clickListener.shareAnime(anime)
                }
            }

        }

        /**
         * Repaints only the status text, icon and color from mAnime. It runs after the dialog
         * changes the status, without a full rebind.
         */
        private fun setStatusIcon() {
            tvStatus.setText(
                when (mAnime?.status) {
                    Constants.STATUS_WILL_WATCH -> R.string.status_will_watch
                    Constants.STATUS_NOW_WATCH -> R.string.status_watch
                    Constants.STATUS_WATCHED -> R.string.status_watched
                    Constants.STATUS_DROPPED -> R.string.status_dropped
                    Constants.STATUS_WILL_NOT_WATCH -> R.string.status_will_not_watch
                    else -> R.string.no_status
                }
            )

            ivStatus.setImageResource(
                when (mAnime?.status) {
                    Constants.STATUS_WILL_WATCH -> R.drawable.icon_will_watch_active
                    Constants.STATUS_NOW_WATCH -> R.drawable.icon_watch_active
                    Constants.STATUS_WATCHED -> R.drawable.icon_watched_active
                    Constants.STATUS_DROPPED -> R.drawable.icon_dropped_active
                    Constants.STATUS_WILL_NOT_WATCH -> R.drawable.icon_will_not_watch_active
                    else -> R.drawable.icon_not_selected_active
                }
            )

            tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.favorite))
        }

        /**
         * The dialog opens on the current status. A pick writes the new status into the Anime,
         * repaints the status views, then reports the id, the new status and the holder's position
         * at that moment.
         */
        private fun showStatusDialog() {
            mAnime?.let { anime ->
                val dialog = StatusDialog(context, anime.status)
                dialog.setOnStatusCheckedListener(object : StatusDialog.OnStatusCheckedListener {
                    override fun onCheck(statusId: Int) {
                        anime.status = statusId
                        setStatusIcon()
                        clickListener.updateStatus(
                            anime.id,
                            anime.status,
                            adapterPosition
                        )
                    }
                })
                dialog.show()
            }
        }

        /**
         * Works like the status dialog for the score: the pick is stored on the Anime and the bar
         * is redrawn at half the value (a score of 8 gives 4 stars). The change is then reported
         * with the position.
         */
        private fun showScoreDialog() {
            mAnime?.let { anime ->
                val dialog = AnimeScoreDialog(context, anime.score)
                dialog.setOnBtnClickListener(object : AnimeScoreDialog.OnBtnClickListener {
                    override fun onClick(score: Int) {
                        anime.score = score
                        rbScoreBar.rating = score.toFloat() / 2
                        clickListener.changeAnimeScore(anime.id, score, adapterPosition)
                    }
                })
                dialog.show()
            }
        }

    }

    /**
     * Receives every user action on a card, because the adapter makes no data changes beyond the
     * in-memory Anime objects.
     */
    interface OnResultAdapterClickListener {
        fun findLike(animeId: Int)
        fun shareAnime(anime: Anime)
        fun sendErrorMessage(animeId: Int, name: String)
        fun changeAnimeScore(animeId: Int, score: Int, position: Int)
        fun updateStatus(animeId: Int, statusId: Int, position: Int)
        fun onSeasonsClick(animeId: Int)
        fun onFavoriteClick(animeId: Int, favorite: Boolean)
        fun onImageClick(image: String)
        fun onImageIndexClick(index: Int, screens: ArrayList<String>)
    }

    override fun getItemCount(): Int {
        return mAnimeList.size
    }

    /**
     * Replaces the reference instead of copying the list, so edits made later by the favorite
     * listener land in the caller's list. notifyDataSetChanged then rebinds every visible card.
     */
    fun changeList(list: ArrayList<Anime>){
        mAnimeList = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.anime_item, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * Only the outer edges get getDp(6). With three items the left and right margins are (6,0),
     * (0,0) and (0,6) in getDp units, and a single item gets both.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val left = if (position == 0) getDp(6) else 0
        val right = if (position == itemCount - 1) getDp(6) else 0
        holder.bind(mAnimeList[position], left, right)
    }
}
