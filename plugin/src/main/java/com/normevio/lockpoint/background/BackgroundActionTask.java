/*
 * Runs queued items one at a time on the worker thread until a SHUTDOWN item arrives. Each
 * EXECUTE_TASK callback runs in turn, and a failure inside a callback does not stop the loop.
 */
package com.normevio.lockpoint.background;

import com.normevio.lockpoint.BackgroundActionQueueItem;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BackgroundActionTask implements Runnable
{
	private final static Logger log = LoggerFactory.getLogger(BackgroundActionTask.class);
	private BackgroundActionQueue queue;

	@Inject
	public BackgroundActionTask(final BackgroundActionQueue queue)
	{
		this.queue = queue;
	}

	@Override
	public void run()
	{
		boolean completed = false;
		log.debug("BackgroundActionTask run() beginning");
		try
		{
			while (!completed)
			{
				final BackgroundActionQueueItem actionItem = queue.popAction();
				log.debug("Processing action popped from queue: {}", actionItem);
				// processAction returns true only for SHUTDOWN, so every other item keeps the loop
				// going.
				completed = processAction(actionItem);
			}
		}
		catch (InterruptedException e)
		{
			log.debug("Got InterruptedException - passing it on up");
			Thread.currentThread().interrupt();
		}
		catch (Throwable t)
		{
			// An error outside a task's own callback ends the loop, and no later queued item is
			// processed.
			log.error("Task aborted due to unexpected exception", t);
		}
	}

	private static boolean processAction(final BackgroundActionQueueItem action)
	{
		log.debug("Processing BackgroundActionQueueItem: {}", action);
		switch (action.getType())
		{
			case EXECUTE_TASK:
				log.debug("Begin running async task");
				try
				{
					action.getCallback().runAsync();
					log.debug("End running async task");
				}
				catch (Throwable t)
				{
					// The error is logged and the loop moves on to the next item.
					log.error("Encountered error running async task", t);
				}
				break;

			case SHUTDOWN:
				log.debug("Ending task gracefully");
				return true;

			default:
				// Any other type is ignored and the loop continues.
				break;
		}
		return false;
	}
}
