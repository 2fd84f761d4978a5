/*
 * Screen where the user picks bases and statuses for anime already narrowed by earlier settings.
 * It reads an AnimeSettings from its launch intent and passes it to AgePresenter. The presenter
 * either fills two two-column checkbox grids through showAges or, when nothing matches, moves on
 * through showNothing. Checkbox taps go straight to the presenter, which holds the checked state.
 * The Next button asks the presenter for the checked ids, and goNext then either highlights the
 * label of an empty group or stores the ids in the settings and opens TypesActivity.
 */
package lili.anime.kokkuri.presentation.screen.age

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager

import kotlin.TypeCastException
import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.activity_age.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.data.Base
import lili.anime.kokkuri.data.Status
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.choose.ChooseActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.types.TypesActivity

class AgeActivity : BaseActivity(), AgeView, View.OnClickListener {

    /**
     * Each toggle updates the presenter's model and turns the base label back to black, undoing
     * the highlight goNext applies when no base was checked.
     */
    private val baseClickListener = object : BaseAdapter.OnBaseAdapterClickListener {
        override fun onBaseAddClick(id: Int, isChecked: Boolean) {
            presenter.changeBases(id, isChecked)
            tvChooseBase.setTextColor(ContextCompat.getColor(context, R.color.black))
        }
    }

    /**
     * Same as the base listener, for statuses and their label.
     */
    private val statusClickListener = object : StatusAdapter.OnStatusAdapterClickListener {
        override fun onStatusAddClick(id: Int, isChecked: Boolean) {
            presenter.changeStatuses(id, isChecked)
            tvChooseStatus.setTextColor(ContextCompat.getColor(context, R.color.black))
        }
    }

    private var presenter = AgePresenter()
    /**
     * Stops repeated Next taps from opening TypesActivity more than once; onResume clears it so
     * Next works again after returning.
     */
    private var isNextChecked = false
    private var animeSettings = AnimeSettings()
    /**
     * Properties initialise in declaration order, so both listeners must stay declared above the
     * adapters that receive them.
     */
    private var baseAdapter = BaseAdapter(baseClickListener)
    private var statusAdapter = StatusAdapter(statusClickListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_age)
        // The view must be attached before start, because start reports back through showAges or
        // showNothing.
        presenter.setView(this)
        // A missing extra throws here, so this screen has to be opened through start.
        animeSettings=(intent.extras?.getSerializable(ANIME_SETTINGS_EXTRA) ?: throw TypeCastException("null cannot be cast to non-null type lili.anime.kokkuri.data.AnimeSettings")) as AnimeSettings
        rvBases.adapter = baseAdapter
        rvBases.layoutManager = GridLayoutManager(this, 2)
        rvBases.itemAnimator = DefaultItemAnimator()
        rvStatuses.adapter = statusAdapter
        rvStatuses.layoutManager = GridLayoutManager(this, 2)
        rvStatuses.itemAnimator = DefaultItemAnimator()
        // Runs after both adapters are attached, so the lists passed to showAges land in
        // RecyclerViews that are already set up.
        presenter.start(this, animeSettings)
        backToMenu.setOnClickListener(this)
        back.setOnClickListener(this)
        next.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.next -> {
                presenter.goNext()
            }
            R.id.back -> {
                finish()
            }
            R.id.backToMenu -> {
                presenter.goToMenu()
            }
        }
    }

    override fun showAges(bases: List<Base>, statuses: List<Status>) {
        baseAdapter.changeList(bases)
        statusAdapter.changeList(statuses)
    }

    /**
     * Called when no anime matched: the empty lists overwrite any earlier picks before moving on
     * to ChooseActivity, and this screen is closed.
     */
    override fun showNothing(bases: ArrayList<Int>, statuses: ArrayList<Int>) {
        animeSettings.bases = bases
        animeSettings.statuses = statuses
        ChooseActivity.start(context, animeSettings)
        finish()
    }

    override fun goNext(bases: ArrayList<Int>, statuses: ArrayList<Int>) {
        // Bases are checked first, so when both groups are empty only the base label takes the
        // anons colour; the status label is flagged on a later tap.
        if (bases.size == 0) {
            tvChooseBase.setTextColor(ContextCompat.getColor(context, R.color.anons))
        } else if (statuses.size == 0) {
            tvChooseStatus.setTextColor(ContextCompat.getColor(context, R.color.anons))
        } else {
            if (!isNextChecked) {
                isNextChecked = true
                animeSettings.bases = bases
                animeSettings.statuses = statuses
                TypesActivity.start(this, animeSettings)
            }
        }
    }

    override fun goToMenu() {
        MainActivity.start(this)
    }

    override fun onResume() {
        super.onResume()
        isNextChecked = false
    }

    companion object {
        const val ANIME_SETTINGS_EXTRA = "ANIME_SETTINGS"

        /**
         * Settings travel as a Serializable extra under ANIME_SETTINGS_EXTRA, the key onCreate
         * reads back.
         */
        @JvmStatic
        fun start(context: Context, animeSettings: AnimeSettings) {
            val intent = Intent(context, AgeActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable(ANIME_SETTINGS_EXTRA, animeSettings)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }
}
