package com.jalvedex.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

/**
 * Plug-in groups: named plug-ins with priorities, so that among several installed hosts of the same
 * plug-in the one with the highest priority can be chosen.
 */
public class PPYPluginGroupManager {
	/**
	 * The application meta-data under which an installed app names the plug-ins it carries,
	 * comma-separated, e.g. "CheckInEN/com.example.game".
	 */
	public static final String META_PLUGINS = "com.jalvedex.plugins";

	/**
	 * Of the installed apps, the package that carries the group's plug-in with the highest
	 * priority, or null when no installed app names one of the group's plug-ins.
	 */
	public static String getHostPackage(Context ctx, PPYPluginGroup group) {
		String host = null;
		int best = Integer.MIN_VALUE;
		for (ApplicationInfo app : ctx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
			String plugins = app.metaData == null ? null : app.metaData.getString(META_PLUGINS);
			if (plugins == null) {
				continue;
			}
			for (String plugin : plugins.split(",")) {
				plugin = plugin.trim();
				if (!group.hasPlugin(plugin)) {
					continue;
				}
				int priority = group.getPluginPriority(plugin);
				if (host == null || priority > best) {
					host = app.packageName;
					best = priority;
				}
			}
		}
		return host;
	}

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
