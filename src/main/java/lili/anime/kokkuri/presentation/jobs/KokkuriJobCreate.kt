/*
 * Maps a dispatcher job's tag to a new BaseJob. RecommendJob.TAG and OtherDummyJob.TAG are
 * recognized, and any other tag yields null.
 */
package lili.anime.kokkuri.presentation.jobs

import com.firebase.jobdispatcher.JobParameters

class KokkuriJobCreate {
    companion object {
        fun create(parameters: JobParameters): BaseJob? {
            return when(parameters.tag) {
                RecommendJob.TAG -> RecommendJob()
                OtherDummyJob.TAG -> OtherDummyJob()
                else -> null
            }
        }
    }
}
