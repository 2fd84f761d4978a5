/*
 * Callback contract for reacting to a tapped word, passed as a string.
 */
package lili.anime.kokkuri.presentation.screen.clicklisteners

interface WordClickListener {

    fun onWordClicked(word: String)
}
