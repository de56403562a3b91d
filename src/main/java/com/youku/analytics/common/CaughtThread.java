/*
 * Wraps a task body so that any Throwable, errors included, stops at run: the log line appears
 * only in debug mode, while the stack trace is always printed. run is final, so subclasses put
 * their work in caughtRun.
 */
package com.youku.analytics.common;

/**
 * A task for the shared handler thread: what caughtRun throws is logged and caught, so that one
 * failing task does not end the thread.
 */
public abstract class CaughtThread implements Runnable {

	@Override
	public final void run() {
		try {
			caughtRun();
		} catch (Throwable e) {
			Log.e("Error in " + getClass().getSimpleName() + ": " + e);
			e.printStackTrace();
		}
	}

	public abstract void caughtRun();
}
