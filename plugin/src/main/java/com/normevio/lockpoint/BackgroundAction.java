package com.normevio.lockpoint;

/**
 * An action that is run asynchronously in the background.
 */
public interface BackgroundAction {
	/**
	 * Takes no arguments, so implementations must hold any input they need.
	 */
	public void runAsync();
}
