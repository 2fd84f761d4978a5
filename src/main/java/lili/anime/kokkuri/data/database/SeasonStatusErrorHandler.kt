/*
 * An RxJava error consumer that accepts any throwable and ignores it.
 */
package lili.anime.kokkuri.data.database

import io.reactivex.functions.Consumer

internal object SeasonStatusErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable?) {}
}
