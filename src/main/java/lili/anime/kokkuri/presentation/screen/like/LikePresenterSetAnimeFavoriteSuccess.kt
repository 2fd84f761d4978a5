/*
 * Takes the response of a successful favorite request and ignores it entirely.
 */
package lili.anime.kokkuri.presentation.screen.like

import io.reactivex.functions.Consumer
import lili.anime.kokkuri.data.api.model.SimpleResponse

internal object LikePresenterSetAnimeFavoriteSuccess : Consumer<SimpleResponse> {
    override fun accept(response: SimpleResponse?) {}
}
