/*
 * Hosts a two-tab pager of anime and season lists and remembers the last chosen tab in shared
 * preferences. onCreate reads the saved tab index, then asks ListsPresenter to make sure season
 * data is loaded. The presenter drives the loader and calls updateTabs once data is ready or its
 * retries run out. Tabs are built only at that point, and each tab change writes its position back
 * under the same key.
 */
package lili.anime.kokkuri.presentation.screen.lists

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.setVisible

class ListsActivity : BaseActivity(), View.OnClickListener, ListsView {

    private val presenter = ListsPresenter()
    /**
     * Assigned in onCreate; the safe calls in the tab listener handle it still being null.
     */
    var mSettings: SharedPreferences? = null
    private var selectedFilter: Int = 0

    companion object {
        private const val APP_PREFERENCES: String = "animesettings"
        private const val ANIME_SEASON_LIST_KEY = "anime_season_list"

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, ListsActivity::class.java)
            intent.putExtras(Bundle())
            context.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lists)
        // The view is set before getAnimeAndSeasons because the presenter calls back into this
        // activity right away.
        presenter.setView(this)
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)
        // Falls back to tab 0 when no tab has been saved yet.
        selectedFilter = if (mSettings?.contains(ANIME_SEASON_LIST_KEY) == true) {
            mSettings?.getInt(ANIME_SEASON_LIST_KEY, 0) ?: 0
        } else {
            0
        }
        showAd()
        findViewById<CardView>(R.id.cvBack).hide()
        findViewById<TextView>(R.id.backToMain).setOnClickListener(this)
        presenter.getAnimeAndSeasons()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backToMain -> {
                finish()
            }
        }
    }

    override fun updateTabs() {
        // The order of this list sets tab positions, so a saved index of 0 means anime and 1 means
        // seasons.
        val fragments = arrayListOf(ListsFragments.ANIME, ListsFragments.SEASONS)
        val adapter = ListsPagerAdapter(supportFragmentManager, fragments)
        val container = findViewById<ViewPager>(R.id.container)
        val tlTabs = findViewById<TabLayout>(R.id.tlTabs)
        container.adapter = adapter
        tlTabs.setupWithViewPager(container)
        tlTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // Hides the keyboard on every switch and stores the new position for the next launch.
            override fun onTabSelected(tab: TabLayout.Tab) {
                hideKeyboard()
                val editor = mSettings?.edit()
                editor?.putInt(ANIME_SEASON_LIST_KEY, tlTabs.selectedTabPosition)
                editor?.apply()
            }

        })
        // Selecting after the listener is attached restores the saved tab; an index with no tab
        // gives null, and nothing is selected.
        tlTabs.getTabAt(selectedFilter)?.select()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearSubscriptions()
    }

    fun onImageClick(image: String) {
        showZoomImage(image)
    }

    override fun showLoader(isShow: Boolean) {
        findViewById<RelativeLayout>(R.id.loader).setVisible(isShow)
    }

}
