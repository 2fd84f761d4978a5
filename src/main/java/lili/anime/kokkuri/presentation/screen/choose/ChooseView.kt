/*
 * Callbacks ChoosePresenter uses to show questions and results and to navigate.
 */
package lili.anime.kokkuri.presentation.screen.choose

interface ChooseView {
    fun goToMenu()

    fun showResult(animeIdList: ArrayList<Int>)

    fun backToYears()

    fun showQuestion(question: String)


}
