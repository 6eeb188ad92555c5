/*
 * Keeps a private SQLite table "apps" of installed packages, each with a label, an installed flag
 * and an app type code from Types, and asks a web service to classify packages whose type is
 * unknown. initialize records every installed application with type unknown. It then calls
 * updateIfNeeded, which starts a background task that posts the unknown packages and writes back
 * the type the server returns for each. Query methods such as isGame, getAppsByType and
 * getAllGames read that table under the instance lock. The static updated flag marks a server
 * request in flight across all instances, while initialized marks a finished or unneeded
 * classification on this instance.
 */
package com.jalvedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.jalvedex.Papaya;
import com.jalvedex.checkin.CheckinConfig;
import com.jalvedex.utils.IOUtils;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PPYCheckinDB extends PPYCheckinDBBase {
  private static final String APP_TABLE_NAME = "apps";
  private static final String DBFILE = "checkinDB";
  /**
   * Appended to CheckinConfig.DEFAULT_WEB_HOST to form the classification endpoint.
   */
  private static final String SUB_URL = "misc/check_package";
  private static final String APPTYPE = "apptype";
  private static final String PACKAGE = "package";
  private static final String INSTALLED = "installed";
  private static final String APPNAME = "name";
  /**
   * Set true once a server classification finishes or finds nothing to classify, and false if the
   * request fails; it is written from the background task.
   */
  private boolean initialized = false;
  private SQLiteDatabase db;
  private Object lock = new Object();
  /**
   * Static: true only while updateAppTypesFromServer has a request in progress, so a caller on any
   * instance returns without posting again.
   */
  private static boolean updated = false;

  public boolean isInitialized()
  {
    return initialized;
  }

  public void initialize()
  {
    // Skips the scan when a request is already in flight or types are already resolved on this
    // instance.
    if ((updated) || (initialized)) return;
    PackageManager pm = Papaya.getApplicationContext().getPackageManager();
    // 128 is PackageManager.GET_META_DATA.
    List<ApplicationInfo> applications = pm.getInstalledApplications(128);
    for (ApplicationInfo application : applications) {
      // Each package is rewritten with type unknown and installed 1, so previously received types
      // are discarded and the whole list is sent for classification again.
      insertOrUpdate(application.packageName, pm.getApplicationLabel(application).toString());
    }
    updateIfNeeded();
  }

  public PPYCheckinDB() {
    synchronized (lock)
    {
      // Any failure here is swallowed; if the database did not open, db stays null and most
      // methods below return an empty array, false, or do nothing.
      try
      {
        // Configuration is set up first because updateAppTypesFromServer builds its URL from
        // CheckinConfig.
        if (!CheckinConfig.isInitialized()) {
          CheckinConfig.setup(Papaya.getApplicationContext());
        }
        if (db == null)
          db = Papaya.getApplicationContext().openOrCreateDatabase(DBFILE, Context.MODE_PRIVATE, null);
        if (db != null) {
          // "if not exists" keeps existing rows when the table is opened again; new rows default
          // to installed 0 and type unknown.
          SQLiteStatement sqlStatement = db.compileStatement(
            "create table if not exists " + APP_TABLE_NAME + " (" +
              "package nchar(50)," + 
              APPNAME + " nchar(50)," + 
              INSTALLED + " int DEFAULT 0," + 
              APPTYPE + " int DEFAULT " + Types.unknown + ")");
          sqlStatement.execute();
        }
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Inserts a row marked installed without first removing an existing row for the package, unlike
   * insertOrUpdate.
   */
  private void addAPP(String appName, String packageName, int type)
  {
    if (db != null) {
      ContentValues value = new ContentValues();
      value.put("package", packageName);
      value.put(APPNAME, appName);
      value.put(APPTYPE, Integer.valueOf(type));
      value.put(INSTALLED, Integer.valueOf(1));
      synchronized (lock) {
        db.insert(APP_TABLE_NAME, null, value);
      }
    }
  }

  public JSONArray getAppsByType(int type) {
    JSONArray array = new JSONArray();
    if (db != null)
      synchronized (lock) {
        // Returns distinct packages of the given type that are still installed; uninstalled rows
        // keep their type but are excluded by installed == 1.
        Cursor cursor = db.query(true, APP_TABLE_NAME, new String[] { "package" }, createCondition("$ == ? and $ == 1", new String[] { APPTYPE, INSTALLED }), new String[] { String.valueOf(type) }, null, null, null, null);
        int packageIndex = cursor.getColumnIndex("package");
        while (cursor.moveToNext())
          array.put(cursor.getString(packageIndex));
        cursor.close();
      }
    return array;
  }

  public String getAllGames() {
    JSONArray array = new JSONArray();
    if (db == null) return array.toString();
    synchronized (lock)
    {
      // Counts everything installed except nongame rows, so unknown, notfound, game and firstparty
      // packages are all returned as a JSON string, "[]" when empty.
      Cursor cursor = db.query(true, APP_TABLE_NAME, new String[] { "package" }, createCondition("$ != ? and $ == 1", new String[] { APPTYPE, INSTALLED }), new String[] { String.valueOf(Types.nongame) }, null, null, null, null);
      int packageIndex = cursor.getColumnIndex("package");
      while (cursor.moveToNext())
        array.put(cursor.getString(packageIndex));
      cursor.close();
    }
    return array.toString();
  }

  public void removeApp(String packageName) {
    if (db != null)
      synchronized (lock) {
        // Deletes every row for the package, unlike applicationUninstalled, which keeps the row
        // with installed 0.
        db.delete(APP_TABLE_NAME, createCondition("$ == ?", new String[] { PACKAGE }), new String[] { packageName });
      }
  }

  public void insertOrUpdate(String packageName, String appName)
  {
    if ((packageName == null) || (db == null) || (db == null)) return;
      try
      {
        // The delete clears any rows for the package, so the REPLACE that follows leaves one row
        // with type unknown and installed 1; exceptions from either statement are ignored.
        db.execSQL("DELETE FROM " + APP_TABLE_NAME + " WHERE package = ?", new Object[] { packageName });
        db.execSQL("REPLACE INTO " + APP_TABLE_NAME + " (package," + APPNAME + "," + APPTYPE + "," + INSTALLED + ") VALUES (?, ?, ?, ?)", new Object[] { packageName, appName, Integer.valueOf(Types.unknown), Integer.valueOf(1) });
      }
      catch (Exception e)
      {
      }
  }

  public void applicationUninstalled(String packageName)
  {
    // Only the installed flag changes, so the stored type stays and the package drops out of
    // getAppsByType, getAllGames and getUnknownApps.
    if (db != null)
      updateAppInstallStatus(packageName, 0);
  }

  /**
   * Codes stored in the apptype column and returned by the server as integers; unknown is the
   * column default and marks the rows sent for classification.
   */
  public interface Types
  {
    public static final int game = 0;
    public static final int nongame = 1;
    public static final int unknown = 2;
    public static final int notfound = 3;
    public static final int firstparty = 4;
  }

  public synchronized String getFirstPartyGames()
  {
    return null;
  }

  public synchronized String getThirdPartyGames()
  {
    return null;
  }

  public boolean isGame(String packageName)
  {
    if (packageName == null) return false;
    if (db == null) return false;
    // Answers false until a classification has completed or is in progress; installed is not
    // checked, so an uninstalled package with type game or firstparty still counts.
    if ((!updated) && (!initialized)) return false;
    synchronized (lock)
    {
      Cursor cursor = db.query(true, APP_TABLE_NAME, new String[] { "package" }, createCondition("$ == ? and ($ == ? or $ ==?)", new String[] { PACKAGE, APPTYPE, APPTYPE }), new String[] { packageName, String.valueOf(Types.game), String.valueOf(Types.firstparty) }, null, null, null, null);
      int i = cursor.getCount();
      cursor.close();
      return i > 0;
    }
  }

  public boolean isFirstPartyGame(String packageName)
  {
    // Unlike isGame, this does not wait for classification, so before it finishes every package
    // reads as not first-party.
    if (db == null) return false;
    if (packageName == null) return false;
    synchronized (lock)
    {
      Cursor cursor = db.query(true, APP_TABLE_NAME, new String[] { "package" }, createCondition("$ == ? and $ == ?", new String[] { PACKAGE, APPTYPE }), new String[] { packageName, String.valueOf(Types.firstparty) }, null, null, null, null);
      int i = cursor.getCount();
      cursor.close();
      return i > 0;
    }
  }

  public void updateIfNeeded()
  {
    // Returns at once when this instance has classified; otherwise runs the server update on a
    // background thread.
    if (initialized) return;
    new AsyncTask<Void, Integer,Void>() {
      protected Void doInBackground(Void[] params) {
        updateAppTypesFromServer();
        initialized = true;
        return null;
      }
    }
    .execute(new Void[0]);
  }

  public void forceUpdate()
  {
    // Ignores initialized, but updateAppTypesFromServer still returns early if a request is in
    // flight or nothing is unknown.
    new AsyncTask<Void, Integer,Void>() {
      protected Void doInBackground(Void[] params) {
        updateAppTypesFromServer();
        initialized = true;
        return null;
      }
    }
    .execute(new Void[0]);
  }

  private void updateAppTypesFromServer() {
    String applist = getUnknownApps();
    // With no unknown installed packages there is nothing to send, and this counts as done.
    if (applist.equals("[]")) {
      initialized = true;
      return;
    }
    // Checking and setting the static flag keeps a second task from posting while one is running;
    // the finally block clears it whatever the outcome.
    if (updated) return;
    updated = true;
    try {
      URL url = new URL(CheckinConfig.DEFAULT_WEB_HOST + SUB_URL);
      // Sends a form body; for example the unknown list ["a.b"] becomes packages=%5B%22a.b%22%5D.
      String data = URLEncoder.encode("packages", "UTF-8") + "=" + 
        URLEncoder.encode(applist, "UTF-8");
      URLConnection conn = url.openConnection();
      conn.setDoOutput(true);
      OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
      wr.write(data);
      wr.flush();
      // The reply is read as a JSON object mapping each package name to a Types code, so {"a.b":0}
      // marks a.b as game; any network or parse error leaves initialized false, so a later
      // updateIfNeeded call tries again.
      JSONObject result = new JSONObject(IOUtils.stringFromStream(conn.getInputStream()));
      for (int i = 0; i < result.names().length(); i++) {
        String packagename = result.names().getString(i);
        int type = result.getInt(packagename);
        updateAppType(packagename, type);
      }
      initialized = true; } catch (Exception ex) {
      initialized = false;
    } finally {
      updated = false;
    }
  }

  private String getUnknownApps() {
    JSONArray array = new JSONArray();
    if (db != null)
      synchronized (lock) {
        // Only installed rows still of type unknown are sent to the server.
        Cursor cursor = db.query(true, APP_TABLE_NAME, new String[] { "package" }, createCondition(" $ == 1 and $ == ?", new String[] { INSTALLED, APPTYPE }), new String[] { String.valueOf(Types.unknown) }, null, null, null, null);
        int packageIndex = cursor.getColumnIndex("package");
        while (cursor.moveToNext())
          array.put(cursor.getString(packageIndex));
        cursor.close();
      }
    return array.toString();
  }

  private void updateAppType(String packageName, int type) {
    ContentValues value = new ContentValues();
    value.put("package", packageName);
    value.put(APPTYPE, Integer.valueOf(type));
    if (db != null)
      synchronized (lock) {
        // Matches every row with this package; if none exists, the server's type for it is
        // dropped.
        db.update(APP_TABLE_NAME, value, createCondition("$ == ? ", new String[] { PACKAGE }), new String[] { packageName });
      }
  }

  private void updateAppInstallStatus(String packageName, int installed)
  {
    ContentValues value = new ContentValues();
    value.put("package", packageName);
    value.put(INSTALLED, Integer.valueOf(installed));
    if (db != null)
      synchronized (lock) {
        db.update(APP_TABLE_NAME, value, createCondition("$ == ? ", new String[] { PACKAGE }), new String[] { packageName });
      }
  }

  // Replaces each "$" placeholder in order with the given column names
  private String createCondition(String statement, String[] tokens) {
    // For example "$ == ? and $ == 1" with {apptype, installed} becomes "apptype == ? and
    // installed == 1"; the ? values stay for the caller to bind.
    for (String field : tokens)
      statement = statement.replaceFirst("\\$", field);
    return statement;
  }

  /**
   * Closes the database when the garbage collector finalizes this object; no other method in the
   * class closes it.
   */
  public void finalize() {
    if (db != null)
      db.close();
  }
}
