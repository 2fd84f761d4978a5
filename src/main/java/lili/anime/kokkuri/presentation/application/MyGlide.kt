/*
 * Registers an app-level Glide module whose applyOptions only defers to the base, leaving Glide's
 * default builder options unchanged.
 */
package lili.anime.kokkuri.presentation.application

import android.content.Context

import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.module.AppGlideModule

class MyGlide : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)
    }
}
