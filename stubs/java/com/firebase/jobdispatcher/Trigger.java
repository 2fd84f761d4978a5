// Stand-in for com.firebase.jobdispatcher.Trigger (Firebase JobDispatcher, not served by Maven here):
// makes JobTriggers.
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {
    }

    /** A job due between windowStart and windowEnd seconds from now. */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger(windowStart, windowEnd);
    }
}
