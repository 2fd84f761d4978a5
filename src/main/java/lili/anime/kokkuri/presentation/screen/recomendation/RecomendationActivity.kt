/*
 * Shows a list of recommended anime in a RecyclerView and hands data work to
 * RecomendationPresenter, which answers through the RecomendationView callbacks implemented here
 * (showResultList, updateSortIcon, showLoader, goToMenu). Taps on rows are routed by
 * recClickListener either to the presenter, for status and favorite changes, or to other screens.
 * The checkbox state goes with every list request and sort. onResume starts the first load once,
 * guarded by presenter.updateStarted, and clears presenter.isNextChecked, which goToAnime uses to
 * block repeated navigation.
 */
package lili.anime.kokkuri.presentation.screen.recomendation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_recomendation.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.dialog.SortDialog
import lili.anime.kokkuri.presentation.screen.about.AboutActivity
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.isVisible
import lili.anime.kokkuri.presentation.utils.setVisible
import lili.anime.kokkuri.presentation.utils.show

class RecomendationActivity : BaseActivity(), RecomendationView, View.OnClickListener {

    /**
     * Must be declared above mAdapter, because property initializers run in order and the adapter
     * receives this object when it is built.
     */
    private val recClickListener = object : RecomendationAdapter.OnRecomendationClickListener {
        override fun onStatusClick(id: Int, status: Int, item: Int) {
            presenter.setAnimeStatus(id, status)
        }

        override fun onFavoriteClick(id: Int, fav: Boolean) {
            presenter.setAnimeFavorite(id, fav)
        }

        override fun onImageClick(image: String) {
            showZoomImage(image)
        }

        override fun onAnimeClick(id: Int) {
            goToAnime(id)
        }

        override fun onPlayClick(id: Int) {
            SeasonsActivity.start(context, Constants.SCREEN_SEASONS, id)
        }

    }

    private var presenter = RecomendationPresenter()
    private val mAdapter = RecomendationAdapter(recClickListener)
    private val linearLayoutManager = LinearLayoutManager(this)
    private var sortType = Constants.SORT_TAG_COUNT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recomendation)

        presenter.setView(this)

        rvAnimes.adapter = mAdapter
        rvAnimes.layoutManager = linearLayoutManager
        rvAnimes.itemAnimator = DefaultItemAnimator()

        cbShowWillWatch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                presenter.showResultList(isChecked)
            }

        })

        backToMenu.setOnClickListener(this)
        rlCount.setOnClickListener(this)

    }

    override fun showResultList(list: ArrayList<Anime>) {
        // The first visible position is read before the list changes and restored afterwards, so a
        // refresh after a status or favorite change keeps the user's place instead of jumping to
        // the top.
        val position = linearLayoutManager.findFirstVisibleItemPosition()
        mAdapter.changeList(list)
        if (!list.isEmpty()) {
            empty.hide()
        } else empty.show()
        linearLayoutManager.scrollToPosition(position)
    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.rlCount -> onSortClick()
            R.id.backToMenu -> presenter.goToMenu()
        }

    }

    private fun onSortClick() {
        val dialog = SortDialog(this, sortType, true, false, true)
        dialog.setOnSortCheckedListener(object : SortDialog.OnSortCheckedListener {
            override fun onCheck(type: Int) {
                sortType = type
                makeSort()
            }

        })
        dialog.show()
    }

    private fun makeSort() {
        updateSortIcon(sortType)
        // The checkbox state is sent with the sort so the presenter sorts the same filtered list
        // that is on screen.
        presenter.makeSort(sortType, cbShowWillWatch.isChecked)
    }

    override fun updateSortIcon(type: Int) {
        // Stores the type so that a later sort dialog opens with it selected, even when the
        // presenter, not the dialog, set it.
        sortType = type

        val icon = when (sortType) {
            Constants.SORT_RAIT_UP -> R.drawable.ic_sort_raiting_up_active
            Constants.SORT_NAME_RUS_AYA -> R.drawable.ic_sort_aya_active
            Constants.SORT_NAME_RUS_YAA -> R.drawable.ic_sort_yaa_active
            Constants.SORT_NAME_JAP_AZ -> R.drawable.ic_sort_az_active
            Constants.SORT_NAME_JAP_ZA -> R.drawable.ic_sort_za_active
            Constants.SORT_YEAR_DOWN -> R.drawable.ic_sort_year_down_active
            Constants.SORT_YEAR_UP -> R.drawable.ic_sort_year_up_active
            // Both id orders share one icon, so the icon alone does not tell them apart.
            Constants.SORT_ID_LAST, Constants.SORT_ID_FIRST -> R.drawable.ic_sort_id_active
            Constants.SORT_TAG_COUNT -> R.drawable.ic_sort_tag_active
            else -> R.drawable.ic_sort_raiting_down_active
        }

        sort.setImageResource(icon)

    }

    override fun goToMenu() {
        MainActivity.start(this)
    }

    override fun showLoader(isShow: Boolean) {
        loader.setVisible(isShow)
    }

    fun goToAnime(id: Int) {
        // Ignores taps while a navigation is already under way or the loader is showing, which
        // stops a double tap from opening two copies of AboutActivity.
        if (presenter.isNextChecked || loader.isVisible()) return
        presenter.isNextChecked = true
        AboutActivity.start(context, id)
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag here lets anime taps work again after returning from AboutActivity or
        // SeasonsActivity.
        presenter.isNextChecked = false
        // The list is loaded only on the first resume, while updateStarted is still false; later
        // resumes keep the current list unless the presenter resets the flag.
        if (!presenter.updateStarted) {
            presenter.updateStarted = true
            presenter.showResultList(cbShowWillWatch.isChecked)
        }
    }

    companion object {

        const val RECOMENDATION_ANIME_ID_EXTRA = "RECOMENDATION_ANIME_ID"

        fun start(context: Context) {
            val i = Intent(context, RecomendationActivity::class.java)
            i.putExtras(Bundle())
            context.startActivity(i)
        }
    }


}
