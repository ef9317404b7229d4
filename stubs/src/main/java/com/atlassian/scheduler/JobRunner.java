/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.scheduler;

/** A job that the scheduler runs under the key that a job-config module names. */
public interface JobRunner {
    /** Null counts as success. */
    JobRunnerResponse runJob(JobRunnerRequest request);
}
