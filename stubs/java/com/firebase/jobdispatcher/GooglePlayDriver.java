// Stand-in for com.firebase.jobdispatcher.GooglePlayDriver (Firebase JobDispatcher, not served by
// Maven here), which hands jobs to Play services' scheduler. This one keeps the jobs in memory and
// runs one when asked (runJob): it creates the job's JobService on the given context and starts it.
// Time windows and constraints are stored but not acted on.
package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GooglePlayDriver implements Driver {

    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_BAD_JOB = 1;

    private final Context context;
    private final Map<String, Job> scheduled = new LinkedHashMap<>();
    private final Map<String, Running> running = new HashMap<>();

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public synchronized int schedule(Job job) {
        if (job.tag == null || job.service == null) {
            return RESULT_BAD_JOB;
        }
        // A job with the same tag is kept unless the new one asks to replace it.
        if (job.replaceCurrent || !scheduled.containsKey(job.tag)) {
            scheduled.put(job.tag, job);
        }
        return RESULT_SUCCESS;
    }

    @Override
    public int cancelAll() {
        List<Running> stopped;
        synchronized (this) {
            scheduled.clear();
            stopped = new ArrayList<>(running.values());
            running.clear();
        }
        for (Running r : stopped) {
            r.service.onStopJob(r.job);
        }
        return RESULT_SUCCESS;
    }

    /** The jobs now scheduled, in scheduling order. */
    public synchronized List<Job> getScheduledJobs() {
        return new ArrayList<>(scheduled.values());
    }

    /**
     * Runs the scheduled job with this tag now: creates its JobService, calls onCreate and
     * onStartJob. Returns onStartJob's answer (true: work goes on until jobFinished), or false if
     * no such job is scheduled or it is already running.
     */
    public boolean runJob(String tag) {
        Running r;
        synchronized (this) {
            Job job = scheduled.get(tag);
            if (job == null || running.containsKey(tag)) {
                return false;
            }
            JobService service;
            try {
                service = job.service.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + job.service.getName(), e);
            }
            service.attach(context, this);
            r = new Running(job, service);
            running.put(tag, r);
        }
        r.service.onCreate();
        boolean workGoesOn = r.service.onStartJob(r.job);
        if (!workGoesOn) {
            jobFinished(r.service, r.job, false);
        }
        return workGoesOn;
    }

    /** Ends a run; only the first call for a run counts. A finished one-off job is dropped. */
    synchronized void jobFinished(JobService service, JobParameters params, boolean needsReschedule) {
        Running r = running.get(params.getTag());
        if (r == null || r.service != service) {
            return;
        }
        running.remove(params.getTag());
        if (!r.job.recurring && !needsReschedule && scheduled.get(r.job.tag) == r.job) {
            scheduled.remove(r.job.tag);
        }
    }

    private static final class Running {
        final Job job;
        final JobService service;

        Running(Job job, JobService service) {
            this.job = job;
            this.service = service;
        }
    }
}
