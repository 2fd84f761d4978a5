/*
 * Screen for the tag questionnaire: it reads the AnimeSettings passed by start, wires the answer
 * and navigation buttons to a ChoosePresenter, and serves as that presenter's ChooseView. The
 * presenter decides each next step and calls back showQuestion, showResult, backToYears or
 * goToMenu; the back key goes to presenter.back instead of the base behaviour.
 */
package lili.anime.kokkuri.presentation.screen.choose

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.result.ResultActivity

class ChooseActivity : BaseActivity(), ChooseView, View.OnClickListener {


    private val presenter = ChoosePresenter()
    private var animeSettings = AnimeSettings()
    private var isResultShowed: Boolean = false

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose)
        // The view must be attached before start(), because start() immediately asks the view to
        // show the first question or the result.
        presenter.setView(this)

         // The cast needs the extra, which start() puts in; launching without it makes the cast
         // fail.
         animeSettings = intent.extras?.getSerializable(ANIME_SETTINGS_EXTRA) as AnimeSettings

        presenter.start()

        findViewById<FrameLayout>(R.id.yes).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.no).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.unknown).setOnClickListener(this)
        findViewById<TextView>(R.id.backToMenu).setOnClickListener(this)
        findViewById<TextView>(R.id.back).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.yes -> {
                presenter.yesClick()
            }
            R.id.no -> {
                presenter.noClick()
            }
            R.id.unknown -> {
                presenter.unknownClick()
            }
            R.id.backToMenu -> {
                presenter.goToMenu()
            }
            R.id.back -> {
                presenter.back()
            }
        }
    }

    companion object {
        const val ANIME_SETTINGS_EXTRA = "ANIME_SETTINGS"
        @JvmStatic
        fun start(context: Context, animeSettings: AnimeSettings) {
            val intent = Intent(context, ChooseActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable(ANIME_SETTINGS_EXTRA, animeSettings)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }


    override fun backToYears() {
        finish()
    }

    override fun goToMenu() {
        MainActivity.start(this)
    }

    override fun showQuestion(question: String) {
        findViewById<TextView>(R.id.tvQuestion).text = question
    }

    override fun showResult(animeIdList: java.util.ArrayList<Int>) {
        // Keeps a second result screen from opening before this screen resumes, for example on
        // rapid repeated taps; onResume clears the flag so a later result can open it again.
        if (!isResultShowed) {
            ResultActivity.start(context, animeIdList, animeSettings)
            isResultShowed = true
        }
    }

    override fun onResume() {
        super.onResume()
        isResultShowed = false
    }


    override fun onBackPressed() {
        presenter.back()
    }

}
