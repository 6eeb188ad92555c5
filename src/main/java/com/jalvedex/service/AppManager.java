package com.jalvedex.service;

import android.content.pm.ApplicationInfo;

import com.jalvedex.Papaya;
import com.jalvedex.db.PPYCheckinDBBase;

import org.json.JSONArray;

/**
 * Package names of the installed apps, as JSON arrays of strings.
 */
public class AppManager {
	/**
	 * Every installed app.
	 */
	public static JSONArray listInstalled2JSON() {
		JSONArray array = new JSONArray();
		for (ApplicationInfo info : Papaya.getApplicationContext().getPackageManager().getInstalledApplications(0))
			array.put(info.packageName);
		return array;
	}

	/**
	 * The installed apps of one type as the check-in database classifies them (0 game, 4 first
	 * party game; see PPYCheckinDB.Types).
	 */
	public static JSONArray listInstalled2JSON(int appType) {
		return PPYCheckinDBBase.getDBInstance().getAppsByType(appType);
	}
}
