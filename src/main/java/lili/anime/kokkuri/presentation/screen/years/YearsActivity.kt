/*
 * Screen where the user narrows a search by year range, rating range, series kind and age groups
 * before moving on. The activity reads AnimeSettings from its intent and builds a YearsModel from
 * them for YearsPresenter. The presenter answers through the YearsView methods, which fill two
 * text-field pairs, two ranged seek bars and the age grid. Dragging a bar writes its text fields,
 * while Done, focus loss or releasing the bar sends the text to the presenter. The next button
 * copies the fields back into animeSettings; goNext and showNothing then open AgeActivity or
 * ResultActivity. presenter.setView runs before any other presenter call, and clearSubscriptions
 * runs in onDestroy.
 */
package lili.anime.kokkuri.presentation.screen.years

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager

import com.github.guilhe.views.SeekBarRangedView

import kotlinx.android.synthetic.main.activity_years.*

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Age
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.data.Series
import lili.anime.kokkuri.presentation.screen.age.AgeActivity
import lili.anime.kokkuri.presentation.screen.age.AgeAdapter
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.result.ResultActivity
import lili.anime.kokkuri.presentation.screen.years.model.YearsModel
import lili.anime.kokkuri.presentation.utils.Utils
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.setVisible
import lili.anime.kokkuri.presentation.utils.show

class YearsActivity : BaseActivity(), YearsView, TextView.OnEditorActionListener, View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Stops AgeActivity from opening twice, for example on repeated next taps before this screen
     * leaves. goNext sets it and onResume clears it, so navigation works again after coming back.
     */
    private var isNextChecked = false

    /**
     * Each toggle in the age grid goes to the presenter by id. Resetting the label to black undoes
     * the warning colour that goNext applies when no age is chosen.
     */
    private val ageClickListener = object : AgeAdapter.OnAgeAdapterClickListener {
        override fun onAgeAddClick(id: Int, isChecked: Boolean) {
            presenter.changeAgeList(id, isChecked)
            tvChooseAge.setTextColor(ContextCompat.getColor(context, R.color.black))
        }
    }

    private var presenter: YearsPresenter = YearsPresenter()

    /**
     * ageClickListener is declared above this field, so it is already set when the adapter is
     * built during field initialisation.
     */
    private var ageAdapter: AgeAdapter = AgeAdapter(ageClickListener)

    /**
     * The age grid has three columns.
     */
    private var ageLLManager = GridLayoutManager(this, 3)

    /**
     * onCreate replaces this with the settings from the intent, and onNextClick writes the user's
     * choices into that same object.
     */
    private var animeSettings = AnimeSettings()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_years)
        presenter.setView(this)
        // The extra must be present, because a null result cannot be cast to the non-null
        // AnimeSettings and throws. start() always puts it.
        animeSettings = intent.extras?.getSerializable(ANIME_SETTINGS_EXTRA) as AnimeSettings
        rvAges.adapter = ageAdapter
        rvAges.layoutManager = ageLLManager
        rvAges.itemAnimator = DefaultItemAnimator()
        // The saved year and rating ranges and the age list go to the presenter together in one
        // model.
        var yearsModel = YearsModel(
            animeSettings.startYear,
            animeSettings.endYear,
            animeSettings.startRait,
            animeSettings.endRait,
            animeSettings.ages
        )
        presenter.getMins(yearsModel)
        // This runs before setListeners attaches the radio-group listener, so restoring the radios
        // fires no callback. changeSeries sets the list visibility itself.
        changeSeries(animeSettings.series)
        setListeners()
        backToMenu.setOnClickListener(this)
        next.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backToMenu -> presenter.goToMenu()
            R.id.next -> onNextClick()
        }
    }

    private fun setListeners() {
        // onChanging fires during a drag and only rewrites the text fields. onChanged fires
        // afterwards and hands the presenter the text, not the float arguments.
        rvYears.setOnSeekBarRangedChangeListener(object : SeekBarRangedView.OnSeekBarRangedChangeListener {
            override fun onChanged(view: SeekBarRangedView, minValue: Float, maxValue: Float) {
                presenter.changeYearsValues(etYearStart.text.toString(), etYearEnd.text.toString())
            }

            override fun onChanging(view: SeekBarRangedView, minValue: Float, maxValue: Float) {
                etYearStart.setText(view.selectedMinValue.toInt().toString())
                etYearEnd.setText(view.selectedMaxValue.toInt().toString())
            }
        })
        rvRaiting.setOnSeekBarRangedChangeListener(object : SeekBarRangedView.OnSeekBarRangedChangeListener {
            override fun onChanged(view: SeekBarRangedView, minValue: Float, maxValue: Float) {
                presenter.changeRait(etRaitStart.text.toString(), etRaitEnd.text.toString())
            }

            // The seek bar works in hundredths; the text fields show at most 4 characters
            override fun onChanging(view: SeekBarRangedView, minValue: Float, maxValue: Float) {
                // The value is truncated, not rounded. For example, a thumb at 756.5 gives 7.565,
                // which is cut to "7.56", and 1000 gives "10.0".
                etRaitStart.setText((view.selectedMinValue.toDouble() / 100).toString().substring(0, minOf((view.selectedMinValue.toDouble() / 100).toString().length, 4)))
                etRaitEnd.setText((view.selectedMaxValue.toDouble() / 100).toString().substring(0, minOf((view.selectedMaxValue.toDouble() / 100).toString().length, 4)))
            }
        })
        etYearStart.onFocusChangeListener = this
        etYearEnd.onFocusChangeListener = this
        etRaitStart.onFocusChangeListener = this
        etRaitEnd.onFocusChangeListener = this

        etYearStart.setOnEditorActionListener(this)
        etYearEnd.setOnEditorActionListener(this)
        etRaitStart.setOnEditorActionListener(this)
        etRaitEnd.setOnEditorActionListener(this)
        // Choosing rbOne hides the series checkboxes, and any other radio shows them.
        rgSize.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, i: Int) {
                llSerials.setVisible(i != R.id.rbOne)
            }
        })
    }

    override fun showAges(ages: ArrayList<Age>) {
        ageAdapter.changeList(ages)
    }

    /**
     * When the age list is empty, nothing opens and the label takes the anons colour as a prompt.
     */
    override fun goNext(animeSettings: AnimeSettings) {
        if (animeSettings.ages.isNotEmpty()) {
            if (!isNextChecked) {
                isNextChecked = true
                AgeActivity.start(this, animeSettings)
            }
        } else {
            tvChooseAge.setTextColor(ContextCompat.getColor(context, R.color.anons))
        }
    }

    /**
     * Sets the seek bar bounds, not the selected thumbs.
     */
    override fun showYears(startYear: Int, endYear: Int) {
        etYearStart.setText(startYear.toString())
        etYearEnd.setText(endYear.toString())
        rvYears.minValue = startYear.toFloat()
        rvYears.maxValue = endYear.toFloat()
    }

    /**
     * Moves the selected thumbs within the bar's existing bounds and mirrors them in the text
     * fields.
     */
    override fun showYearsRange(startYear: Int, endYear: Int) {
        etYearStart.setText(startYear.toString())
        etYearEnd.setText(endYear.toString())
        rvYears.setSelectedMinValue(startYear.toFloat(), true)
        rvYears.setSelectedMaxValue(endYear.toFloat(), true)
    }

    /**
     * The bar stores ratings times 100, so 7.5 becomes 750.
     */
    override fun showRaiting(startRait: Double, endRait: Double) {
        etRaitStart.setText(startRait.toString())
        etRaitEnd.setText(endRait.toString())
        rvRaiting.minValue = (startRait * 100).toFloat()
        rvRaiting.maxValue = (endRait * 100).toFloat()
    }

    override fun showRaitingRange(startRait: Double, endRait: Double) {
        etRaitStart.setText(startRait.toString())
        etRaitEnd.setText(endRait.toString())
        rvRaiting.setSelectedMinValue((startRait * 100).toFloat(), true)
        rvRaiting.setSelectedMaxValue((endRait * 100).toFloat(), true)
    }

    /**
     * Opens the result screen with an empty list and the current settings.
     */
    override fun showNothing(animeSettings: AnimeSettings) {
        ResultActivity.start(this, ArrayList(), animeSettings)
    }

    override fun showLoader(isShow: Boolean) {
        loader.setVisible(isShow)
    }

    override fun goToMenu() {
        MainActivity.start(this)
    }

    /**
     * The fields are parsed directly, so empty or non-numeric text throws NumberFormatException.
     * For series, rbOne gives Series(true, false, false); otherwise the first flag follows rbAny.
     * For example, rbSerial with only cbMany checked gives Series(false, false, true).
     */
    private fun onNextClick() {
        animeSettings.startYear = etYearStart.text.toString().toInt()
        animeSettings.endYear = etYearEnd.text.toString().toInt()
        animeSettings.startRait = etRaitStart.text.toString().toDouble()
        animeSettings.endRait = etRaitEnd.text.toString().toDouble()
        animeSettings.series = if (rbOne.isChecked) Series(true, false, false) else Series(rbAny.isChecked, cbSome.isChecked, cbMany.isChecked)
        presenter.goNext(animeSettings)
    }

    /**
     * Only the Done action is handled, and both fields of the edited pair are sent together.
     * Returning true consumes the action; any other action returns false so default handling
     * continues.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            when (v?.id) {
                R.id.etYearStart -> presenter.changeYears(etYearStart.text.toString(), etYearEnd.text.toString())
                R.id.etYearEnd -> presenter.changeYears(etYearStart.text.toString(), etYearEnd.text.toString())
                R.id.etRaitStart -> presenter.changeRaiting(etRaitStart.text.toString(), etRaitEnd.text.toString())
                R.id.etRaitEnd -> presenter.changeRaiting(etRaitStart.text.toString(), etRaitEnd.text.toString())
            }
            Utils.hideKeyboard(this)
            return true
        }
        return false
    }

    /**
     * isOne combined with isSome or isMany selects rbAny. isOne alone selects rbOne and hides the
     * list, and no isOne selects rbSerial. For example, Series(true, false, true) checks rbAny,
     * leaves cbSome unchecked, checks cbMany and shows the list.
     */
    private fun changeSeries(series: Series) {
        if (series.isOne) {
            if (series.isSome) {
                rbAny.isChecked = true
                cbSome.isChecked = true
                llSerials.show()
                cbMany.isChecked = series.isMany
            } else if (series.isMany) {
                rbAny.isChecked = true
                cbSome.isChecked = false
                cbMany.isChecked = true
                llSerials.show()
            } else {
                rbOne.isChecked = true
                llSerials.hide()
            }
        } else {
            rbSerial.isChecked = true
            llSerials.show()
            if (series.isSome) {
                cbSome.isChecked = true
                cbMany.isChecked = series.isMany
            } else {
                cbSome.isChecked = false
                if (series.isMany) {
                    cbMany.isChecked = true
                }
            }
        }
    }

    /**
     * Subscriptions are cleared after the activity is torn down, so their results no longer reach
     * this view.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.clearSubscriptions()
    }

    /**
     * Applies a whole model: text, bounds and selected thumbs for both bars, with ratings scaled
     * by 100, plus the age list.
     */
    override fun updateUi(model: YearsModel) {
        etYearStart.setText(model.startYear.toString())
        etYearEnd.setText(model.endYear.toString())
        rvYears.minValue = model.minYear.toFloat()
        rvYears.setSelectedMinValue(model.startYear.toFloat(), true)
        rvYears.maxValue = model.maxYear.toFloat()
        rvYears.setSelectedMaxValue(model.endYear.toFloat(), true)
        etRaitStart.setText(model.startRait.toString())
        etRaitEnd.setText(model.endRait.toString())
        rvRaiting.minValue = (model.minRait * 100).toFloat()
        rvRaiting.setSelectedMinValue((model.startRait * 100).toFloat(), true)
        rvRaiting.maxValue = (model.maxRait * 100).toFloat()
        rvRaiting.setSelectedMaxValue((model.endRait * 100).toFloat(), true)
        ageAdapter.changeList(model.ages)
    }

    /**
     * Allows the next button to navigate again after returning from a later screen.
     */
    override fun onResume() {
        super.onResume()
        isNextChecked = false
    }

    /**
     * super is not called, so back opens the main menu instead of simply finishing this screen.
     */
    override fun onBackPressed() {
        MainActivity.start(this)
    }

    /**
     * Losing focus commits the text the same way Done does, so edits made without pressing Done
     * still reach the presenter.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            when (v?.id) {
                R.id.etYearStart -> presenter.changeYears(etYearStart.text.toString(), etYearEnd.text.toString())
                R.id.etYearEnd -> presenter.changeYears(etYearStart.text.toString(), etYearEnd.text.toString())
                R.id.etRaitStart -> presenter.changeRaiting(etRaitStart.text.toString(), etRaitEnd.text.toString())
                R.id.etRaitEnd -> presenter.changeRaiting(etRaitStart.text.toString(), etRaitEnd.text.toString())
            }
        }
    }

    companion object {
        const val ANIME_SETTINGS_EXTRA = "ANIME_SETTINGS"

        @JvmStatic
        fun start(context: Context, animeSettings: AnimeSettings) {
            val intent = Intent(context, YearsActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable(ANIME_SETTINGS_EXTRA, animeSettings)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }
}
