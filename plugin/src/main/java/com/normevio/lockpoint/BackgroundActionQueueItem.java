/*
 * Queue entry pairing a background action type with an optional callback; the one-argument
 * constructor leaves the callback null, so consumers must check getCallback before running it, and
 * toString shows only the type.
 */
package com.normevio.lockpoint;

import com.normevio.lockpoint.background.BackgroundActionType;

public class BackgroundActionQueueItem {
	private BackgroundActionType type;
	private BackgroundAction callback;
	
	public BackgroundActionQueueItem(final BackgroundActionType type) {
		this(type, null);
	}
	
	public BackgroundActionQueueItem(final BackgroundActionType type, final BackgroundAction callback) {
		this.type = type;
		this.callback = callback;
	}
	
	public final BackgroundActionType getType() {
		return this.type;
	}
	
	public final BackgroundAction getCallback() {
		return this.callback;
	}
	
	public String toString() {
		return "BackgroundActionQueueItem(" + this.type.toString() + ")";
	}
}
