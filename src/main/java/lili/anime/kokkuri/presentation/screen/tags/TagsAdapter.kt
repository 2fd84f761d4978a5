/*
 * Shows tags as checkbox rows with a delete toggle and an info button, and reports each toggle to
 * the listener by tag id. Rows come from filterList, which filter rebuilds from mTagList by
 * substring match. Each holder keeps the bound tag and its id, so its click handlers report the
 * tag it currently shows. changeList replaces the source list and re-runs the filter with an empty
 * search.
 */
package lili.anime.kokkuri.presentation.screen.tags

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Tag
import lili.anime.kokkuri.presentation.dialog.InfoErrorDialog
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class TagsAdapter(
    val listener: OnTagAdapterClickListener,
    private val context: Context,
    private var mTagList: ArrayList<Tag> = ArrayList()
) :

    RecyclerView.Adapter<TagsAdapter.MyViewHolder>() {
    /**
     * Holds the rows actually displayed; getItemCount and onBindViewHolder read only this list, so
     * mTagList changes appear only after filter runs.
     */
    private val filterList = ArrayList<Tag>()

    fun changeList(list: ArrayList<Tag>) {
        mTagList = list
        filter("")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.tag_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val tag = filterList[holder.adapterPosition]
        holder.bind(tag)

    }

    /**
     * Case-sensitive substring match on normalName or normalAlterName; for example, search "ab"
     * keeps a tag whose normalAlterName is "xaby".
     */
    fun filter(search: String) {
        filterList.clear()
        for (item in mTagList) {
            if (item.normalName.contains(search)
                || item.normalAlterName.contains(search)
            ) {
                filterList.add(item)
            }
        }
        // The whole list is rebuilt, so every row is refreshed rather than notifying single items.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = filterList.size

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cbTag = itemView.findViewById<CheckBox>(R.id.tag)!!
        private val mDelete = itemView.findViewById<ImageView>(R.id.close)!!
        private val ivInfo = itemView.findViewById<ImageView>(R.id.info)!!
        val mLine = itemView.findViewById<ImageView>(R.id.line)!!
        private var mTag: Tag? = null
        /**
         * Set in bind, so the listeners below report the tag the recycled holder currently shows.
         */
        var mTagId: Int = 0
        var isDeleted = false

        init {
            // Fires on any change of checked state, including when bind sets isChecked on a
            // recycled row that had the other state.
            cbTag.setOnCheckedChangeListener { _, isChecked ->
                listener.onAddClick(mTagId, isChecked)
            }
            // Marking a row deleted unchecks it, reports it as not added, strikes it through and
            // disables the checkbox; unmarking re-enables it but leaves it unchecked.
            mDelete.setOnClickListener {
                isDeleted = !isDeleted
                if (isDeleted) {
                    mLine.show()
                    cbTag.isChecked = false
                    listener.onAddClick(mTagId, false)
                } else {
                    mLine.hide()
                }
                cbTag.isClickable = !isDeleted
                listener.onDeleteClick(mTagId, isDeleted)


            }
            ivInfo.setOnClickListener { showTagInfo() }
        }

        /**
         * Restores checked and deleted state from the tag, since holders are reused across
         * positions.
         */
        fun bind(tag: Tag) {
            mTag = tag
            cbTag.text = tag.name
            mTagId = tag.id
            cbTag.isChecked = tag.isChecked
            if (tag.isDeleted) {
                mLine.show()
                cbTag.isClickable = false
                isDeleted = true
            } else {
                mLine.hide()
                cbTag.isClickable = true
                isDeleted = false
            }
        }

        fun showTagInfo() {
            // Does nothing until bind has set mTag.
            mTag?.let { InfoErrorDialog(context, it.name, it.info, context.getString(R.string.dialog_understand)).show() }
        }
    }

    interface OnTagAdapterClickListener {
        fun onAddClick(tagId: Int, isAdded: Boolean)
        fun onDeleteClick(tagId: Int, isDeleted: Boolean)
    }

}
