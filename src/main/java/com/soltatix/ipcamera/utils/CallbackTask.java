/*
 * A Runnable whose execute runs the task synchronously on the calling thread.
 */
package com.soltatix.ipcamera.utils;

public abstract class CallbackTask implements Runnable {
	public void execute() {
		run();
	}
}
