/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's scheduler: runs each registered job runner at its interval on one background thread, and
 * runs a job at once when asked, as Confluence's scheduled jobs screen does.
 */
public class HostScheduler {
    private static final Logger log = LoggerFactory.getLogger(HostScheduler.class);

    private final Map<String, JobRunner> runners = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "host-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /** The first run comes one interval after registration. */
    public void registerJobRunner(String key, JobRunner runner, long intervalMillis) {
        runners.put(key, runner);
        executor.scheduleWithFixedDelay(() -> runJob(key), intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
    }

    /** Runs the job now in the caller's thread; null when no runner has the key. */
    public synchronized JobRunnerResponse runJob(String key) {
        JobRunner runner = runners.get(key);
        if (runner == null) {
            return null;
        }
        JobRunnerResponse response;
        try {
            response = runner.runJob(new JobRunnerRequest() {
            });
        } catch (RuntimeException e) {
            response = JobRunnerResponse.failed(e);
        }
        if (response != null && response.isFailed()) {
            log.warn("Job {} failed", key, response.getFailure());
        }
        return response == null ? JobRunnerResponse.success() : response;
    }

    /** Drops every job; a run under way ends first. */
    public synchronized void unregisterAll() {
        runners.clear();
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
