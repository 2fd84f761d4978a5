/*
 * Screen contract that YearsPresenter drives: it receives the loaded model, clamped year and
 * rating ranges, loading state and navigation requests, with AnimeSettings carried to the next or
 * empty screen.
 */
package lili.anime.kokkuri.presentation.screen.years

import lili.anime.kokkuri.data.Age
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.presentation.screen.years.model.YearsModel

interface YearsView {
    fun showAges(ages: ArrayList<Age>)
    fun goToMenu()
    fun showNothing(animeSettings: AnimeSettings)
    fun showRaiting(startRait: Double, endRait: Double)
    fun showYears(startYear: Int, endYear: Int)
    fun showYearsRange(startYear: Int, endYear: Int)
    fun showRaitingRange(startRait: Double, endRait: Double)
    fun goNext(animeSettings: AnimeSettings)
    fun updateUi(model: YearsModel)
    fun showLoader(isShow: Boolean)
}
