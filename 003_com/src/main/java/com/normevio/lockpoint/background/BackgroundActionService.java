/*
 * Runs background actions on one daemon thread named lockpointActionThread, started when the
 * Spring container finishes wiring the bean and stopped when it is destroyed. BackgroundActionTask
 * is submitted once at startup. BackgroundActionQueue is shared with that task and is also how
 * shutdown is signalled: destroy() queues a SHUTDOWN action and then waits for the executor to
 * finish.
 */
package com.normevio.lockpoint.background;

import com.atlassian.util.concurrent.ThreadFactories;
import com.normevio.lockpoint.BackgroundAction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class BackgroundActionService implements DisposableBean, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(BackgroundActionService.class);

    private BackgroundActionQueue queue;
    private BackgroundActionTask task;
    private ExecutorService executor;

    @Inject
    public BackgroundActionService(BackgroundActionQueue queue, BackgroundActionTask backgroundActionTask) {
        this.queue = queue;
        this.task = backgroundActionTask;


        // Zero core threads, at most one thread, and a SynchronousQueue with no capacity: while
        // the task runs, any second submit is rejected rather than queued. A thread left idle for
        // 10 seconds ends, and daemon threads do not keep the JVM alive.
        executor = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                ThreadFactories.namedThreadFactory("lockpointActionThread", ThreadFactories.Type.DAEMON));
    }

    @Override
    public void afterPropertiesSet() {
        log.debug("Starting BackgroundActionTask thread");
        executor.submit(task);
    }

    @Override
    public void destroy() {
        log.debug("Shutting down BackgroundActionTask thread");
        // executor.shutdown() does not interrupt a running task, so the task has to see this
        // SHUTDOWN action and return for awaitTermination to succeed.
        queue.addAction(new BackgroundAction(BackgroundActionType.SHUTDOWN));

        log.debug("Shutting down the thread executor");
        executor.shutdown();
        log.debug("Executor shutdown");
        try {
            // Wait at most 5 seconds. If the task is still running, shutdownNow() interrupts it.
            boolean didShutdown = executor.awaitTermination(5, TimeUnit.SECONDS);
            if (!didShutdown) {
                log.warn("Could not shut down Lockpoint BackgroundActionThread gracefully; now force-stopping it.");
                executor.shutdownNow();
            }
        } catch (InterruptedException e)
        {
            log.warn("Lockpoint doDestroy received InterruptedException", e);
            executor.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared when it threw, so callers
            // further up still see the interrupt.
            Thread.currentThread().interrupt();
        }
        log.debug("BackgroundActionTask thread shut down");
    }

}
