package com.jalvedex.service;

import java.util.HashMap;

/**
 * Plug-in groups: named plug-ins with priorities, so that among several installed hosts of the same
 * plug-in the one with the highest priority can be chosen.
 */
public class PPYPluginGroupManager {
	public static class PPYPluginGroup {
		/** The group's name, e.g. the plug-in family it ranks. */
		private final String name;
		private final HashMap<String, Integer> plugins = new HashMap<String, Integer>();

		public PPYPluginGroup(String name) {
			this.name = name;
		}

		protected void putPlugin(String plugin, int priority) {
			plugins.put(plugin, priority);
		}

		public boolean hasPlugin(String plugin) {
			return plugins.containsKey(plugin);
		}

		/**
		 * The registered priority, or Integer.MIN_VALUE for a plug-in not in this group.
		 */
		public int getPluginPriority(String plugin) {
			Integer priority = plugins.get(plugin);
			return priority == null ? Integer.MIN_VALUE : priority;
		}
	}
}
