// Stand-in for com.firebase.jobdispatcher.JobService (Firebase JobDispatcher, not served by Maven
// here): the Service a job runs in. GooglePlayDriver creates it, calls onStartJob, and learns from
// jobFinished that the work is over.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    private GooglePlayDriver driver;

    /** Returns true if work goes on in the background until jobFinished is called. */
    public abstract boolean onStartJob(JobParameters job);

    /** Returns true if the stopped job should run again. */
    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (driver != null) {
            driver.jobFinished(this, job, needsReschedule);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void attach(Context context, GooglePlayDriver driver) {
        attachBaseContext(context);
        this.driver = driver;
    }
}
