/*
 * Shows a screen that takes an AnimeSettings from its intent and asks the presenter to filter the
 * shared anime maps by that object's bases and statuses. It then routes button taps. The test and
 * tags buttons open other screens with the same settings. The random and menu buttons go through
 * the presenter, which answers through the TypesView callbacks. If the filter matches nothing, the
 * presenter calls showNothing while onCreate is still running.
 */
package lili.anime.kokkuri.presentation.screen.types

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.presentation.screen.about.AboutActivity
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.choose.ChooseActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.tags.TagsActivity

class TypesActivity : BaseActivity(), TypesView, View.OnClickListener {
    private var presenter = TypesPresenter()
    private var animeSettings = AnimeSettings()

    private var isResultShowed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_types)
        // setView must come before start, because start may call showNothing on the view.
        presenter.setView(this)

        val extras = intent.extras
        // The cast throws if the extra is missing, so open this screen through start.
        animeSettings = extras?.getSerializable(ANIME_SETTINGS_EXTRA) as AnimeSettings

        presenter.start(animeSettings.bases, animeSettings.statuses)

        findViewById<LinearLayout>(R.id.tvTest).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tvTags).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tvRandom).setOnClickListener(this)
        findViewById<TextView>(R.id.backToMenu).setOnClickListener(this)
        findViewById<TextView>(R.id.back).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvTest -> ChooseActivity.start(context, animeSettings)
            R.id.tvTags -> TagsActivity.start(context, animeSettings)
            // Random and menu go through the presenter because they read or clear the maps held in
            // App.
            R.id.tvRandom -> presenter.showRandom()
            R.id.back -> finish()
            R.id.backToMenu -> presenter.goToMenu()
        }
    }

    override fun showRandomAnime(animeId: Int) {
        AboutActivity.start(this, animeId, true)
    }

    override fun showNothing() {
        // Reached from onCreate when no anime match, so this screen closes right after it opens.
        ChooseActivity.start(this, animeSettings)
        finish()
    }

    override fun goToMenu() {
        // The presenter has already cleared both maps; this screen is not finished here.
        MainActivity.start(this)
    }


    override fun onResume() {
        super.onResume()
        isResultShowed = false
    }


    override fun onBackPressed() {
        finish()
    }

    companion object {

        const val ANIME_SETTINGS_EXTRA = "ANIME_SETTINGS"

        /**
         * Puts the settings into a Bundle under ANIME_SETTINGS_EXTRA, which is the key onCreate
         * reads back.
         */
        fun start(context: Context, animeSettings: AnimeSettings) {
            val intent = Intent(context, TypesActivity::class.java)
            intent.putExtras(Bundle().apply {
                putSerializable(ANIME_SETTINGS_EXTRA, animeSettings)
            })
            context.startActivity(intent)
        }
    }
}
