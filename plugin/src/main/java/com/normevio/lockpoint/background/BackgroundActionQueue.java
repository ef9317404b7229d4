/*
 * Holds background work items in an unbounded, thread-safe first-in first-out queue. Producers add
 * to it, and a single worker task drains it.
 */
package com.normevio.lockpoint.background;

import com.normevio.lockpoint.BackgroundAction;
import com.normevio.lockpoint.BackgroundActionQueueItem;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BackgroundActionQueue
{
	private final static Logger log = LoggerFactory.getLogger(BackgroundActionQueue.class);
	private LinkedBlockingQueue<BackgroundActionQueueItem> queue;

	public BackgroundActionQueue()
	{
		queue = new LinkedBlockingQueue<>();
	}

	public void addAction(BackgroundActionQueueItem item)
	{
		log.debug("Queueing background action: {}", item);
		queue.add(item);
	}

	/**
	 * Blocks until an item is available, so the worker waits without polling; an interrupt ends
	 * the wait with InterruptedException.
	 */
	public BackgroundActionQueueItem popAction() throws InterruptedException
	{
		return queue.take();
	}

	/**
	 * Wraps the task as an EXECUTE_TASK item.
	 */
	public void queueTask(final BackgroundAction task)
	{
		addAction(new BackgroundActionQueueItem(BackgroundActionType.EXECUTE_TASK, task));
	}
}
