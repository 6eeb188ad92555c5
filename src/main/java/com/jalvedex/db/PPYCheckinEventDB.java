/*
 * Records usage and advertising events in a private SQLite table as per-hour counters and uploads
 * them to a web endpoint. Every public tracking call spawns a worker thread that computes the
 * current hour bucket, then, while holding the shared lock, either increments the matching row's
 * count or inserts a new row with count 1. In the same locked section it selects the buckets up to
 * that hour and hands them to sendEvent. sendEvent posts each row separately and deletes the row
 * only when the server answers "1", so rows that fail to upload stay and go out with a later call.
 */
package com.jalvedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.checkin.CheckinConfig;
import com.jalvedex.checkin.CheckinUtil;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PPYCheckinEventDB {
	/**
	 * Name of the database file opened through the application context in private mode.
	 */
	private final static String DBFILE = "checkinEventDB";
	private final static String EVENT_TABLE_NAME = "checkin_events";

	/**
	 * JSON keys added to every uploaded event in sendEvent; only PACKAGE, EVENT_TYPE, USER,
	 * INSTALL_PATH, TIME, COUNT and EXTRA are also table columns.
	 */
	private final static String LOG_VERSION = "log_version";
	private final static int LOG_VERSION_VALUE = 2;
	private final static String PACKAGE = "package";
	private final static String INSTALL_PACKAGE = "installpackage";
	private final static String EVENT_TYPE = "eventtype";
	private final static String USER = "user";
	private final static String INSTALL_PATH = "installpath";
	private final static String TIME = "event_time";
	private final static String COUNT = "cnt";
	private final static String DEVICEID = "deviceid";
	private final static String IMEI = "imei";
	private final static String MAC = "mac";
	private final static String SOURCE = "source";
	private final static String VER = "version";
	private final static String EXTRA = "extra";

	/**
	 * Upload endpoint; CATEGORY1 is sent as the "c" parameter and switches to a test category when
	 * PapayaConfig.DEV_BUILD is set.
	 */
	private static final String event_address = CheckinConfig.DEFAULT_WEB_HOST
			+ "misc/json_cg_log";
	private static final String CATEGORY1 = PapayaConfig.DEV_BUILD ? "checkin_papaya_test"
			: "checkin_papaya";

	private final static String EVENTTYPE_BANNER_SHOW = "bannershow";
	private final static String EVENTTYPE_BANNER_CLICK = "click_checkin";
	private final static String EVENTTYPE_BANNER_CLOSE = "bannerclose";
	private final static String EVENTTYPE_BLOCK_TEMP = "click_close";
	private final static String EVENTTYPE_BLOCK_PERMANANT = "click_closeforever";

	private final static String EVENTTYPE_APPLAUNCH = "applaunch";
	private final static String EVENTTYPE_LOGIN_USER_BANNER_SHOW = "login_user_banner_show";
	private final static String EVENTTYPE_UNLOGIN_USER_BANNER_SHOW = "unlogin_user_banner_show";
	private final static String EVENTTYPE_NETWORK_CONNECT_ERROR = "connection_error";
	private final static String EVENTTYPE_NETWORK_INVALID = "network_invalid";

	/**
	 * Lazily created by getDBInstance; lock guards every read-modify-write and upload on db, while
	 * format is guarded separately by the instance monitor.
	 */
	private static PPYCheckinEventDB dbInstance = null;
	private boolean initialized = false;
	private SQLiteDatabase db = null;
	private Object lock = new Object();
	private SimpleDateFormat format;

	/**
	 * Opens or creates the database and makes sure the table exists before any tracking call can
	 * run.
	 */
	private PPYCheckinEventDB() {
		db = Papaya.getApplicationContext().openOrCreateDatabase(DBFILE,
				Context.MODE_PRIVATE, null);
		SQLiteStatement statement;
		statement = db
				.compileStatement("create table if not exists "
						+ EVENT_TABLE_NAME
						+ " (id INTEGER PRIMARY KEY ASC AUTOINCREMENT,"
						+ PACKAGE
						+ " nchar(50),"
						+ EVENT_TYPE
						+ " nchar(50),"
						+ INSTALL_PATH
						+ " nchar(50),"
						+ USER
						+ " nchar(50), "
						+ TIME
						+ " INTEGER,"
						+ COUNT
						+ " INTEGER default 0)");
		statement.execute();
		// Adding the extra column is tried on every construction; once the column exists, SQLite
		// rejects the alter with an SQLException that is swallowed, so tables created with the
		// older schema also gain the column.
		try {
			statement = db.compileStatement("alter table " + EVENT_TABLE_NAME
					+ " add " + EXTRA + " VARCHAR(255)");
			statement.execute();
		} catch (SQLException e) {
			// column already exists
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Returns the single shared instance, constructing it, and so opening the database, on first
	 * use.
	 */
	public static PPYCheckinEventDB getDBInstance() {
		if (dbInstance == null) {
			dbInstance = new PPYCheckinEventDB();
		}
		return dbInstance;
	}

	/**
	 * Counts one "openmarket" event per distinct combination of offered stores, chosen store and
	 * query within the current hour, then uploads every bucket from earlier hours.
	 */
	public void track3rdPartyStore(final String[] stores,
			final String pickedStore, final String query) {
		new Thread(new Runnable() {

			public void run() {
				Calendar c = Calendar.getInstance();
				String eventType = "openmarket";
				String extra = null;
				try {
					// The store list is stored as a JSON array string inside the extra object, so
					// identical store lists in the same order produce an identical extra value and
					// hit the same counter row.
					JSONObject jso = new JSONObject();
					JSONArray jsa = new JSONArray();
					for (String store : stores) {
						jsa.put(store);
					}
					jso.put("stores", jsa.toString());
					jso.put("picked", pickedStore);
					jso.put("query", query);
					extra = jso.toString();
				} catch (JSONException e) {
					LogUtils.w("failed to build json string!");
					return;
				}
				tryToInitFormat();
				String time = formatHour(c);
				// The extra JSON text is part of the match, so any change in stores, picked store
				// or query starts a separate row.
				String condition = createCondition(
						" $ == strftime(?) and $ == ? and $ == ? and $ == ? and $ == ?",
						TIME, PACKAGE, USER, EVENT_TYPE, EXTRA);
				String[] conditionArgs = new String[] { time,
						Papaya.getApplicationContext().getPackageName(),
						CheckinUtil.getUser(), eventType, extra };
				synchronized (lock) {
					Cursor cursor = db.query(true, EVENT_TABLE_NAME,
							new String[] { COUNT }, condition, conditionArgs,
							null, null, null, null);
					// Found: increment only the count column of the matching row. Not found:
					// insert a fresh row with count 1 and the install path of the host
					// application.
					if (cursor.moveToFirst()) {
						int count = cursor.getInt(0);
						cursor.close();
						count++;
						ContentValues values = new ContentValues();
						values.put(COUNT, count);
						db.update(EVENT_TABLE_NAME, values, condition,
								conditionArgs);
					} else {
						cursor.close();
						ContentValues values = new ContentValues();
						values.put(USER, CheckinUtil.getUser());
						values.put(EVENT_TYPE, eventType);
						values.put(INSTALL_PATH, CheckinUtil
								.getAppInstallPath(Papaya
										.getApplicationContext()
										.getPackageName()));
						values.put(PACKAGE, Papaya.getApplicationContext()
								.getPackageName());
						values.put(TIME, time);
						values.put(EXTRA, extra);
						values.put(COUNT, 1);
						db.insert(EVENT_TABLE_NAME, null, values);
					}
					// Uses a strict comparison, so the current hour's bucket is not uploaded here
					// and keeps collecting counts until a later call.
					condition = createCondition("$ < strftime(?)",
							TIME);
					conditionArgs = new String[] { time };
					cursor = db.query(true, EVENT_TABLE_NAME, null, condition,
							conditionArgs, null, null, null, null);
					// Each row becomes a JSON object keyed by column name, including id, which
					// sendEvent uses to delete the row after a successful upload.
					JSONObject[] events = new JSONObject[cursor.getCount()];
					int index = 0;
					JSONObject obj;
					while (cursor.moveToNext()) {
						obj = new JSONObject();
						for (int i = 0; i < cursor.getColumnCount(); i++) {
							try {
								obj.put(cursor.getColumnName(i),
										cursor.getString(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						events[index++] = obj;
					}
					cursor.close();
					// Upload runs while lock is still held, so other tracking threads wait for all
					// network requests to finish.
					sendEvent(CATEGORY1, events);
				}
			}
		}).start();
	}

	/**
	 * Same hourly counting and upload as track3rdPartyStore, but the extra value is a JSON object
	 * of action and aid, so each distinct action and ad id pair gets its own counter row.
	 */
	public void trackPopAdEvent(final String eventType, final String action,
			final int aid) {
		new Thread(new Runnable() {

			public void run() {
				Calendar c = Calendar.getInstance();
				String extra = null;
				try {
					JSONObject jso = new JSONObject();
					jso.put("action", action);
					jso.put("aid", aid);
					extra = jso.toString();
				} catch (JSONException e) {
					LogUtils.w("failed to build json string!");
					return;
				}
				tryToInitFormat();
				String time = formatHour(c);
				String condition = createCondition(
						" $ == strftime(?) and $ == ? and $ == ? and $ == ? and $ == ?",
						TIME, PACKAGE, USER, EVENT_TYPE, EXTRA);
				String[] conditionArgs = new String[] { time,
						Papaya.getApplicationContext().getPackageName(),
						CheckinUtil.getUser(), eventType, extra };
				synchronized (lock) {
					Cursor cursor = db.query(true, EVENT_TABLE_NAME,
							new String[] { COUNT }, condition, conditionArgs,
							null, null, null, null);
					if (cursor.moveToFirst()) {
						int count = cursor.getInt(0);
						cursor.close();
						count++;
						ContentValues values = new ContentValues();
						values.put(COUNT, count);
						db.update(EVENT_TABLE_NAME, values, condition,
								conditionArgs);
					} else {
						cursor.close();
						ContentValues values = new ContentValues();
						values.put(USER, CheckinUtil.getUser());
						values.put(EVENT_TYPE, eventType);
						values.put(INSTALL_PATH, CheckinUtil
								.getAppInstallPath(Papaya
										.getApplicationContext()
										.getPackageName()));
						values.put(PACKAGE, Papaya.getApplicationContext()
								.getPackageName());
						values.put(TIME, time);
						values.put(EXTRA, extra);
						values.put(COUNT, 1);
						db.insert(EVENT_TABLE_NAME, null, values);
					}
					// As in track3rdPartyStore, only strictly earlier hours are uploaded from this
					// path.
					condition = createCondition("$ < strftime(?)",
							TIME);
					conditionArgs = new String[] { time };
					cursor = db.query(true, EVENT_TABLE_NAME, null, condition,
							conditionArgs, null, null, null, null);
					JSONObject[] events = new JSONObject[cursor.getCount()];
					int index = 0;
					JSONObject obj;
					while (cursor.moveToNext()) {
						obj = new JSONObject();
						for (int i = 0; i < cursor.getColumnCount(); i++) {
							try {
								obj.put(cursor.getColumnName(i),
										cursor.getString(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						events[index++] = obj;
					}
					cursor.close();
					sendEvent(CATEGORY1, events);
				}
			}
		}).start();
	}

	/**
	 * The following public methods only pick a fixed event type and delegate to
	 * updateEventCountRecord, which runs asynchronously.
	 */
	public void appLaunched(String packagename) {
		updateEventCountRecord(packagename, EVENTTYPE_APPLAUNCH);
	}

	public void bannerShown(String packagename) {
		updateEventCountRecord(packagename, EVENTTYPE_BANNER_SHOW);
	}

	public void bannerClicked(String packagename) {
		updateEventCountRecord(packagename, EVENTTYPE_BANNER_CLICK);
	}

	public void bannerClosed(String packagename) {
		updateEventCountRecord(packagename, EVENTTYPE_BANNER_CLOSE);
	}

	public void bannerClosedTemporary(String packagename) {
		updateEventCountRecord(packagename, EVENTTYPE_BLOCK_TEMP);
	}

	public void bannerClosedPermanent(String packagename) {
		updateEventCountRecord(packagename, EVENTTYPE_BLOCK_PERMANANT);
	}

	public void networkInvalid(String packagename) {
		updateEventCountRecord(packagename, EVENTTYPE_NETWORK_INVALID);
	}

	/**
	 * An empty or missing user from CheckinUtil is normalised to an empty string before being
	 * stored.
	 */
	public void loginUserBannerShown(String packagename) {
		String userString = CheckinUtil.getUser();
		if (LangUtils.isEmpty(userString))
			userString = "";
		updateEventCountRecord(packagename, EVENTTYPE_LOGIN_USER_BANNER_SHOW,
				userString);
	}

	/**
	 * Always records an empty user string regardless of the current login state.
	 */
	public void unloginUserBannerShown(String packagename) {
		updateEventCountRecord(packagename,
				EVENTTYPE_UNLOGIN_USER_BANNER_SHOW, "");
	}

	public void connectionFailed(String packagename) {
		updateEventCountRecord(packagename, EVENTTYPE_NETWORK_CONNECT_ERROR);
	}

	/**
	 * Resolves the current user, using an empty string when CheckinUtil reports none, then records
	 * the event.
	 */
	public void updateEventCountRecord(String packagename, String eventType) {
		String userString = CheckinUtil.getUser();
		if (LangUtils.isEmpty(userString))
			userString = "";
		updateEventCountRecord(packagename, eventType, userString);
	}

	/**
	 * Unlike the two extra-based trackers, rows here are matched without the extra column, and the
	 * stored user is the userStr argument while the match condition uses CheckinUtil.getUser().
	 */
	public void updateEventCountRecord(final String packagename,
			final String eventType, final String userStr) {

		new Thread(new Runnable() {

			public void run() {

				Calendar c = Calendar.getInstance();

				tryToInitFormat();

				String time = formatHour(c);
				String condition = createCondition(
						" $ == strftime(?) and $ == ? and $ == ? and $ == ?",
						TIME, PACKAGE, USER, EVENT_TYPE);
				String[] conditionArgs = new String[] { time, packagename,
						CheckinUtil.getUser(), eventType };
				synchronized (lock) {
					Cursor cursor = db.query(true, EVENT_TABLE_NAME,
							new String[] { COUNT }, condition, conditionArgs,
							null, null, null, null);
					// On a match the update rewrites user, type, install path, package and time
					// along with the incremented count, not just the count.
					if (cursor.moveToFirst()) {
						int count = cursor.getInt(0);
						cursor.close();
						count++;
						ContentValues values = new ContentValues();
						values.put(USER, userStr);
						values.put(EVENT_TYPE, eventType);
						values.put(INSTALL_PATH, CheckinUtil
								.getAppInstallPath(Papaya
										.getApplicationContext()
										.getPackageName()));
						values.put(PACKAGE, packagename);
						values.put(TIME, time);
						values.put(COUNT, count);
						db.update(EVENT_TABLE_NAME, values, condition,
								conditionArgs);

					} else {
						cursor.close();
						ContentValues values = new ContentValues();
						values.put(USER, userStr);
						values.put(EVENT_TYPE, eventType);
						values.put(INSTALL_PATH, CheckinUtil
								.getAppInstallPath(Papaya
										.getApplicationContext()
										.getPackageName()));
						values.put(PACKAGE, packagename);
						values.put(TIME, time);
						values.put(COUNT, 1);
						db.insert(EVENT_TABLE_NAME, null, values);
					}
					// Uses less-or-equal, so the current hour's bucket, including the row just
					// written, is uploaded in the same call.
					condition = createCondition("$ <= strftime(?)",
							TIME);
					conditionArgs = new String[] { time };
					cursor = db.query(true, EVENT_TABLE_NAME, null, condition,
							conditionArgs, null, null, null, null);
					JSONObject[] events = new JSONObject[cursor.getCount()];
					int index = 0;
					JSONObject obj;
					while (cursor.moveToNext()) {

						obj = new JSONObject();
						for (int i = 0; i < cursor.getColumnCount(); i++) {
							try {
								obj.put(cursor.getColumnName(i),
										cursor.getString(i));

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						events[index++] = obj;
					}
					cursor.close();
					sendEvent(CATEGORY1, events);
				}
			}
		}).start();
	}

	/**
	 * SimpleDateFormat is not thread-safe; synchronizing on the instance serializes the worker
	 * threads that share format.
	 */
	private synchronized String formatHour(Calendar c) {
		return format.format(c.getTime());
	}

	/**
	 * Created on first use; must run before formatHour, which dereferences format. Minutes and
	 * seconds are written as literal zeros, so 14:37:52 in GMT-07:00 formats as that day's date
	 * followed by 14:00:00, and all events within one hour share a bucket string.
	 */
	private synchronized void tryToInitFormat() {
		if (format == null) {
			format = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
			format.setTimeZone(TimeZone.getTimeZone("GMT-07:00"));
		}
	}

	/**
	 * Replaces each "$" placeholder in order with the next column name, e.g. "$ < strftime(?)"
	 * with TIME gives "event_time < strftime(?)". The names go through replaceFirst's replacement
	 * syntax, which is literal here because none contains "$" or a backslash; values stay as "?"
	 * bind arguments.
	 */
	private String createCondition(String statement, String... params) {
		for (String param : params) {
			statement = statement.replaceFirst("\\$", param);
		}
		return statement;
	}

	/**
	 * Renames the "package" key to "eventpackage" so the event's own package stays distinct from
	 * INSTALL_PACKAGE, which sendEvent adds next; objects without the key are returned unchanged.
	 */
	private JSONObject replacekeys(JSONObject obj) {
		String[] newkeys = { "eventpackage" };
		String[] oldkeys = { "package" };

		try {

			for (int i = 0; i < newkeys.length; ++i) {
				if (obj.has(oldkeys[i])) {
					String value = obj.getString(oldkeys[i]);
					obj.put(newkeys[i], value);
					obj.remove(oldkeys[i]);
				}
			}

		}

		catch (JSONException e) {
			LogUtils.e("PPYCheckinEventDB replacekeys error : %s",
					e.toString());
		}

		return obj;
	}

	/**
	 * Device identifiers, source and version are read once per batch; a null identifier or setting
	 * is sent as an empty string.
	 */
	private void sendEvent(String category, JSONObject[] events) {
		TelephonyManager TelephonyMgr = (TelephonyManager) Papaya.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String szImei = TelephonyMgr.getDeviceId();
		WifiManager wm = (WifiManager)Papaya.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String version = CheckinConfig.VERSION;
		String source = CheckinConfig.SOURCE;
		String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
		// Each row is encrypted and posted as its own request; an exception in one iteration is
		// caught so the remaining rows are still attempted.
		for (JSONObject jsonObj : events) {

			try {

				jsonObj = replacekeys(jsonObj);
				jsonObj.put(LOG_VERSION, LOG_VERSION_VALUE);

				jsonObj.put(INSTALL_PACKAGE, Papaya.getApplicationContext()
						.getPackageName());
				jsonObj.put(DEVICEID, LangUtils.getDeviceID(Papaya
						.getApplicationContext()));
				jsonObj.put(IMEI, szImei == null ? "" : szImei);
				jsonObj.put(MAC, m_szWLANMAC == null ? "" : m_szWLANMAC);
				jsonObj.put(SOURCE, source == null ? "" : source);
				jsonObj.put(VER, version == null ? "" : version);
				// org.json drops a key put with a null value, so rows whose extra column is null
				// arrive without the key and get an empty object string instead.
				if (!jsonObj.has(PPYCheckinEventDB.EXTRA)) {
					jsonObj.put(PPYCheckinEventDB.EXTRA, "{}");
				}

				String encryptEvents = WebUtils.encrypt(jsonObj.toString());

				// URLEncoder encodes spaces as "+", which is rewritten to "%20" before the text is
				// sent as the "e" form parameter.
				String parameter = LangUtils.format("c=%s&e=%s", category,
						URLEncoder.encode(encryptEvents, "UTF-8").replace("+",
								"%20"));

				URL url = new URL(event_address);
				URLConnection conn = url.openConnection();
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(
						conn.getOutputStream());

				wr.write(parameter);
				wr.flush();
				wr.close();

				String rspsCode = IOUtils.stringFromStream(conn
						.getInputStream());

				// Only a response body of exactly "1" deletes the row by id; any other response
				// leaves it in the table to be sent again with a later upload.
				if ("1".equals(rspsCode)) {
					db.delete(EVENT_TABLE_NAME, "id == ?",
							new String[] { jsonObj.getString("id") });
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
