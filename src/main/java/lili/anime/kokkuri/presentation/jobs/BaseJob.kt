/*
 * Base for tag-selected background jobs: subclasses implement run, returning a result code, and
 * cancel only raises isCancel.
 */
package lili.anime.kokkuri.presentation.jobs

import android.content.Context
import com.firebase.jobdispatcher.JobParameters

abstract class BaseJob {
    var isCancel = false
    @KokkuriJobResult
    @Throws(Exception::class)
    abstract fun run(context: Context, parameters: JobParameters): Int
    fun cancel() {
        isCancel = true
    }
}
