/*
 * Shows tag statistics as a list, with one row per Tag giving its name, anime count and
 * percentage. The owner passes in a click listener and supplies data through changeList. Taps on a
 * row go back through onTagClick, and taps on a header title go back through sortTags with a
 * TagsSortType. The adapter keeps the caller's list itself, so later changes to that list appear
 * only after changeList is called again.
 */
package lili.anime.kokkuri.presentation.screen.statistic.tagstatistic

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Tag
import lili.anime.kokkuri.data.TagsSortType

/**
 * The list starts empty, so no rows render until changeList supplies data.
 */
class StatisticAdapter(private val listener: OnStatisticTagClickListener, private var mTagsList: ArrayList<Tag> = arrayListOf()) : RecyclerView.Adapter<StatisticAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return mTagsList.size
    }

    /**
     * Any view type other than TYPE_TAG_TITLE inflates a tag row.
     */
    companion object {
        private const val TYPE_TAG_TITLE = 1
        private const val TYPE_TAG = 2
    }

    /**
     * Stores the given list without copying it and redraws every row.
     */
    fun changeList(list: ArrayList<Tag>) {
        mTagsList = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            TYPE_TAG_TITLE -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_tag_statistic_title, parent, false)
                TagTitleViewHolder(itemView)
            }
            else -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_tag_statistic, parent, false)
                TagViewHolder(itemView)
            }
        }
    }

    /**
     * Only tag rows are bound to data; title holders keep the header text from their layout.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder) {
            is TagViewHolder -> holder.bind(mTagsList[position])
        }
    }

    /**
     * Every position reports TYPE_TAG, so each one becomes a tag row bound from mTagsList.
     */
    override fun getItemViewType(position: Int): Int {
        return TYPE_TAG
    }

    interface OnStatisticTagClickListener {
        fun sortTags(sortType: TagsSortType)
        fun onTagClick(tag: Tag)
    }

    abstract inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private inner class TagViewHolder(view: View) : ViewHolder(view) {
        var mTag: Tag? = null

        private val tvTag: TextView = view.findViewById(R.id.tvTag)
        private val tvCount: TextView = view.findViewById(R.id.tvCount)
        private val tvPercent: TextView = view.findViewById(R.id.tvPercent)

        /**
         * The listeners are set once per holder and read mTag when tapped, so a recycled holder
         * reports the tag it was last bound to. Before the first bind, taps do nothing.
         */
        init {
            tvTag.setOnClickListener {
                mTag?.let { listener.onTagClick(it) }
            }
            tvCount.setOnClickListener {
                mTag?.let { listener.onTagClick(it) }
            }
            tvPercent.setOnClickListener {
                mTag?.let { listener.onTagClick(it) }
            }
        }

        /**
         * For example, a tag with userCount 12 shows "12 аниме", and a percentFromAll that prints
         * as 3.5 shows "3.5%".
         */
        internal fun bind(tag: Tag) {
            mTag = tag

            tvTag.text = mTag?.name
            tvCount.text = mTag?.userCount.toString() + " аниме"
            tvPercent.text = mTag?.percentFromAll.toString() + "%"
        }
    }

    private inner class TagTitleViewHolder(view: View) : ViewHolder(view) {

        private val tvTagTitle: TextView = view.findViewById(R.id.tvTagTitle)
        private val tvCountTitle: TextView = view.findViewById(R.id.tvCountTitle)
        private val tvPercentTitle: TextView = view.findViewById(R.id.tvPercentTitle)

        init {

            tvTagTitle.setOnClickListener { listener.sortTags(TagsSortType.NAME) }

            tvCountTitle.setOnClickListener { listener.sortTags(TagsSortType.COUNT) }
            tvPercentTitle.setOnClickListener { listener.sortTags(TagsSortType.PERCENT) }
        }
    }
}
