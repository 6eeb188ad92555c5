/*
 * Keeps a list of monitors without duplicates and notifies each one on fireDataStateChanged. Any
 * monitor whose onDataStateChanged returns true is dropped after that call.
 */
package com.jalvedex.utils;

import java.util.ArrayList;

/**
 * Keeps its monitors weakly. fireDataStateChanged calls a monitor that implements
 * MainThreadCallback on the main thread, the others on the calling thread.
 */
public abstract class AbstractDataStateProvider implements DataStateProvider {
	private final WeakArrayList<DataStateMonitor> monitors = new WeakArrayList<DataStateMonitor>(2);

	@Override
	public void registerMonitor(DataStateMonitor monitor) {
		if (monitor != null && !monitors.contains(monitor)) {
			monitors.add(monitor);
		}
	}

	@Override
	public void unregisterMonitor(DataStateMonitor monitor) {
		if (monitor != null) {
			monitors.remove(monitor);
		}
	}

	@Override
	public void fireDataStateChanged() {
		// Copying first lets a monitor be unregistered during notification without changing the
		// list being walked.
		ArrayList<DataStateMonitor> snapshot = new ArrayList<DataStateMonitor>();
		for (DataStateMonitor m : monitors) {
			snapshot.add(m);
		}
		for (final DataStateMonitor m : snapshot) {
			// Monitors already on the main thread, or not asking for it, are called right away.
			if (m instanceof MainThreadCallback && !ViewUtils.isMainThread()) {
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						notifyMonitor(m);
					}
				});
			} else {
				notifyMonitor(m);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void notifyMonitor(DataStateMonitor m) {
		if (m.onDataStateChanged(this)) {
			unregisterMonitor(m);
		}
	}
}
