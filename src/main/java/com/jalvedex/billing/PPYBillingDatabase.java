/*
 * Opens one per-user SQLite file with a table keyed by the purchase secret, then saves, deletes
 * and lists purchases in it. The methods share the one handle and are synchronized on the
 * instance. When opening fails, the handle stays null and every method then does nothing or
 * returns an empty list.
 */
package com.jalvedex.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.Papaya;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;

/**
 * Store purchases not yet verified by the app server, with one SQLite file per user ID. A
 * purchase read back carries no payments, since those live only as long as the app runs.
 */
public class PPYBillingDatabase {
	private static final String DATABASE_NAME = "papaya_marketbilling_server_verify";
	private static final String TABLE_NAME = "papaya_marketbilling_history";

	private SQLiteDatabase _db;

	public PPYBillingDatabase(int uid) {
		try {
			// The file name joins the user ID with the MD5 of the base name, so each user ID opens
			// its own file.
			_db = Papaya.getApplicationContext().openOrCreateDatabase(
					LangUtils.format("marketbilling.%d.%s.db", uid, IOUtils.md5(DATABASE_NAME)),
					Context.MODE_PRIVATE, null);
			// "if not exists" lets a later open reuse an existing file without losing its rows.
			_db.execSQL("create table if not exists " + TABLE_NAME
					+ " (secret integer primary key, signed_data text, signature text)");
		} catch (Exception e) {
			LogUtils.e(e, "Failed to open the purchase database");
			_db = null;
		}
	}

	public synchronized void close() {
		if (_db != null) {
			_db.close();
			// After close, the handle is null: inserts and deletes are dropped and the list comes
			// back empty.
			_db = null;
		}
	}

	public synchronized void insertPurchase(PPYPurchases purchase) {
		if (_db == null)
			return;
		try {
			// "insert or replace" keeps one row per secret, so saving the same purchase twice
			// leaves a single row.
			_db.execSQL("insert or replace into " + TABLE_NAME + " values(?,?,?)",
					new Object[] { purchase.getSecret(), purchase.getSignedData(), purchase.getSignature() });
		} catch (Exception e) {
			LogUtils.e(e, "Failed to save purchase %d", purchase.getSecret());
		}
	}

	public synchronized void deletePurchase(long secret) {
		if (_db == null)
			return;
		try {
			_db.delete(TABLE_NAME, "secret = ?", new String[] { String.valueOf(secret) });
		} catch (Exception e) {
			LogUtils.e(e, "Failed to delete purchase %d", secret);
		}
	}

	/**
	 * Every stored purchase; empty, never null, when there is none or the database is not open.
	 */
	public synchronized PPYPurchases[] getPurchaseList() {
		if (_db == null)
			return new PPYPurchases[0];
		Cursor cursor = null;
		try {
			cursor = _db.rawQuery("select secret, signed_data, signature from " + TABLE_NAME, null);
			// The array is sized from the row count, then filled as the cursor moves forward.
			PPYPurchases[] list = new PPYPurchases[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++)
				list[i] = new PPYPurchases(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
						new HashMap<String, PPYPayment>());
			return list;
		} catch (Exception e) {
			LogUtils.e(e, "Failed to read purchases");
			return new PPYPurchases[0];
		} finally {
			// Closing in finally releases the cursor even when reading throws.
			if (cursor != null)
				cursor.close();
		}
	}
}
