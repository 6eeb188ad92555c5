package com.jalvedex.utils;

public interface DataStateMonitor<T extends DataStateProvider> {
	/**
	 * @return true to be unregistered from the provider
	 */
	boolean onDataStateChanged(T provider);
}
