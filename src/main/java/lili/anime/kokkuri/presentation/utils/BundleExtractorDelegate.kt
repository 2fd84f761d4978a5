package lili.anime.kokkuri.presentation.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class BundleExtractorDelegate<in R, T>(
    private val initializer: (R) -> T
) : ReadWriteProperty<R, T> {
    private var value: Any? = EMPTY

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        this.value = value
    }

    /**
     * The initializer runs on the first read only, and a null result is cached too. A setValue
     * before the first read means it never runs.
     */
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        if (value == EMPTY)
            value = initializer(thisRef)
        return value as T
    }

    // Marks a value that has not been initialized yet
    private object EMPTY
}
