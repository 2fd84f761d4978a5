/*
 * Swallows errors from the season status request, doing nothing with them.
 */
package lili.anime.kokkuri.presentation.screen.like

import io.reactivex.functions.Consumer

internal object LikePresenterChangeSeasonStatusFailure : Consumer<Throwable> {
    override fun accept(e: Throwable?) {}
}
