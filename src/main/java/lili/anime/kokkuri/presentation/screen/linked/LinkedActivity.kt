/*
 * Shows two tabs for one season. The season id from the launching intent goes to the presenter,
 * which builds the anime and related-seasons lists, and to the pager adapter for the seasons tab.
 * The presenter gets its view and season id before the pager is set up, because the anime tab
 * reads presenter.animeList from this activity.
 */
package lili.anime.kokkuri.presentation.screen.linked

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import kotlinx.android.synthetic.main.activity_lists.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.lists.ListsFragments
import lili.anime.kokkuri.presentation.screen.main.MainActivity

class LinkedActivity : BaseActivity(), LinkedView, View.OnClickListener {

    var presenter = LinkedPresenter()
    private var seasonId = 0
    private var selectedFilter = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lists)
        presenter.setView(this)

        // A missing bundle or a missing key both give 0.
        seasonId = intent.extras?.getInt(SEASON_ID, 0) ?: 0
        presenter.setSeasonId(seasonId)

        val fragments = ArrayList<ListsFragments>().apply {
            add(ListsFragments.ANIME)
            add(ListsFragments.SEASONS)
        }

        val pagerAdapter = LinkedPagerAdapter(supportFragmentManager, fragments, seasonId)

        container.adapter = pagerAdapter
        tlTabs.setupWithViewPager(container)
        // selectedFilter stays 0 here, so the first tab is selected.
        tlTabs.getTabAt(selectedFilter)?.select()

        showAd()
        backToMain.setOnClickListener(this)
        back.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back -> finish()
            R.id.backToMain -> {
                // The presenter clears the shared lists, then calls goToMenu below.
                presenter.goToMenu()
            }
        }
    }

    override fun goToMenu() {
        MainActivity.start(this)
    }

    /**
     * Called by the anime tab when one of its images is tapped.
     */
    fun onImageClick(image: String) {
        showZoomImage(image)
    }

    companion object {

        const val SEASON_ID = "SEASON_ID"

        /**
         * Pairs with the SEASON_ID read in onCreate.
         */
        fun start(context: Context, seasonId: Int) {
            val intent = Intent(context, LinkedActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(SEASON_ID, seasonId)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }

    }

}
