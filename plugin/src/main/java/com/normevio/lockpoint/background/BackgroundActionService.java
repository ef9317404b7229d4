/*
 * Starts the one background worker once Spring has set up the bean and stops it when the bean is
 * destroyed. afterPropertiesSet submits the task to a single-thread executor. destroy enqueues a
 * SHUTDOWN item so the task leaves its loop, then waits up to five seconds before forcing an
 * interrupt.
 */
package com.normevio.lockpoint.background;

import com.normevio.lockpoint.BackgroundActionQueueItem;

import io.atlassian.util.concurrent.ThreadFactories;

import javax.inject.Inject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Singleton to hold instance of ExecutorService and the Queue
 */
@Component
public class BackgroundActionService implements DisposableBean, InitializingBean
{
	private final static Logger log = LoggerFactory.getLogger(BackgroundActionService.class);
	private ExecutorService executor;
	private BackgroundActionQueue queue;
	private BackgroundActionTask task;

	@Inject
	public BackgroundActionService(final BackgroundActionQueue queue, final BackgroundActionTask task)
	{
		this.queue = queue;
		this.task = task;
		// With core 0, max 1 and a SynchronousQueue, at most one task runs, and a second submit
		// while it runs would be rejected. The daemon thread does not hold the JVM open.
		this.executor = new ThreadPoolExecutor(
				0,
				1,
				10L,
				TimeUnit.SECONDS,
				new SynchronousQueue<>(),
				ThreadFactories.namedThreadFactory("lockpointActionThread", ThreadFactories.Type.DAEMON)
		);
	}

	@Override
	public void afterPropertiesSet()
	{
		log.debug("Starting BackgroundActionTask thread");
		executor.submit(task);
	}

	@Override
	public void destroy()
	{
		log.debug("Shutting down BackgroundActionTask thread");
		// SHUTDOWN goes behind items already queued, so pending tasks run first if they finish
		// within the five-second wait.
		queue.addAction(new BackgroundActionQueueItem(BackgroundActionType.SHUTDOWN));
		log.debug("Shutting down the thread executor");
		executor.shutdown();
		log.debug("Executor shutdown");
		try
		{
			if (!executor.awaitTermination(5, TimeUnit.SECONDS))
			{
				log.warn("Could not shut down Lockpoint BackgroundActionThread gracefully; now force-stopping it.");
				// shutdownNow interrupts the worker, which makes a blocked take() throw and end
				// the loop.
				executor.shutdownNow();
			}
		}
		catch (InterruptedException e)
		{
			log.warn("Lockpoint doDestroy received InterruptedException", e);
			executor.shutdownNow();
			// Restores the interrupt flag that the caught exception cleared.
			Thread.currentThread().interrupt();
		}
		log.debug("BackgroundActionTask thread shut down");
	}
}
