// Stand-in for com.firebase.jobdispatcher.Job (Firebase JobDispatcher, not served by Maven here):
// a job description made by Job.Builder and kept by the Driver.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Holds the settings passed to Job.Builder; GooglePlayDriver reads only the tag, service,
 * replaceCurrent and recurring fields, and the rest are stored without being used.
 */
public final class Job implements JobParameters {

    final Class<? extends JobService> service;
    final String tag;
    final boolean replaceCurrent;
    final boolean recurring;
    final JobTrigger trigger;
    final int lifetime;
    final RetryStrategy retryStrategy;
    final int[] constraints;
    final Bundle extras;

    private Job(Builder b) {
        service = b.service;
        tag = b.tag;
        replaceCurrent = b.replaceCurrent;
        recurring = b.recurring;
        trigger = b.trigger;
        lifetime = b.lifetime;
        retryStrategy = b.retryStrategy;
        constraints = b.constraints;
        extras = b.extras;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public JobTrigger getTrigger() {
        return trigger;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean replaceCurrent;
        private boolean recurring;
        private JobTrigger trigger;
        private int lifetime;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private int[] constraints = new int[0];
        private Bundle extras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Job build() {
            // The fields are copied without any checks, unlike the library, whose build validates
            // the job and throws on an invalid one; here a missing tag or service only shows up
            // when GooglePlayDriver.schedule returns 1.
            return new Job(this);
        }
    }
}
