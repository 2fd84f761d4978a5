// Stand-in for com.firebase.jobdispatcher.Driver (Firebase JobDispatcher, not served by Maven here):
// the scheduler back end a FirebaseJobDispatcher hands its jobs to.
package com.firebase.jobdispatcher;

public interface Driver {

    /** Returns 0 when the job is scheduled, another value when it cannot be. */
    int schedule(Job job);

    /** Returns 0 when every job is cancelled. */
    int cancelAll();
}
