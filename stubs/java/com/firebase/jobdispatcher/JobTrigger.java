// Stand-in for com.firebase.jobdispatcher.JobTrigger (Firebase JobDispatcher, not served by Maven
// here): when a job may run, as a window in seconds from scheduling.
package com.firebase.jobdispatcher;

public class JobTrigger {

    private final int windowStart;
    private final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public int getWindowStart() {
        return windowStart;
    }

    public int getWindowEnd() {
        return windowEnd;
    }
}
