package com.jalvedex.social.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

/**
 * Local store of the game's achievements, opened at SDK start and closed with the SDK.
 */
public class SocialAchievementDatabase {
	private SQLiteDatabase database;

	public SocialAchievementDatabase(String dbName) {
		try {
			database = Papaya.getApplicationContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to open achievement db %s", dbName);
			database = null;
		}
	}

	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}
}
