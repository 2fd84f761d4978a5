package lili.anime.kokkuri.presentation.screen.base

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Holds the screen's view and the subscriptions made for it, so the screen can drop them together.
 */
abstract class BasePresenter<V : Any> {

    protected lateinit var mView: V

    private val subscriptions = CompositeDisposable()

    fun setView(view: V) {
        mView = view
    }

    fun connect(d: Disposable?) {
        d?.let { subscriptions.add(it) }
    }

    fun clearSubscriptions() {
        subscriptions.clear()
    }
}
