/*
 * Top-level helpers for Android views, dp/px conversion, string normalization, date shifting and
 * MD5 hex digests. Dp/px conversion reads its density from the shared mutable displayMetrics on
 * every call, so reassigning it changes all later conversions. Several functions have JVM-named
 * twins so that Java callers get distinct, non-clashing static names.
 */
package lili.anime.kokkuri.presentation.utils

import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import androidx.annotation.IdRes
import androidx.core.view.ViewCompat
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Date
import kotlin.text.Charsets
import kotlin.text.Regex

/**
 * Starts as the system display metrics; scale reads this value on each call rather than caching
 * it.
 */
var displayMetrics = Resources.getSystem().displayMetrics

private val scale: Float
    get() = displayMetrics.density

// Lowercases, strips everything but latin/cyrillic letters and digits, and folds "\u0451" and "\u044d" into "\u0435"
val String.normalize: String
    get() = Regex("[^A-Za-z\u0410-\u04510-9]+").replace(toLowerCase(), "")
        .let { Regex("\u0451").replace(it, "\u0435") }
        .let { Regex("\u044d").replace(it, "\u0435") }

// Same as normalize, but only "\u0451" is folded into "\u0435"
val String.normalizeWithoutE: String
    get() = Regex("[^A-Za-z\u0410-\u04510-9]+").replace(toLowerCase(), "")
        .let { Regex("\u0451").replace(it, "\u0435") }

/**
 * The property getter normalize already compiles to a static getNormalize(String), so these JVM
 * names prevent signature clashes.
 */
@JvmName("normalizeOf")
fun getNormalize(s: String): String = s.normalize

@JvmName("normalizeWithoutEOf")
fun getNormalizeWithoutE(s: String): String = s.normalizeWithoutE

@JvmName("normalizeFun")
fun String.getNormalize(): String = normalize

@JvmName("normalizeWithoutEFun")
fun String.getNormalizeWithoutE(): String = normalizeWithoutE

@JvmName("displayMetricsFun")
fun getDisplayMetrics(): DisplayMetrics = displayMetrics

@JvmName("dpOf")
fun getDp(value: Int): Int = value.getDp()

fun Int.getDp(): Int = toFloat().getDp()

/**
 * Adding 0.5 before truncation rounds positive results half up, e.g. 10 at density 2.75 gives 27.5
 * + 0.5 = 28.
 */
fun Float.getDp() = (this * scale + 0.5).toInt()

fun Number.dp2px(): Int = toFloat().getDp()

/**
 * Truncates without rounding, e.g. 28 at density 2.75 gives 10.18, which becomes 10.
 */
fun Int.px2dp() = (this / scale).toInt()

fun Date.minusDay(daysCount: Int): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    // Calendar carries month and year boundaries, so shifting by 1 from the first of a month lands
    // on the previous month's last day.
    cal.add(Calendar.DATE, daysCount * -1)
    return cal.time
}

fun Date.plusDay(daysCount: Int): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal.add(Calendar.DATE, daysCount)
    return cal.time
}

@Throws(NoSuchAlgorithmException::class)
fun String.toMd5Hash(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
    val result = StringBuilder(bytes.size * 2)
    bytes.forEach {
        val i = it.toInt()
        // The mask undoes sign extension of the byte, e.g. byte -1 becomes -1 after the shift, and
        // masking with 0x0f gives 15, so 'F' is appended.
        result.append("0123456789ABCDEF"[i shr 4 and 0x0f])
        result.append("0123456789ABCDEF"[i and 0x0f])
    }
    return result.toString()
}

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun View.hideAnimation() {
    animate()
        .setDuration(250)
        .alpha(0.1f)
        .scaleX(0.1f)
        .scaleY(0.1f)
        .withEndAction {
            // INVISIBLE keeps the layout space, and alpha and scale stay at 0.1 until
            // showAnimation restores them to 1.
            visibility = View.INVISIBLE
        }
}

fun View.showAnimation() {
    animate()
        .setDuration(250)
        .alpha(1.0f)
        .scaleX(1.0f)
        .scaleY(1.0f)
        .withStartAction {
            // Visibility is set before the animation starts so the growth from the hidden state
            // can be seen.
            visibility = View.VISIBLE
        }
}

/**
 * On a null receiver nothing happens and the call returns null.
 */
fun View?.show() = this?.run { visibility = View.VISIBLE }

fun View?.hide() = this?.run { visibility = View.GONE }

@JvmName("showView")
fun show(v: View) = v.show()

@JvmName("hideView")
fun hide(v: View) = v.hide()

@JvmName("setVisibleView")
fun setVisible(v: View, visible: Boolean) = v.setVisible(visible)

fun View?.conceal() = this?.run { visibility = View.INVISIBLE }

fun <T: View> View.requireView(@IdRes id: Int): T {
    // T is inferred at the call site, and requireViewById throws if no view has this id.
    return ViewCompat.requireViewById(this, id)
}
