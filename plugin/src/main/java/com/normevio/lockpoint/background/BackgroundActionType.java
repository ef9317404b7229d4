/*
 * Queue item kinds: run a task, or stop the worker loop.
 */
package com.normevio.lockpoint.background;

public enum BackgroundActionType
{
	EXECUTE_TASK,
	SHUTDOWN;

	public static BackgroundActionType[] getValues()
	{
		return BackgroundActionType.values().clone();
	}
}
