/*
 * Small Android helpers: hiding the soft keyboard, checking for a connected active network, and
 * reading a failed Retrofit call's error body as a RequestStatus through Gson.
 */
package lili.anime.kokkuri.presentation.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.inputmethod.InputMethodManager

import com.google.gson.Gson

import lili.anime.kokkuri.data.api.model.RequestStatus

import retrofit2.HttpException

object Utils {

    fun hideKeyboard(activity: Activity?) {
        // With no focused view there is no window token to pass, so nothing is hidden.
        val view = activity?.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hasConnection(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * Reads the server's {code, message} body of a failed HTTP call; null when there is none.
     */
    fun tryGetErrorMessage(error: Throwable): RequestStatus? {
        // Non-HTTP errors and responses without an error body return null here; malformed JSON is
        // caught below and also gives null.
        val body = (error as? HttpException)?.response()?.errorBody()?.string() ?: return null
        return try {
            Gson().fromJson(body, RequestStatus::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
