package com.jalvedex.utils;

/**
 * Data that tells its registered monitors when it changes.
 */
public interface DataStateProvider {
	void registerMonitor(DataStateMonitor monitor);

	void unregisterMonitor(DataStateMonitor monitor);

	void fireDataStateChanged();
}
