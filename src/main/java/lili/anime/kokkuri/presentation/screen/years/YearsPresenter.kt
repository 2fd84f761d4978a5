/*
 * Drives the years screen: it makes sure the shared anime data is loaded, fills a YearsModel with
 * the year range, rating range and age list from App.databaseAccess, then passes results to a
 * YearsView and tracks the user's range and age choices. getMins is the entry point. When
 * App.allAnime is empty it calls getAllAnimeMap, whose callbacks call getMins again, so the two
 * alternate until data appears or two reloads are spent. Once the model is filled on a background
 * thread, start applies earlier age choices and default bounds on the main thread before updateUi.
 * The stored model is the one the change methods later edit and goNext reads.
 */
package lili.anime.kokkuri.presentation.screen.years

import android.annotation.SuppressLint
import android.util.Log

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import lili.anime.kokkuri.data.Age
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.screen.years.model.YearsModel

class YearsPresenter : BasePresenter<YearsView>() {
    private var model: YearsModel = YearsModel()
    /**
     * Counts reloads requested by getMins and is compared against 2 there.
     */
    private var refreshListCount = 0

    fun getMins(model: YearsModel) {
        // Both success and failure of getAllAnimeMap come back here, so this counter is what ends
        // the loop: if the data is still empty on the third call, nothing is shown.
        if (App.allAnime.isEmpty()) {
            // Reload the anime data at most twice before giving up
            if (refreshListCount < 2) {
                refreshListCount++
                getAllAnimeMap(model)
            } else {
                showNothing()
            }
        } else {
            mView.showLoader(true)
            // Kept so that changeRaiting, changeYears, changeAgeList and goNext work on the same
            // instance that is filled below.
            this.model = model
            connect(
                    App.databaseAccess.getStartYear()
                            .concatMap { minYear: Int ->
                                model.minYear = minYear
                                Observable.just(model)
                            }
                            .concatMap { yearsModel: YearsModel ->
                                yearsModel.maxYear = App.databaseAccess.getEndYear().toFuture().get()
                                Observable.just(yearsModel)
                            }
                            .concatMap { yearsModel: YearsModel ->
                                yearsModel.minRait = App.databaseAccess.getStartRait().toFuture().get()
                                Observable.just(yearsModel)
                            }
                            .concatMap { yearsModel: YearsModel ->
                                yearsModel.maxRait = App.databaseAccess.getEndRait().toFuture().get()
                                Observable.just(yearsModel)
                            }
                            .concatMap { yearsModel: YearsModel ->
                                yearsModel.ages = App.databaseAccess.getAllAges().toFuture().get()
                                Observable.just(yearsModel)
                            }
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ loadedModel ->
                                mView.showLoader(false)
                                start(loadedModel)
                            }, {
                                // On failure only the loader is hidden, and the view receives no
                                // model.
                                mView.showLoader(false)
                            })
            )
        }
    }

    private fun showNothing() {
        mView.showNothing(AnimeSettings())
    }

    fun start(model: YearsModel) {
        Log.e("-===>", "start")
        // With no earlier selection, the ages keep the isChecked they came with. Otherwise an age
        // is checked only if its age value appears among the non-null choosedAges.
        if (model.choosedAges.isNotEmpty()) {
            for (age in model.ages) {
                age.isChecked = false
                for (choosedAge in model.choosedAges) {
                    if ((choosedAge != null) && (age.age == choosedAge)) {
                        age.isChecked = true
                        break
                    }
                }
            }
        }
        // A zero in any bound counts as missing data.
        if ((model.minYear == 0) || (model.maxYear == 0) || (model.minRait == 0.0) || (model.maxRait == 0.0)) {
            showNothing()
        } else {
            // Default bounds are replaced by the real database range
            if (model.startYear == 1900) {
                // For example, startYear 1900 with minYear 1963 becomes 1963, while a user-chosen
                // 1980 stays.
                model.startYear = model.minYear
            }
            if (model.endYear == 2100) {
                model.endYear = model.maxYear
            }
            if (model.startRait == 1.0) {
                model.startRait = model.minRait
            }
            if (model.endRait == 10.0) {
                model.endRait = model.maxRait
            }
            mView.updateUi(model)
        }
    }

    @SuppressLint("CheckResult")
    fun getAllAnimeMap(model: YearsModel) {
        mView.showLoader(true)
        // Replacements, all anime and seasons load in sequence, and each flatMap ignores the
        // previous result. The returned Disposable is not kept, which the CheckResult suppression
        // silences.
        App.databaseAccess.getReplacementsObservable()
                .flatMap { replacements: HashMap<String, String> ->
                    App.databaseAccess.getAllAnimeObservable()
                }
                .flatMap { success: Boolean ->
                    App.databaseAccess.getAllSeasonsObservable()
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { success: Boolean ->
                            mView.showLoader(false)
                            getMins(model)
                        },
                        { error: Throwable ->
                            mView.showLoader(false)
                            getMins(model)
                        }
                )
    }

    fun goToMenu() {
        // Clears the shared year and age lists before leaving.
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }

    fun changeRaiting(sStart: String, sEnd: String) {
        if (model.isMinEmpty()) return

        // Blank input keeps the current bound.
        var start: Double = if (sStart.isNotEmpty()) sStart.toDouble() else model.startRait
        var end: Double = if (sEnd.isNotEmpty()) sEnd.toDouble() else model.endRait

        // True when the start field was edited, so on a crossed range the edited side wins. With
        // range 1–10 and stored 5–7, start "8" pushes end to 8, while a blank start with end "3"
        // pulls start down to 3.
        val signStart: Boolean = start != model.startRait

        if (start < model.minRait) start = model.minRait
        if (start > model.maxRait) start = model.maxRait

        if (end < model.minRait) end = model.minRait
        if (end > model.maxRait) end = model.maxRait

        if (start > end) {
            if (signStart) end = start
            else start = end
        }

        model.startRait = start
        model.endRait = end

        mView.showRaitingRange(start, end)

    }

    fun changeYears(sStart: String, sEnd: String) {
        if (model.isMinEmpty()) return

        var start: Int = if (sStart.isNotEmpty()) sStart.toInt() else model.startYear
        var end: Int = if (sEnd.isNotEmpty()) sEnd.toInt() else model.endYear

        val signStart: Boolean = start != model.startYear

        if (start < model.minYear) start = model.minYear
        if (start > model.maxYear) start = model.maxYear

        if (end < model.minYear) end = model.minYear
        if (end > model.maxYear) end = model.maxYear

        if (start > end) {
            if (signStart) end = start
            else start = end
        }

        // Uses the same clamping as changeRaiting, but the result is only shown; changeYearsValues
        // is what writes the years into the model.
        mView.showYearsRange(start, end)
    }

    fun changeYearsValues(start: String, end: String) {
        if (start.isNotEmpty()) model.startYear = start.toInt()
        if (end.isNotEmpty()) model.endYear = end.toInt()
    }

    fun changeRait(start: String, end: String) {
        // Stores the raw values without clamping to the database range.
        if (start.isNotEmpty()) model.startRait = start.toDouble()
        if (end.isNotEmpty()) model.endRait = end.toDouble()
    }

    fun changeAgeList(id: Int, isChecked: Boolean) {
        for (age in model.ages) {
            // Updates every age with that id, not just the first one.
            if (age.id == id) age.isChecked = isChecked
        }
    }

    fun goNext(animeSettings: AnimeSettings) {
        val ageList = arrayListOf<Int>()
        for (age in model.ages) {
            // Collects the numeric age values of checked entries, not their ids.
            if (age.isChecked) ageList.add(age.age)
        }
        animeSettings.ages = ageList
        mView.goNext(animeSettings)
    }

}
