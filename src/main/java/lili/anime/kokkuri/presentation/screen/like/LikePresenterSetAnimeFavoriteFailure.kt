/*
 * Final error handler for the favorite request; the error is dropped silently.
 */
package lili.anime.kokkuri.presentation.screen.like

import io.reactivex.functions.Consumer

internal object LikePresenterSetAnimeFavoriteFailure : Consumer<Throwable> {
    override fun accept(e: Throwable?) {}
}
