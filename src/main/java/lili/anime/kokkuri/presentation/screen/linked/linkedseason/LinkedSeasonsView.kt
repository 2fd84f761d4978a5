/*
 * Receives the filtered, sorted season list the presenter wants shown.
 */
package lili.anime.kokkuri.presentation.screen.linked.linkedseason

import lili.anime.kokkuri.data.Season

interface LinkedSeasonsView {
    fun showList(list: ArrayList<Season>)

}
