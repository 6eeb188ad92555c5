package com.jalvedex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * A SQLite database, in a file of the app's database folder or in memory, with a small key/value
 * table. Every method degrades to a default result when the database could not be opened.
 */
public class Database {
	private static final String KV_TABLE = "kv";

	protected SQLiteDatabase db;
	private String dbId;
	private int scope;
	private boolean kvReady;

	protected Database() {
	}

	public Database(String dbName) {
		try {
			db = Papaya.getApplicationContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to open database %s", dbName);
			db = null;
		}
		dbId = dbName;
	}

	public static Database openMemoryDatabase() {
		Database database = new Database();
		try {
			database.db = SQLiteDatabase.create(null);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to open a memory database");
		}
		return database;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public synchronized void close() {
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
				LogUtils.w(e, "Failed to close database %s", dbId);
			}
			db = null;
		}
	}

	/**
	 * Runs one statement with its values as parameters; false when it fails.
	 */
	public boolean update(String sql, Object... args) {
		if (db == null) {
			return false;
		}
		try {
			db.execSQL(sql, args);
			return true;
		} catch (Exception e) {
			LogUtils.w(e, "Failed to run %s in %s", sql, dbId);
			return false;
		}
	}

	/**
	 * The first column of the first row of a query with its values as parameters, as text; null
	 * when there is no row.
	 */
	@CheckForNull
	protected String newString(String sql, String... args) {
		if (db == null) {
			return null;
		}
		Cursor c = null;
		try {
			c = db.rawQuery(sql, args);
			return c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			LogUtils.w(e, "Failed to query %s in %s", sql, dbId);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Rows in table; 0 when it can't be counted.
	 */
	public int countForTable(String table) {
		if (db == null) {
			return 0;
		}
		try {
			return (int) DatabaseUtils.queryNumEntries(db, table);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to count table %s in %s", table, dbId);
			return 0;
		}
	}

	/**
	 * Stores value under key, kept without end.
	 */
	public void kvSave(String key, @CheckForNull String value) {
		kvSave(key, value, -1);
	}

	/**
	 * Stores value under key; after lifetime seconds it reads as absent. A lifetime below 0 keeps
	 * it without end.
	 */
	public void kvSaveInt(String key, int value, int lifetime) {
		kvSave(key, String.valueOf(value), lifetime);
	}

	@CheckForNull
	public String newKV(String key) {
		if (!prepareKV()) {
			return null;
		}
		return newString("SELECT value FROM " + KV_TABLE + " WHERE key = ? AND (expire < 0 OR expire > ?)", key,
				String.valueOf(System.currentTimeMillis() / 1000));
	}

	public int kvInt(String key, int defaultValue) {
		String value = newKV(key);
		return LangUtils.isEmpty(value) ? defaultValue : LangUtils.intValue(value, defaultValue);
	}

	private void kvSave(String key, @CheckForNull String value, int lifetime) {
		if (prepareKV()) {
			long expire = lifetime < 0 ? -1 : System.currentTimeMillis() / 1000 + lifetime;
			update("REPLACE INTO " + KV_TABLE + " (key, value, expire) VALUES (?, ?, ?)", key, value, expire);
		}
	}

	private boolean prepareKV() {
		if (!kvReady) {
			kvReady = update("CREATE TABLE IF NOT EXISTS " + KV_TABLE + " (key TEXT PRIMARY KEY, value TEXT, expire INTEGER)");
		}
		return kvReady;
	}

	@Override
	public String toString() {
		return "Database[" + dbId + ", scope " + scope + "]";
	}
}
