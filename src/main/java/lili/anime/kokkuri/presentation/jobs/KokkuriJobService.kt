package lili.anime.kokkuri.presentation.jobs

import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class KokkuriJobService: JobService() {

    private var mDisposable: Disposable? = null

    override fun onStopJob(job: JobParameters): Boolean {
        if (mDisposable != null) {
            mDisposable?.dispose()
            mDisposable = null
        }
        // False means a stopped job is not rescheduled.
        return false
    }

    override fun onStartJob(job: JobParameters): Boolean {
        // An unknown tag returns false, telling the dispatcher no work is pending.
        val baseJob = KokkuriJobCreate.create(job) ?: return false
        // Disposing from onStopJob sets the job's cancel flag. A result reports completion once,
        // asking for a retry only on RETRY; an error reports it without retry.
        mDisposable = Single.fromCallable{baseJob.run(applicationContext, job)}
                .doOnDispose {baseJob.cancel()}
                .doOnError {
                    jobFinished(job, false)
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .subscribe({
                    jobFinished(job, it != null && it == RETRY)
                }, {
                    it.printStackTrace()
                })
        // True means work continues in the background until jobFinished is called.
        return true
    }

}
