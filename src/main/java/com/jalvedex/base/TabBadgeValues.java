package com.jalvedex.base;

import com.jalvedex.utils.AbstractDataStateProvider;

import java.util.HashMap;

/**
 * Badge labels of the main tabs, by tab name. setLabel doesn't notify; callers fire
 * fireDataStateChanged after their changes.
 */
public class TabBadgeValues extends AbstractDataStateProvider {
	private final HashMap<String, String> labels = new HashMap<String, String>();

	public synchronized String getLabel(String tabName, String def) {
		String label = labels.get(tabName);
		return label != null ? label : def;
	}

	public synchronized void setLabel(String tabName, String label) {
		labels.put(tabName, label);
	}
}
