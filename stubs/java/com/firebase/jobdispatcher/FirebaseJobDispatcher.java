// Stand-in for com.firebase.jobdispatcher.FirebaseJobDispatcher (Firebase JobDispatcher, not served by
// Maven here): builds jobs and passes them to its Driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    /** The driver given to the constructor (tests reach the GooglePlayDriver through it). */
    public Driver getDriver() {
        return driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Returns the driver's result: 0 when scheduled. */
    public int schedule(Job job) {
        return driver.schedule(job);
    }

    /** Like schedule, but a failure throws instead of returning a code. */
    public void mustSchedule(Job job) {
        int result = schedule(job);
        if (result != 0) {
            throw new RuntimeException("Job " + job.getTag() + " could not be scheduled (result " + result + ")");
        }
    }

    public int cancelAll() {
        return driver.cancelAll();
    }
}
