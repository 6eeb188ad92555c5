/*
 * Keeps completed purchases in a private SQLite database until the server confirms them. Each
 * stored row is sent to a verify URL; a finished request deletes the row by order id and user id,
 * while a failed one leaves it for the next initialize call, which resends every stored row. The
 * singleton opens the database and creates the table on first getInstance.
 */
package com.jalvedex.mmbilling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.Papaya;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;
import java.util.List;

public class MMBillingDataBase {
	private static MMBillingDataBase instance;
	static final String PURCHASE_HISTORY_TABLE_NAME = "papaya_mmbilling_iap_history";
	static final String HISTORY_REQUESTID_COL = "requestid";
	static final String HISTORY_USERID_COL = "userid";
	static final String HISTORY_TRADEID_COL = "tradeid";
	static final String HISTORY_ORDERID_COL = "orderid";
	static final String HISTORY_PAYCODE_COL = "mm_iap_paycode";
	static final String HISTORY_TRADECOUNT_COL = "mm_iap_count";
	static final String HISTORY_TRADEEXTRAS_COL = "mm_iap_extras";
	private static final String DATABASE_NAME = "papaya_mmbilling_iap_server_verify";
	private static final int DATABASE_VERSION = 1;
	SQLiteDatabase database;

	/**
	 * Opens or creates the database file in private mode, then makes sure the table exists.
	 */
	MMBillingDataBase() {
		database = Papaya.getApplicationContext().openOrCreateDatabase(
				getDBname(), Context.MODE_PRIVATE, null);
		createInitialTables();
	}

	public static MMBillingDataBase getInstance() {
		if (instance == null) {
			instance = new MMBillingDataBase();
		}
		return instance;
	}

	/**
	 * Gives a file name of the form "mmbilling.<md5 hex>.db", fixed for every run.
	 */
	private String getDBname() {
		String md5 = IOUtils.md5(DATABASE_NAME);
		String fn = LangUtils.format("mmbilling.%s.db", md5);
		return fn;
	}

	void createInitialTables() {
		// requestid autoincrements, so each insert gets a new id; nothing stops two rows sharing
		// an orderid, and deletePurchase removes all rows that match.
		createTable("create table if not exists "
				+ PURCHASE_HISTORY_TABLE_NAME
				+ " (requestid INTEGER PRIMARY KEY ASC AUTOINCREMENT,"
				+ " userid string,"
				+ "tradeid string,orderid string,"
				+ " mm_iap_paycode string,mm_iap_extras string, mm_iap_count INTEGER)");
	}

	/**
	 * Returns true only when execSQL did not throw; false when it threw or no database is open.
	 */
	public synchronized boolean createTable(String sql) {
		boolean ret = false;
		if (database != null) {
			try {
				database.execSQL(sql);
				ret = true;
			} catch (SQLException e) {
				LogUtils.e(e, "Failed to create table with sql %s", sql);
			}
		}
		return ret;
	}

	public long insertPurchase(MMIAPData mmIAPdata) {
		long l = -1;
		if (database != null) {
			try {
				LogUtils.d("insert into table values(%s,%s,%s,%s)",
						mmIAPdata.getOrderID(), mmIAPdata.getPayCode(),
						mmIAPdata.getTradeID(), mmIAPdata.getUserID());
				ContentValues cv = new ContentValues();
				cv.put(HISTORY_USERID_COL, mmIAPdata.getUserID());
				cv.put(HISTORY_PAYCODE_COL, mmIAPdata.getPayCode());
				cv.put(HISTORY_ORDERID_COL, mmIAPdata.getOrderID());
				cv.put(HISTORY_TRADEID_COL, mmIAPdata.getTradeID());
				cv.put(HISTORY_TRADECOUNT_COL, mmIAPdata.getTradeCount());
				cv.put(HISTORY_TRADEEXTRAS_COL, mmIAPdata.getExtras());
				// insert returns the new row id or -1 on failure; a thrown exception also leaves
				// -1.
				l = database.insert(PURCHASE_HISTORY_TABLE_NAME, "", cv);

			} catch (Exception e) {
				LogUtils.e("Failed to save. %s", e);
			}
		}
		return l;
	}

	public void deletePurchase(MMIAPData data) {
		if (database != null) {
			// Matches on both order id and user id, so a row saved under another user is kept.
			database.delete(PURCHASE_HISTORY_TABLE_NAME,
					"orderid == ? and userid == ?", new String[] {
							String.valueOf(data.getOrderID()),
							data.getUserID() });
		}
	}

	public List<MMIAPData> getPurchaseFromDB() {
		ArrayList<MMIAPData> mmDatas = new ArrayList<MMIAPData>();

		if (database != null) {
			// Reads every row, in no set order.
			Cursor cursor = database.query(PURCHASE_HISTORY_TABLE_NAME,
					new String[] { HISTORY_REQUESTID_COL,
							HISTORY_PAYCODE_COL, HISTORY_ORDERID_COL,
							HISTORY_TRADEID_COL, HISTORY_USERID_COL,
							HISTORY_TRADECOUNT_COL, HISTORY_TRADEEXTRAS_COL }, null,
					null, null, null, null);
			if (cursor != null) {
				// Column positions are looked up by name once, not per row.
				final int pos0 = cursor.getColumnIndex(HISTORY_REQUESTID_COL);
				final int pos1 = cursor.getColumnIndex(HISTORY_USERID_COL);
				final int pos2 = cursor.getColumnIndex(HISTORY_PAYCODE_COL);
				final int pos3 = cursor.getColumnIndex(HISTORY_ORDERID_COL);
				final int pos4 = cursor.getColumnIndex(HISTORY_TRADEID_COL);
				final int pos5 = cursor.getColumnIndex(HISTORY_TRADECOUNT_COL);
				final int pos6 = cursor.getColumnIndex(HISTORY_TRADEEXTRAS_COL);

				while (cursor.moveToNext()) {
					MMIAPData data = new MMIAPData();
					data.setRequestID(cursor.getInt(pos0));
					data.setUserID(cursor.getString(pos1));
					data.setPayCode(cursor.getString(pos2));
					data.setOrderID(cursor.getString(pos3));
					data.setTradeID(cursor.getString(pos4));
					data.setTradeCount(cursor.getInt(pos5));
					data.setExtras(cursor.getString(pos6));
					mmDatas.add(data);
				}
			}
		}
		return mmDatas;
	}

	public void initialize() {
		List<MMIAPData> unsent = getPurchaseFromDB();
		if (unsent.size() > 0) {
			// Sends newest-first by list position, but each request is asynchronous, so
			// completions may come back in any order.
			for (int i = unsent.size() - 1; i >= 0; i--) {
				SendMMBillingRequest(unsent.get(i));
			}
		}
		unsent.clear();
	}

	/**
	 * Only a finished request removes the row; a failure leaves it to be resent by the next
	 * initialize.
	 */
	void SendMMBillingRequest(final MMIAPData data) {
		UrlRequest request = new UrlRequest(data.getEncodeUrl(), false);
		request.setDelegate(new UrlRequest.RequestDelegate() {
			@Override
			public void requestFinished(UrlRequest finishedRequest) {
				deletePurchase(data);
			}

			@Override
			public void requestFailed(UrlRequest failRequest, int statusCode) {

			}
		});
		request.start(false);
	}

	public void close() {
		if (database != null) {
			database.close();
		}
	}
}
