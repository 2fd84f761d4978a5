/*
 * Shows statistics in two tabbed pages, tags and other, backed by a pager. onCreate first binds
 * the presenter, then builds the tabs, shows an ad and wires the back button. The back button does
 * not navigate directly. It asks the presenter, which calls goToMenu on this view to open the main
 * screen. Switching tabs hides the keyboard.
 */
package lili.anime.kokkuri.presentation.screen.statistic

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_statistic.*
import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.utils.setVisible

class StatisticActivity : BaseActivity(), StatisticView, View.OnClickListener {

    var presenter: StatisticPresenter = StatisticPresenter()

    /**
     * Index of the tab selected after setup; it stays 0, which is the tags page.
     */
    private var selectedFilter = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistic)

        presenter.setView(this)

        updateTabs()

        showAd()

        backToMenu.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The click is sent through the presenter, which calls back goToMenu below.
            R.id.backToMenu -> presenter.goToMenu()
        }
    }

    private fun updateTabs() {
        // The order of this list sets both the page order and the tab titles.
        val tabs = ArrayList<StatisticFragments>()
        tabs.add(StatisticFragments.TAGS)
        tabs.add(StatisticFragments.OTHER)

        val selectorPagerAdapter = StatisticPagerAdapter(supportFragmentManager, tabs)
        container.adapter = selectorPagerAdapter
        // Creates one tab per adapter page, titled by getPageTitle.
        tlTabs.setupWithViewPager(container)
        tlTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                hideKeyboard()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        // getTabAt returns null for an index outside the tabs, so nothing is selected then.
        tlTabs.getTabAt(selectedFilter)?.select()
    }

    override fun goToMenu() {
        MainActivity.start(this)
    }

    override fun showLoader(isShow: Boolean) {
        loader.setVisible(isShow)
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, StatisticActivity::class.java)
            intent.putExtras(Bundle())
            context.startActivity(intent)
        }

        const val STATISTIC_ANIME_ID_EXTRA = "RECOMENDATION_ANIME_ID"
    }
}
