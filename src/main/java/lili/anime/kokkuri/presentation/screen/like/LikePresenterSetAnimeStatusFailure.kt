/*
 * Final error handler for the status request; the error is dropped without effect.
 */
package lili.anime.kokkuri.presentation.screen.like

import io.reactivex.functions.Consumer

internal object LikePresenterSetAnimeStatusFailure : Consumer<Throwable> {
    override fun accept(e: Throwable?) {}
}
