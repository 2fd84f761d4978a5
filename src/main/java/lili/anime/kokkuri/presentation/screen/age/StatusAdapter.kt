/*
 * Shows a list of Status entries as checkboxes in a RecyclerView and reports each user toggle to
 * an OnStatusAdapterClickListener. changeList swaps in a whole new list and redraws every row.
 * Each MyViewHolder binds one Status and sets its label, checked state, text colour and a button
 * drawable picked by the status id. It also attaches a change callback that reports the toggle
 * with that status id and recolours the label.
 */
package lili.anime.kokkuri.presentation.screen.age

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Status
import lili.anime.kokkuri.presentation.utils.Constants

class StatusAdapter(
    private val listener: OnStatusAdapterClickListener, private var lists: List<Status> = ArrayList()
) : RecyclerView.Adapter<StatusAdapter.MyViewHolder>() {

    /**
     * Callback that receives the Status id, not the adapter position, together with the new
     * checked state.
     */
    interface OnStatusAdapterClickListener {
        fun onStatusAddClick(id: Int, isChecked: Boolean)
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        /**
         * Id of the Status this holder is showing now. The change callback reads this field when
         * it fires, so a recycled holder reports the id of its current item.
         */
        private var listId = 0

        fun bind(item: Status) {
            with(item) {
                listId = id
                checkBox.text = " $text"
                checkBox.isChecked = isChecked
                // Checked rows get R.color.favorite text and unchecked rows get black. The change
                // callback repeats this rule, so the colour follows a user toggle without a
                // rebind.
                val color = if (isChecked) R.color.favorite else R.color.black
                val colour = ContextCompat.getColor(itemView.context, color)
                checkBox.setTextColor(colour)
                // Any id that matches none of the STATUS_ constants falls through to the favorite
                // checkbox drawable.
                val drawableResId = when (id) {
                    Constants.STATUS_NOT_SELECTED -> R.drawable.status_chb_not_selected
                    Constants.STATUS_WILL_WATCH -> R.drawable.status_chb_will_watch
                    Constants.STATUS_NOW_WATCH -> R.drawable.status_chb_watch
                    Constants.STATUS_WATCHED -> R.drawable.status_chb_watched
                    Constants.STATUS_DROPPED -> R.drawable.status_chb_dropped
                    Constants.STATUS_WILL_NOT_WATCH -> R.drawable.status_chb_will_not_watch
                    else -> R.drawable.status_cb_favorite
                }
                checkBox.setButtonDrawable(drawableResId)
                // Setting a new listener replaces the one from this holder's previous bind, so
                // only one callback is attached per row.
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    listener.onStatusAddClick(listId, isChecked)
                    val color = if (isChecked) R.color.favorite else R.color.black
                    val colour = ContextCompat.getColor(itemView.context, color)
                    checkBox.setTextColor(colour)
                }
            }
        }
    }

    override fun getItemCount(): Int = lists.size

    /**
     * The list reference is replaced as given. notifyDataSetChanged then rebinds every row without
     * per-item change animations.
     */
    fun changeList(list: List<Status>) {
        lists = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.age_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = lists[position]
        holder.bind(item)
    }
}
