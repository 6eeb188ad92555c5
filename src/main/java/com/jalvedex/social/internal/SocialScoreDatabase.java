/*
 * Opens or creates a private SQLite database, makes sure its scores table exists, and then appends
 * one row per addScore call with the score and the current time. A failed open leaves the handle
 * null, which turns addScore into a no-op. close releases the handle and nulls it, so later calls
 * also do nothing.
 */
package com.jalvedex.social.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

/**
 * Local history of the scores set on one leaderboard, one row per score.
 */
public class SocialScoreDatabase {
	private static final String TABLE = "scores";
	private SQLiteDatabase database;

	public SocialScoreDatabase(String dbName) {
		try {
			database = Papaya.getApplicationContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			// The id column numbers rows by itself, and "if not exists" lets an existing file be
			// reopened without error.
			database.execSQL("create table if not exists " + TABLE
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, score INTEGER, time INTEGER)");
		} catch (Exception e) {
			LogUtils.e(e, "Failed to open score db %s", dbName);
			database = null;
		}
	}

	public synchronized void addScore(int score) {
		if (database == null) {
			return;
		}
		try {
			ContentValues cv = new ContentValues();
			cv.put("score", score);
			// Whole seconds, not milliseconds: for example, 12345678 ms is stored as 12345.
			cv.put("time", System.currentTimeMillis() / 1000);
			database.insert(TABLE, null, cv);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to add score %d", score);
		}
	}

	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}
}
