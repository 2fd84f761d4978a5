/*
 * Shows the anime that match a tag selection in two lists: those carrying every chosen tag and
 * those carrying only some. It lets the user re-sort them, open details or seasons, and change
 * status or favorite. start packs an AnimeSettings into the intent, and onCreate reads it back and
 * wires the RecyclerView to FoundAdapter. On each onResume, FoundPresenter builds the lists;
 * makeSort then has them sorted and pushed back through showList, which also hides the loader.
 * Adapter taps are forwarded either to the presenter or to other screens.
 */
package lili.anime.kokkuri.presentation.screen.found

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_found.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.presentation.dialog.SortDialog
import lili.anime.kokkuri.presentation.screen.about.AboutActivity
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.setVisible
import lili.anime.kokkuri.presentation.utils.show

class FoundActivity : BaseActivity(), FoundView, View.OnClickListener {

    /**
     * Guards against opening AboutActivity more than once from repeated taps; it is set on the
     * first anime tap and cleared again in onResume.
     */
    private var isNextChecked = false
    private var presenter = FoundPresenter()
    private var animeSettings = AnimeSettings()
    // index into R.array.sorting_types
    private var sortType = Constants.SORT_TAG_COUNT
    private var linearLayoutManager = LinearLayoutManager(this)

    private val foundClickListener = object : FoundAdapter.OnFoundClickListener {

        override fun onStatusClick(animeId: Int, status: Int, item: Int) {
            presenter.setAnimeStatus(animeId, status)
        }

        override fun onFavoriteClick(animeId: Int, isFavorite: Boolean) {
            presenter.setAnimeFavorite(animeId, isFavorite)
        }

        override fun onImageClick(image: String) {
            showZoomImage(image)
        }

        override fun onAnimeClick(animeId: Int) {
            if (!isNextChecked) {
                isNextChecked = true
                AboutActivity.start(context, animeId)
            }
        }

        override fun onPlayClick(animeId: Int) {
            SeasonsActivity.start(context, Constants.SCREEN_SEASONS, animeId)
        }
    }

    /**
     * Built from foundClickListener, so it must stay declared after that listener, because
     * properties are initialized top to bottom.
     */
    private var mAdapter = FoundAdapter(
            foundClickListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_found)

        presenter.setView(this)

        val extras = intent.extras
        animeSettings = extras?.getSerializable(ANIME_SETTNGS_EXTRA) as AnimeSettings

        rvAnime.adapter = mAdapter
        rvAnime.layoutManager = linearLayoutManager
        rvAnime.itemAnimator = DefaultItemAnimator()

        tvSort.text = getString(R.string.sorting) + " " + resources.getStringArray(R.array.sorting_types)[sortType]

        showAd()

        back.setOnClickListener(this)
        backToMain.setOnClickListener(this)
        rlSort.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back -> finish()
            R.id.backToMain -> presenter.goToMenu()
            R.id.rlSort -> onSortClick()
        }
    }

    override fun showList(allList: ArrayList<Anime>, partList: ArrayList<Anime>) {
        // Captures the first visible row before the adapter data changes so the scroll position
        // survives a re-sort; a user at row 12 stays at row 12.
        val position = linearLayoutManager.findFirstVisibleItemPosition()

        // The empty state appears only when both lists are empty; one non-empty list is enough to
        // show results.
        if (!allList.isNullOrEmpty() || !partList.isNullOrEmpty()) {
            empty.hide()
            notEmpty.show()
        } else {
            empty.show()
            notEmpty.hide()
        }

        mAdapter.changeList(allList, partList)
        linearLayoutManager.scrollToPosition(position)
    }

    override fun onResume() {
        super.onResume()

        // Reset here so that returning from AboutActivity allows the next anime tap to open a
        // details screen again.
        isNextChecked = false
        presenter.getList(animeSettings)
        makeSort()
    }

    override fun goToMenu() {
        MainActivity.start(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearSubscriptions()
    }

    override fun showLoader(isShow: Boolean) {
        loader.setVisible(isShow)
    }

    private fun makeSort() {
        // Maps the sort index to its active icon; both id orders share one icon, and any index
        // without its own branch, such as descending rating, gets the descending-rating icon.
        val res = when (sortType) {
            Constants.SORT_RAIT_UP -> R.drawable.ic_sort_raiting_up_active
            Constants.SORT_NAME_RUS_AYA -> R.drawable.ic_sort_aya_active
            Constants.SORT_NAME_RUS_YAA -> R.drawable.ic_sort_yaa_active
            Constants.SORT_NAME_JAP_AZ -> R.drawable.ic_sort_az_active
            Constants.SORT_NAME_JAP_ZA -> R.drawable.ic_sort_za_active
            Constants.SORT_YEAR_DOWN -> R.drawable.ic_sort_year_down_active
            Constants.SORT_YEAR_UP -> R.drawable.ic_sort_year_up_active
            Constants.SORT_ID_LAST, Constants.SORT_ID_FIRST -> R.drawable.ic_sort_id_active
            Constants.SORT_TAG_COUNT -> R.drawable.ic_sort_tag_active
            else -> R.drawable.ic_sort_raiting_down_active
        }
        ivSort.setImageResource(res)

        tvSort.text = getString(R.string.sorting) + " " + resources.getStringArray(R.array.sorting_types)[sortType]

        // Order matters: the presenter sorts its lists in place first, and only then does showList
        // hand them to the adapter.
        presenter.makeSort(sortType)
        presenter.showList()
    }

    private fun onSortClick() {
        // The dialog opens on the current sort; a choice stores the new index and re-runs
        // makeSort, which re-sorts and redraws without rebuilding the lists.
        val dialog = SortDialog(this, sortType, true, false, true)
        dialog.setOnSortCheckedListener(object : SortDialog.OnSortCheckedListener {

            override fun onCheck(sortTypeId: Int) {
                sortType = sortTypeId
                makeSort()
            }
        })
        dialog.show()
    }

    companion object {

        const val ANIME_SETTNGS_EXTRA = "anime_settings"

        @JvmStatic
        fun start(context: Context, animeSettings: AnimeSettings) {
            val intent = Intent(context, FoundActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable(ANIME_SETTNGS_EXTRA, animeSettings)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }
}
