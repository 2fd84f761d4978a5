/*
 * An RxJava observable source of age lists whose subscribe does nothing, so observers receive
 * nothing.
 */
package lili.anime.kokkuri.data.database

import io.reactivex.ObservableSource
import io.reactivex.Observer
import lili.anime.kokkuri.data.Age

internal object AllAgesSource : ObservableSource<ArrayList<Age>> {
    override fun subscribe(observer: Observer<in ArrayList<Age>>) {}
}
