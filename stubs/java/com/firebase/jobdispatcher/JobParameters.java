// Stand-in for com.firebase.jobdispatcher.JobParameters (Firebase JobDispatcher, not served by Maven
// here): what a JobService is told about the job it runs.
package com.firebase.jobdispatcher;

public interface JobParameters {

    String getTag();
}
