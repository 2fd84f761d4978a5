/*
 * Callbacks for ending the splash and toggling its loader.
 */
package lili.anime.kokkuri.presentation.screen.splash

interface SplashView {
    fun finishSplash()
    fun showLoader(isShow: Boolean)
}
