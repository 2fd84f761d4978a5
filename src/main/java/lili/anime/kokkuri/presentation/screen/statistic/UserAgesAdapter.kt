/*
 * Lists age entries in the tag-statistic row layout. Each row shows the age with a "+" suffix and
 * the count followed by "аниме", and the percent field is blanked. changeList swaps in a new list
 * and redraws every row. There is one view type, so every holder created is an AgeViewHolder, and
 * onBindViewHolder dispatches on that subtype.
 */
package lili.anime.kokkuri.presentation.screen.statistic

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Age

class UserAgesAdapter(
    private var mAgesList: ArrayList<Age> = ArrayList()) : RecyclerView.Adapter<UserAgesAdapter.ViewHolder>() {

    override fun getItemCount(): Int = mAgesList.size

    fun changeList(list: ArrayList<Age>) {
        // The caller's list is stored as is, so later changes to it show after the next notify.
        mAgesList = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        AgeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tag_statistic, parent , false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder) {
            is AgeViewHolder -> holder.bind(mAgesList[position])
        }
    }


    /**
     * The abstract base lets onBindViewHolder pick the binding by subtype.
     */
    abstract inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private inner class AgeViewHolder(view: View) : ViewHolder(view) {
        private var mAge: Age? = null
        private val tvTag = view.findViewById<TextView>(R.id.tvTag)
        private val tvCount = view.findViewById<TextView>(R.id.tvCount)
        private val tvPercent = view.findViewById<TextView>(R.id.tvPercent)

        internal fun bind(age: Age) {
            mAge = age
            // An age of 18 shows as "18+".
            tvTag.text = "${mAge?.age}+"
            tvCount.text = "${mAge?.count} аниме"
            // The percent field is cleared because this row layout is shared with tag rows.
            tvPercent.text = ""
        }
    }


    interface OnAgesTagClickListener

}
