// Stand-in for com.firebase.jobdispatcher.RetryStrategy (Firebase JobDispatcher, not served by Maven
// here): only the default strategy the app names; this stand-in's driver retries by keeping the job.
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
