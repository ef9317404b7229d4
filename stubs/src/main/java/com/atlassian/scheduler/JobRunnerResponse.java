/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.scheduler;

/** How a job's run ended: success, or failure with its cause. */
public final class JobRunnerResponse {
    private final Throwable failure;

    private JobRunnerResponse(Throwable failure) {
        this.failure = failure;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(null);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(cause);
    }

    public boolean isFailed() {
        return failure != null;
    }

    /** Null after a success. */
    public Throwable getFailure() {
        return failure;
    }
}
