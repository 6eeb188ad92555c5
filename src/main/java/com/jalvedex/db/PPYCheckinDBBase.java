package com.jalvedex.db;

import com.jalvedex.utils.LangUtils;

import org.json.JSONArray;

/**
 * The installed-app classification store. getDBInstance gives the PPYCheckinDB subclass when it
 * is part of the build, else this base, which knows no apps; the instance is initialized when it
 * is made.
 */
public class PPYCheckinDBBase {
	private static PPYCheckinDBBase dbInstance;

	public static synchronized PPYCheckinDBBase getDBInstance() {
		if (dbInstance == null) {
			dbInstance = (PPYCheckinDBBase) LangUtils.newSubClassInstance("com.jalvedex.db.PPYCheckinDB",
					"com.jalvedex.db.PPYCheckinDBBase");
			dbInstance.initialize();
		}
		return dbInstance;
	}

	/**
	 * Fills the store from the installed apps and has the server classify them.
	 */
	public void initialize() {
	}

	/**
	 * Installed packages of the given app type, as a JSON array of package names.
	 */
	public JSONArray getAppsByType(int type) {
		return new JSONArray();
	}

	/**
	 * Whether the package is classified as a game (first-party games included).
	 */
	public boolean isGame(String packageName) {
		return false;
	}
}
