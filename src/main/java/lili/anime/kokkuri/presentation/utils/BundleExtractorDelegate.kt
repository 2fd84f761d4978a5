/*
 * Lazily reads a Fragment argument the first time the property is accessed, then caches it. A
 * later assignment replaces the cached value. argument() supplies the initializer: it looks up the
 * key, falls back to the default, and rejects a value of the wrong reified type.
 */
package lili.anime.kokkuri.presentation.utils

import android.os.Bundle

import androidx.fragment.app.Fragment

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class BundleExtractorDelegate<in R, T>(
    private val initializer: (R) -> T
) : ReadWriteProperty<R, T> {
    /**
     * The EMPTY sentinel tells "not read yet" apart from a cached null, so a null result is
     * computed only once.
     */
    private var value: Any? = EMPTY

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        this.value = value
    }

    override fun getValue(thisRef: R, property: KProperty<*>): T {
        if (value == EMPTY)
            value = initializer(thisRef)
        return value as T
    }

    // Marks a value that has not been initialized yet
    private object EMPTY
}

inline fun <reified T> argument(
    key: String,
    defaultValue: T? = null
): ReadWriteProperty<Fragment, T> {
    return BundleExtractorDelegate { fragment ->
        val value = fragment.arguments?.get(key) ?: defaultValue
        // A null value skips the type check; only a present value of another class throws.
        if (value != null && value !is T) {
            throw ClassCastException("Property $key has different class type")
        }
        value as T
    }

}

/**
 * Same lookup as argument() but for any Bundle, without caching and with a nullable result.
 */
private inline fun <reified T> extractFromBundle(bundle: Bundle?, key: String, defaultValue: T? = null): T? {
    val value = bundle?.get(key) ?: defaultValue
    if (value != null && value !is T) {
        throw ClassCastException("Property $key has different class type")
    }
    return value as T?
}
