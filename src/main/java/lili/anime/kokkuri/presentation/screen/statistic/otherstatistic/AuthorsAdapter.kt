/*
 * Shows a list of Author items in a RecyclerView, one row per author with the name and its count
 * followed by "аниме", and passes taps on either text to the listener given by the caller. Calling
 * changeList replaces the whole list and redraws it. Each AuthorViewHolder stores the author it
 * last bound. Its click handlers are set only once, so they read that stored author when a tap
 * happens.
 */
package lili.anime.kokkuri.presentation.screen.statistic.otherstatistic

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Author

class AuthorsAdapter(
    private val listener: OnStatisticAuthorClickListener,
    private var mAuthorsList: ArrayList<Author> = ArrayList()
)
    : RecyclerView.Adapter<AuthorsAdapter.ViewHolder>() {

    override fun getItemCount(): Int = mAuthorsList.size
    /**
     * Keeps the list passed in, not a copy, and redraws every row because no diff is worked out.
     */
    fun changeList(list: ArrayList<Author>) {
        mAuthorsList = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
            : ViewHolder {
        return AuthorViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_author, parent,
                false))

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only AuthorViewHolder rows get bound; any other ViewHolder subclass would stay blank.
        if (holder is AuthorViewHolder) {
            holder.bind(mAuthorsList[position])
        }
    }

    abstract inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class AuthorViewHolder internal constructor(itemView: View)
        : ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvCount: TextView = itemView.findViewById(R.id.tvCount)
        /**
         * Stays null until the first bind, so a tap before binding does nothing.
         */
        var mAuthor: Author? = null
        init {
            // Each holder gets its handlers once, at creation. They read mAuthor when tapped, so a
            // recycled holder reports the author it was most recently bound to.
            tvName.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    mAuthor?.let { listener.onNameClick(it) }
                }
            })
            // Tapping the count sends the same onNameClick event as tapping the name.
            tvCount.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    mAuthor?.let { listener.onNameClick(it) }
                }
            })
        }
        internal fun bind(author: Author) {
            mAuthor = author
            tvName.text = mAuthor?.name
            tvCount.text = "${mAuthor?.count} аниме"
        }
    }

    interface OnStatisticAuthorClickListener {
        fun onNameClick(author: Author)
    }
}
