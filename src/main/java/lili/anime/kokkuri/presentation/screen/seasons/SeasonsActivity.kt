/*
 * Hosts the seasons pager screen. It reads a screen id and an anime id from the intent extras that
 * start writes, then hands both to SeasonsPresenter. The presenter loads the seasons and calls
 * back updateTabs, which builds the tab set from screenId and presenter.hasFranchise. The view
 * must be attached before setAnimeId runs, because the presenter may call back at once. onDestroy
 * releases the presenter's subscriptions.
 */
package lili.anime.kokkuri.presentation.screen.seasons

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_seasons.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.setVisible
import lili.anime.kokkuri.presentation.utils.show

class SeasonsActivity : BaseActivity(), SeasonsView, View.OnClickListener {

	var presenter: SeasonsPresenter = SeasonsPresenter()
	private var animeId = 0
	private var pagerAdapter: SeasonsPagerAdapter? = null
	/**
	 * Tab index selected after the tabs are rebuilt. It is only read in updateTabs, where the
	 * value 0 picks the first tab.
	 */
	private var selectedFilter: Int = 0
	// 5 - chronology of a single anime, 6 - all seasons
	private var screenId: Int = Constants.SCREEN_ALL_SEASONS

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_seasons)
		// Must come before setAnimeId, because setAnimeId can call mView.updateTabs or
		// mView.showLoader synchronously.
		presenter.setView(this)
		// With no extras, animeId stays 0 and screenId keeps its SCREEN_ALL_SEASONS default.
		if (intent.extras != null) {
			animeId = intent.extras!!.getInt(SEASONS_ANIME_ID_EXTRA, 0)
			screenId = intent.extras!!.getInt(SCREEN_ID_EXTRA, Constants.SCREEN_ALL_SEASONS)
		}
		showAd()
		// Starts loading; the presenter later calls updateTabs, which builds the pager and hides
		// the loader.
		presenter.setAnimeId(
				screenId,
				animeId
		)
		back.setOnClickListener(this)
		backToMain.setOnClickListener(this)
	}

	override fun onClick(v: View?) {
		when (v?.id) {
			R.id.back -> finish()
			R.id.backToMain -> presenter.goToMenu()
		}
	}


	/**
	 * The tab set depends on screenId: a single anime gets CHRONO, plus FRANCHISE only if the
	 * presenter found a franchise season. All seasons gets three tabs. Any other screenId yields
	 * an empty pager.
	 */
	override fun updateTabs() {
		val fragments = ArrayList<SeasonsFragments>()
		if (screenId == Constants.SCREEN_SEASONS) {
			back.show()
			fragments.add(SeasonsFragments.CHRONO)
			if (presenter.hasFranchise) {
				fragments.add(SeasonsFragments.FRANCHISE)
			}
		} else if (screenId == Constants.SCREEN_ALL_SEASONS) {
			fragments.add(SeasonsFragments.ALL)
			fragments.add(SeasonsFragments.ONGOING)
			fragments.add(SeasonsFragments.ANONS)
			back.hide()
		}
		pagerAdapter = SeasonsPagerAdapter(supportFragmentManager, fragments)
		container.adapter = pagerAdapter
		tlTabs.setupWithViewPager(container)
		// Registered on every updateTabs call; switching tabs hides the soft keyboard.
		tlTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabSelected(tab: TabLayout.Tab) {
				hideKeyboard()
			}

			override fun onTabUnselected(tab: TabLayout.Tab) {

			}

			override fun onTabReselected(tab: TabLayout.Tab) {

			}
		})
		tlTabs.getTabAt(selectedFilter)?.select()
		// Hides the loader that the presenter showed in getAllAnimeMap once the tabs exist.
		showLoader(false)
	}

	fun onImageClick(image: String) {
		showZoomImage(image)
	}

	override fun onDestroy() {
		super.onDestroy()
		presenter.clearSubscriptions()
	}

	override fun showLoader(isShow: Boolean) {
		loader.setVisible(isShow)
		Log.e("Tags", if (isShow) "true" else "false")
	}

	override fun goToMenu() {
		// Reached through the presenter, which first clears App.yearAnime and App.ageAnime.
		MainActivity.start(context)
	}

	companion object {

		const val SEASONS_ANIME_ID_EXTRA = "SEASONS_ANIME_ID"
		const val SCREEN_ID_EXTRA = "SCREEN_ID"

		/**
		 * Writes both ints under the same keys that onCreate reads back.
		 */
		fun start(context: Context, screenId: Int, animeId: Int) {
			val intent = Intent(context, SeasonsActivity::class.java)
			val bundle = Bundle()
			bundle.putInt(SEASONS_ANIME_ID_EXTRA, animeId)
			bundle.putInt(SCREEN_ID_EXTRA, screenId)
			intent.putExtras(bundle)
			context.startActivity(intent)
		}
	}
}
