/*
 * Runs in doOnError for the status request and leaves the error unused.
 */
package lili.anime.kokkuri.presentation.screen.like

import io.reactivex.functions.Consumer

internal object LikePresenterSetAnimeStatusErrorLog : Consumer<Throwable> {
    override fun accept(e: Throwable?) {}
}
