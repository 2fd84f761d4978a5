/*
 * Lists authors in the tag-statistic row layout, showing each name and its count followed by
 * "аниме", with the percent field blank. changeList swaps the whole list and redraws every row.
 * One holder type is created, and binding dispatches on it. The presenter's reverseAuthors
 * reorders the list it hands out in place, so this adapter shows the new order only after
 * changeList or another notify.
 */
package lili.anime.kokkuri.presentation.screen.statistic

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Author

class UserAuthorAdapter(
    private var mAuthorsList: ArrayList<Author> = ArrayList()) : RecyclerView.Adapter<UserAuthorAdapter.ViewHolder>() {

    override fun getItemCount(): Int = mAuthorsList.size
    fun changeList(list: ArrayList<Author>) {
        // Keeps the caller's list itself; the assignment makes no copy.
        mAuthorsList = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        AuthorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tag_statistic, parent , false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder) {
            is AuthorViewHolder -> holder.bind(mAuthorsList[position])
        }
    }

    /**
     * The abstract base lets onBindViewHolder pick the binding by subtype.
     */
    abstract inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private inner class AuthorViewHolder(view: View) : ViewHolder(view) {
        private var mAuthor: Author? = null
        private val tvTag = view.findViewById<TextView>(R.id.tvTag)
        private val tvCount = view.findViewById<TextView>(R.id.tvCount)
        private val tvPercent = view.findViewById<TextView>(R.id.tvPercent)

        internal fun bind(author: Author) {
            mAuthor = author
            tvTag.text = mAuthor?.name
            // An author with count 3 shows "3 аниме".
            tvCount.text = "${mAuthor?.count} аниме"
            // The percent field is blanked because the shared row layout has one and authors carry
            // no percentage here.
            tvPercent.text = ""
        }
    }

    interface OnAgesTagClickListener

}
