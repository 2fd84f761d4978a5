/*
 * Hosts the two notification tabs and owns the NotificationsPresenter that both fragments reach by
 * casting their activity. onCreate attaches this activity as the presenter's view before asking
 * for data. updateTabs, part of NotificationsView, builds the pager and selects the starting tab
 * from the launch flag. The presenter's subscriptions are cleared in onDestroy.
 */
package lili.anime.kokkuri.presentation.screen.notifications

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_notifications.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.utils.setVisible

class NotificationsActivity : BaseActivity(), View.OnClickListener, NotificationsView {
    /**
     * Index of the tab to open first: 0 is NEW and 1 is OLD, matching the order built in
     * updateTabs.
     */
    private var selectedFilter = 0
    var presenter: NotificationsPresenter = NotificationsPresenter()

    companion object {
        const val SHOW_ALL = "SHOW_ALL"
        // Puts the flag in the extras; true makes the screen open on the second tab.
        fun start(context: Context, showAll: Boolean) {
            val intent = Intent(context, NotificationsActivity::class.java)
            val bundle = Bundle().apply {
                putBoolean(NotificationsActivity.SHOW_ALL, showAll)
            }
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        // Attached before getSeasonsList, so the view exists when data is requested.
        presenter.setView(this)

        intent.extras?.let {
            // No extras or no key leave 0; SHOW_ALL true gives 1.
            selectedFilter = if (it.getBoolean(SHOW_ALL, false)) 1 else 0
        }

        showAd()

        presenter.getSeasonsList()

        backToMenu.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backToMenu -> finish()
        }
    }

    override fun updateTabs() {
        val tabs = arrayListOf(NotificationsFragment.NEW, NotificationsFragment.OLD)
        val mSectionsPagerAdapter = NotificationsPagerAdapter(supportFragmentManager, tabs)

        container.adapter = mSectionsPagerAdapter
        tlTabs.setupWithViewPager(container)
        tlTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Hides the keyboard on every tab switch.
                hideKeyboard()
            }
        })

        // Runs after setupWithViewPager has filled tlTabs from the adapter, so the tab can be
        // found; ?. skips an index with no tab.
        tlTabs.getTabAt(selectedFilter)?.select()
    }

    fun onImageClick(image: String) {
        showZoomImage(image)
    }

    override fun showLoader(isShow: Boolean) {
        loader.setVisible(isShow)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearSubscriptions()
    }
}
