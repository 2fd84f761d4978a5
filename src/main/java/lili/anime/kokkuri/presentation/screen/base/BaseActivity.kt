/*
 * Base screen that keeps the display on, shows counted interstitial ads and zoomable image
 * dialogs, and sends the back key through an overridable hook. Back first closes an open zoom
 * dialog held in zoomImageDialog and finishes the activity only when none is open; subclasses
 * change this by overriding onAfterBackPressed or onBackPressed.
 */
package lili.anime.kokkuri.presentation.screen.base

import android.content.Context
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.dialog.ZoomImageDialog
import lili.anime.kokkuri.presentation.utils.Utils

open class BaseActivity : AppCompatActivity() {

    /**
     * Refers to the activity itself unless a subclass reassigns it.
     */
    var context: Context = this
        protected set

    protected var zoomImageDialog: ZoomImageDialog? = null


    protected var mInterstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window carries the flag from creation and the screen
        // stays lit while this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
    }


    /**
     * Each call creates and loads a fresh interstitial and increments App.aboutShowCount. The ad
     * is displayed from onAdLoaded only when the counter exceeds App.adShowConst, and showing it
     * resets the counter to 0; for example, with adShowConst 2 the counter must reach 3.
     */
    protected fun showAd() {
        mInterstitialAd = InterstitialAd(this)

        mInterstitialAd?.adUnitId = App.adShowSource
        mInterstitialAd?.loadAd(AdRequest.Builder().build())

        mInterstitialAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (App.aboutShowCount > App.adShowConst) {
                    App.aboutShowCount = 0
                    mInterstitialAd?.show()
                }
            }

            override fun onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            override fun onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // Code to be executed when an ad request fails.
            }
        }

        App.aboutShowCount++
    }



    protected fun showZoomImage(image: String) {
        zoomImageDialog = ZoomImageDialog.Builder(this, supportFragmentManager)
                .setUrl(image)
                .show()
    }

    protected fun showZoomImage(url: ArrayList<String>, index: Int) {
        zoomImageDialog = ZoomImageDialog.Builder(this, supportFragmentManager)
                .setUrls(url).setPhotoIndex(index)
                .show()
    }

    override fun onBackPressed() {
        onAfterBackPressed()
    }

    /**
     * onBackPressed does not call super, so this dismiss-or-finish choice is the only back
     * handling unless a subclass overrides it.
     */
    protected open fun onAfterBackPressed() {
        if (zoomImageDialog != null) {
            zoomImageDialog?.dismiss()
            zoomImageDialog = null
        } else {
            finish()
        }


    }

    fun hideKeyboard() {
        Utils.hideKeyboard(this)
    }
}
