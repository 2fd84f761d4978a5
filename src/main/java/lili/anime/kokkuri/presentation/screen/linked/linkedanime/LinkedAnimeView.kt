/*
 * Receives the filtered anime list the presenter wants the screen to display.
 */
package lili.anime.kokkuri.presentation.screen.linked.linkedanime

import lili.anime.kokkuri.data.Anime

interface LinkedAnimeView {

    fun showList(list: ArrayList<Anime>)
}
