/*
 * Callbacks AgePresenter uses to show choices, continue with the selected ids, skip an empty
 * screen or return to the menu.
 */
package lili.anime.kokkuri.presentation.screen.age

import lili.anime.kokkuri.data.Base
import lili.anime.kokkuri.data.Status

interface AgeView {
    fun showAges(bases: List<Base>, statuses: List<Status>)

    fun goNext(bases: ArrayList<Int>, statuses: ArrayList<Int>)
    fun showNothing(bases: ArrayList<Int>, statuses: ArrayList<Int>)
    fun goToMenu()
}
