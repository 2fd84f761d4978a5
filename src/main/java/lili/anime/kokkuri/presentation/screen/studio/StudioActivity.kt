/*
 * Shows the seasons of one studio, whose id arrives as an intent extra, in a list the user can
 * search and sort. The activity registers itself as the presenter's view in onCreate. On every
 * resume it reloads the seasons and reapplies the current sort, and the presenter pushes results
 * back through showList and showLoader. Search text is forwarded to the presenter as a filter on
 * each change, and picking an entry in the sort dialog updates sortType and reruns makeSort.
 * Adapter callbacks open images, videos or season details or change a season's status, and
 * presenter subscriptions are cleared in onDestroy.
 */
package lili.anime.kokkuri.presentation.screen.studio

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_studio.*
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.dialog.SortDialog
import lili.anime.kokkuri.presentation.dialog.VideoDialog
import lili.anime.kokkuri.presentation.screen.aboutseason.AboutSeasonActivity
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.setVisible

class StudioActivity : BaseActivity(), StudioView, View.OnClickListener {

    private var presenter: StudioPresenter = StudioPresenter()

    /**
     * A status tap forwards only seasonId and status to the presenter; the item position is not
     * used.
     */
    private val studioClickListener = object : StudioAdapter.OnStudioAdapterClickListener {
        override fun onImageClick(image: String) = showZoomImage(image)
        override fun onVideoClick(video: String) = showVideo(video)
        override fun onSeasonClick(seasonId: Int) = goToSeason(seasonId)
        override fun onStatusClick(seasonId: Int, status: Int, item: Int) {
            presenter.setSeasonsStatus(seasonId, status)
        }
    }

    /**
     * Property initializers run in declaration order, so this must stay below studioClickListener
     * or the adapter would receive an uninitialized listener.
     */
    private val mAdapter = StudioAdapter(studioClickListener)
    /**
     * Kept as a field so showList and makeSort can read the first visible position and restore it
     * after the data changes.
     */
    private val linearLayoutManager: LinearLayoutManager = LinearLayoutManager(this)

    private var studioId: String? = null
    /**
     * Guards against opening AboutSeasonActivity twice from quick repeated taps; onResume clears
     * it when the user returns.
     */
    private var isNextChecked: Boolean = false
    private var sortType = Constants.SORT_RAIT_DOWN

    companion object {
        const val STUDIO_ID_EXTRA = "STUDIO_ID"

        fun start(context: Context, studioId: String?) {
            val intent = Intent(context, StudioActivity::class.java)
            val bundle = Bundle()
            bundle.putString(STUDIO_ID_EXTRA, studioId)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_studio)

        presenter.setView(this)
        // A missing extra becomes an empty string rather than null, so onResume always requests a
        // list. An empty id also switches showList to the generic plural count text.
        studioId = intent.extras?.getString(STUDIO_ID_EXTRA, "") ?: ""
        etSearch.setHint(R.string.input_name_season)

        rvSeasons.adapter = mAdapter
        rvSeasons.layoutManager = linearLayoutManager
        rvSeasons.itemAnimator = DefaultItemAnimator()
        updateSearchListeners()

        showAd()
        setListeners()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivSearch -> {
                // Clearing the text fires afterTextChanged, which swaps the icon back and
                // refilters with an empty query.
                if (etSearch.text.toString().length > 0) etSearch.setText("")
            }
            R.id.back -> finish()
            R.id.backToMenu -> MainActivity.start(context)
            R.id.rlCount -> onSortClick()
        }
    }

    private fun setListeners() {
        ivSearch.setOnClickListener(this)
        back.setOnClickListener(this)
        backToMenu.setOnClickListener(this)
        rlCount.setOnClickListener(this)
    }

    private fun updateSearchListeners() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                ivSearch.setImageResource(if (s.length > 0) R.drawable.ic_close else R.drawable.search)
                // The query is lowercased before filtering, and this runs on every edit, including
                // programmatic ones.
                presenter.updateAdapter(etSearch.text.toString().toLowerCase())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // The IME search action only hides the keyboard and consumes the event, because filtering
        // already happens as the user types.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    hideKeyboard()
                    true
                }
                else -> false
            }
        }
    }

    private fun setNotFoundVisible(isShow: Boolean) {
        empty.setVisible(isShow)
    }

    @Suppress("NAME_SHADOWING")
    fun showVideo(video: String) {
        // Characters at or below a space are trimmed from both ends, and each pair of spaces
        // becomes one. A value that is blank after trimming opens no dialog.
        val video = video.trim { it <= ' ' }.replace("  ", " ")
        if (video.length <= 0) return
        val videoDialog = VideoDialog(this, video)
        videoDialog.setOnDialogChooseClickListener(object : VideoDialog.OnDialogChooseClickListener {
            override fun onClick(site: String) = openUri(site)
        })
        videoDialog.show()
    }

    fun openUri(site: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(site)
        val chooserIntent = Intent.createChooser(intent, getString(R.string.chooser_title))
        // The chooser starts only when some activity can handle the URI, so an unhandled link is
        // silently ignored instead of throwing.
        if (intent.resolveActivity(packageManager) != null) startActivity(chooserIntent)
    }

    fun goToSeason(seasonId: Int) {
        if (!isNextChecked) {
            isNextChecked = true
            AboutSeasonActivity.start(this, seasonId)
        }
    }

    override fun onResume() {
        super.onResume()
        isNextChecked = false
        // Reloads on every resume, so status changes made in the season screen show up here.
        // makeSort then reapplies the stored sort to the fresh request.
        studioId?.let { presenter.getSeasonsList(it) }
        makeSort()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearSubscriptions()
    }

    //region MVP Implementation

    override fun showLoader(isShow: Boolean) {
        loader.setVisible(isShow)
    }

    override fun showList(list: ArrayList<Season>) {
        // The position is captured before the adapter data is replaced and is scrolled back to
        // afterwards, so a refresh keeps the user's place.
        val first = linearLayoutManager.findFirstVisibleItemPosition()

        setNotFoundVisible(list.isEmpty())
        mAdapter.changeList(list, 0)
        // With an empty studio id the plural text uses the adapter's item count. Otherwise the
        // studio name and the list size are shown.
        if (studioId == "")
            tvCount.text = resources.getQuantityString(R.plurals.found_count_seasons, mAdapter.itemCount, mAdapter.itemCount)
        else
            tvCount.text = getString(R.string.found_count_author, presenter.getStudioName(), list.size)

        linearLayoutManager.scrollToPosition(first)
    }
//endregion

    private fun makeSort() {
        // SORT_ID_LAST and SORT_ID_FIRST share one icon, and any unmatched value falls back to the
        // rating-down icon, which matches the initial sortType.
        ivSort.setImageResource(
                when (sortType) {
                    Constants.SORT_RAIT_UP -> R.drawable.ic_sort_raiting_up_active
                    Constants.SORT_NAME_RUS_AYA -> R.drawable.ic_sort_aya_active
                    Constants.SORT_NAME_RUS_YAA -> R.drawable.ic_sort_yaa_active
                    Constants.SORT_NAME_JAP_AZ -> R.drawable.ic_sort_az_active
                    Constants.SORT_NAME_JAP_ZA -> R.drawable.ic_sort_za_active
                    Constants.SORT_YEAR_DOWN -> R.drawable.ic_sort_year_down_active
                    Constants.SORT_YEAR_UP -> R.drawable.ic_sort_year_up_active
                    Constants.SORT_ID_LAST -> R.drawable.ic_sort_id_active
                    Constants.SORT_TAG_COUNT -> R.drawable.ic_sort_tag_active
                    Constants.SORT_ID_FIRST -> R.drawable.ic_sort_id_active
                    else -> R.drawable.ic_sort_raiting_down_active
                }
        )
        presenter.makeSort(sortType)
        // The sort is applied through the presenter first. The current search text is then
        // reapplied so the filtered list is rebuilt in the new order, keeping the scroll position.
        val first = linearLayoutManager.findFirstVisibleItemPosition()
        presenter.updateAdapter(etSearch.text.toString())
        linearLayoutManager.scrollToPosition(first)
    }

    private fun onSortClick() {
        val dialogSort = SortDialog(this, sortType, true, false, false)
        dialogSort.setOnSortCheckedListener(object : SortDialog.OnSortCheckedListener {
            override fun onCheck(sortTypeId: Int) {
                // The chosen id is stored so that later resumes reapply it too.
                sortType = sortTypeId
                makeSort()
            }
        })
        dialogSort.show()
    }


}
