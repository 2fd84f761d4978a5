/*
 * Resolves color resources to ARGB ints through the application context held by App.instance, so
 * callers need no Context of their own.
 */
package lili.anime.kokkuri.presentation.utils

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.application.App

object ColorUtil {

    @ColorInt
    fun getMainColor(): Int{
        return getColor(R.color.colorPrimary)
    }

    @ColorInt
    fun getColor(id: Int): Int {
        return ContextCompat.getColor(App.instance.applicationContext, id)
    }
}
