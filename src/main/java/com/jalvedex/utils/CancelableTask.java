package com.jalvedex.utils;

/**
 * A posted task that does nothing once cancelled.
 */
public abstract class CancelableTask implements Runnable {
	private volatile boolean cancelled = false;

	@Override
	public final void run() {
		if (!cancelled) {
			runTask();
		}
	}

	protected abstract void runTask();

	public static void cancelTask(CancelableTask task) {
		if (task != null) {
			task.cancelled = true;
		}
	}
}
