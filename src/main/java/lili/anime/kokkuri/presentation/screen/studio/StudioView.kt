/*
 * Contract StudioPresenter uses to display season lists; also declares a loader toggle.
 */
package lili.anime.kokkuri.presentation.screen.studio

import lili.anime.kokkuri.data.Season

interface StudioView {

    fun showList(list: ArrayList<Season>)

    fun showLoader(isShow: Boolean)

}
