/*
 * Keeps web page HTML available from three places: bundled assets, an in-memory map for session
 * keys, and a local page database that is kept in step with the server. initialize opens the
 * database file, or first unpacks it from a cached copy on a background thread. sendUpdateRequest
 * asks the server for changes since the stored version, and requestFinished writes the returned
 * page list in one transaction. Setting the status to done then makes the web dispatcher poll. One
 * instance is created at class load and shared, and most methods lock on it.
 */
package com.jalvedex.db;

import android.content.Context;
import android.content.res.AssetManager;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebDispatcher;
import com.jalvedex.web.WebViewManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebPageManager implements Clearable, UrlRequest.RequestDelegate, MainThreadCallback {
    /**
     * Update status moves from UNDEFINED to IN_PROGRESS while a request runs, then to DONE whether
     * it succeeds or fails; clear resets it to UNDEFINED.
     */
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_UNDEFINED = 0;
    /**
     * isSessionLess matches whole keys only, so each localized variant such as the zh_CN names
     * needs its own entry.
     */
    private static HashSet<String> sessionless_pages = new HashSet<String>();
    private static WebPageManager ourInstance;

    public static synchronized WebPageManager getInstance() {
        return ourInstance;
    }

    /**
     * Keys starting with two underscores live only in sessionPages and never reach the database; a
     * null key gives false.
     */
    public static boolean isSessionContent(String key) {
        return key != null && key.startsWith("__");
    }

    public static boolean isSessionLess(String key) {
        return sessionless_pages.contains(key);
    }

    static {
        sessionless_pages.add("static_gameengine");
        sessionless_pages.add("static_localleaderboard");
        sessionless_pages.add("static_welcome");
        sessionless_pages.add("static_gameengine.zh_CN");
        sessionless_pages.add("static_localleaderboard.zh_CN");
        sessionless_pages.add("static_welcome.zh_CN");
    }

    /**
     * Empty in this class; newPageContent checks it before any other source, so a name listed here
     * is read from the bundled web-resources folder.
     */
    public static HashSet<String> assets_pages = new HashSet<String>();

    private long requestStartTime;
    private int updateStatus;
    @CheckForNull
    private WebPageDatabase pageDB;
    private HashMap<String, String> sessionPages = new HashMap<String, String>();


    private WebPageManager() {
    }

    static {
        // This is the only assignment to ourInstance, so getInstance returns this object from
        // class load onward.
        ourInstance = new WebPageManager();
    }

    /**
     * The file name includes the social version, so a new version gets a fresh file. Until the
     * background unpack finishes, pageDB is null and lookups and update requests fall through or
     * skip.
     */
    public void initialize(final @NonNull Context ctx) {
        final String dbName = SocialConfigBase.IDENTIFIER + "." + SocialConfigBase.SOCIAL_VERSION + ".webpage.db";
        final File dbFile = ctx.getDatabasePath(dbName);
        updateStatus = STATUS_UNDEFINED;
        if (PapayaConfigBase.ENABLE_LOCAL_PAGE_DB) {
            if (!dbFile.exists()) {
                new Thread() {
                    @Override
                    public void run() {
                        long startAt = System.currentTimeMillis();
                        CacheFileDescriptor fd = new CacheFileDescriptor(dbName + ".bin");
                        // Unpacking to a .tmp path and renaming afterwards means the real database
                        // path only ever holds a complete file.
                        File decompressed = new File(dbFile.getAbsolutePath() + ".tmp");
                        if (IOUtils.decompressGZipToFile(fd.openInput(), decompressed)) {
                            if (!decompressed.renameTo(dbFile)) {
                                LogUtils.e("Failed to rename %s to %s", decompressed, dbFile);
                            } else {
                                // Only after a successful rename are the database opened, an
                                // update requested and the web view controllers started; on
                                // failure all three are skipped.
                                pageDB = new WebPageDatabase(dbName);
                                sendUpdateRequest();
                                WebViewManager.getInstance().startAllControllers();
                            }
                        } else {
                            LogUtils.e("Failed to decompress page db");
                        }
                        LogUtils.i("decompress db time: %dms", System.currentTimeMillis() - startAt);
                    }
                }.start();
            } else {
                pageDB = new WebPageDatabase(dbName);
                // An existing file is opened on the caller's thread, and no update request is sent
                // from here.
                LogUtils.i("Local page db: %d pages, version %d", pageDB.countForTable("page"), pageDB.getVersion());
            }
        }
    }

    public WebPageDatabase getPageDB() {
        return pageDB;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
        if (updateStatus == STATUS_DONE) {
            // Reaching DONE schedules a dispatcher poll on the handler thread, so work held back
            // during the update can continue.
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    WebDispatcher wd = Papaya.webDispatcher;
                    if (wd != null) {
                        wd.poll();
                    }
                }
            });
        }
    }

    public int getVersion() {
        // Returns -1 while no database is open.
        return pageDB != null ? pageDB.getVersion() : -1;
    }

    public void setVersion(int version) {
        if (pageDB != null) {
            pageDB.setVersion(version);
        }
    }

    public void sendUpdateRequest() {
        // Only one update request runs at a time; the status is set below before start so a second
        // call skips. The request starts outside the lock, as the dispatcher calls into this
        // object under its own.
        URL url;
        synchronized (this) {
            if (pageDB == null || updateStatus == STATUS_IN_PROGRESS) {
                LogUtils.i("skip sendUpdateRequest: page db %s, status %d", pageDB, updateStatus);
                return;
            }
            requestStartTime = System.currentTimeMillis();
            // The URL carries the local database version so the server can answer with changes
            // since then. If createURL returns null, the status is left as it was, so a later call
            // can try again.
            url = WebUtils.createURL(LangUtils.format("misc/json_update?version=%d&identifier=%s&db_version=%d",
                    SocialConfigBase.SOCIAL_VERSION, SocialConfigBase.IDENTIFIER, pageDB.getVersion()));
            if (url != null) {
                setUpdateStatus(STATUS_IN_PROGRESS);
            }
        }
        if (url != null) {
            LogUtils.i("sending update request...");
            final UrlRequest updateRequest = new UrlRequest(url, false);
            updateRequest.connectTimeout = 5000;
            updateRequest.readTimeout = 5000;
            updateRequest.setRequireSid(false);
            updateRequest.setDelegate(this);
            updateRequest.start(true);
        } else {
            LogUtils.e("invalid update url");
        }
    }

    public void checkUpdateRequest(Vector data) {
        // data.get(1) is read as the server's page version. For example, data [x, 12] with a local
        // version of 11 sends a request, while a vector of one element is ignored. The status is
        // read here without the lock, and sendUpdateRequest checks it again under the lock.
        if (updateStatus == STATUS_IN_PROGRESS || data.size() <= 1 || pageDB == null) return;
        int version = LangUtils.intValue(data.get(1));
        if (pageDB.getVersion() != version) {
            sendUpdateRequest();
        }
    }

    @Override
    public void clear() {
        // Closes the database and drops session pages, so after this, lookups fall back to assets
        // only until initialize runs again.
        PPYActivityManager.removeOverlayDialog(10);
        updateStatus = STATUS_UNDEFINED;
        if (pageDB != null) {
            pageDB.close();
            pageDB = null;
        }
        sessionPages.clear();
    }

    public boolean isReady() {
        return true;
    }

    @Override
    public synchronized void requestFailed(@CheckForNull UrlRequest request, int errorCode) {
        PPYActivityManager.removeOverlayDialog(10);
        setUpdateStatus(STATUS_DONE);
    }

    @Override
    public synchronized void requestFinished(@CheckForNull UrlRequest request) {
        LogUtils.i("got update response. time: %dms", System.currentTimeMillis() - requestStartTime);
        if (request != null && pageDB != null) {
            long startTime = System.currentTimeMillis();
            try {
                String resp = LangUtils.utf8String(request.getData(), null);
                JSONObject respObj = WebUtils.parseJsonObject(resp);
                int new_version = respObj.optInt("version", -1);
                int cur_version = pageDB.getVersion();
                // Changes are applied only when the response has a version and it differs from the
                // local one; a missing version (-1) leaves the database untouched.
                if (new_version != -1 && cur_version != new_version) {
                    JSONArray upd_data = respObj.optJSONArray("updates");
                    if (upd_data != null) {
                        pageDB.update("BEGIN TRANSACTION");
                        // updates is a flat list of pairs, name then type. For example ["a", 1,
                        // "b", 0] gives two updatePage calls, and the log reports length 4.
                        for (int i = 0; i < upd_data.length(); i += 2) {
                            String page_name = upd_data.optString(i);
                            int type = upd_data.optInt(i + 1);
                            if (page_name != null) {
                                pageDB.updatePage(page_name, type);
                            }
                        }
                        // The version is written inside the same transaction as the pages, so both
                        // are committed together.
                        pageDB.setVersion(new_version);
                        pageDB.update("END TRANSACTION");
                        LogUtils.i("updated db from %d to %d, %d updates", cur_version, new_version, upd_data.length());
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed to update pages");
            }
            LogUtils.i("update total time: %d", System.currentTimeMillis() - startTime);
        }
        // Runs for every response, including an unparsable one, so the status never stays
        // IN_PROGRESS after a reply.
        setUpdateStatus(STATUS_DONE);
    }

    public synchronized void savePage(@CheckForNull String key, @CheckForNull String html) {
        // Session keys are kept only in memory; other keys are dropped if the database is not
        // open.
        if (isSessionContent(key)) {
            saveSessionPage(key, html);
        } else if (pageDB != null) {
            pageDB.savePage(key, html);
        }
    }

    public synchronized void saveSessionPage(@CheckForNull String key, @CheckForNull String html) {
        // An empty key or empty HTML is ignored, so any stored entry stays as it was.
        if (!LangUtils.isEmpty(key) && !LangUtils.isEmpty(html)) {
            sessionPages.put(key, html);
        }
    }

    @CheckForNull
    public synchronized String newPageContent(@CheckForNull String pageName, boolean prefer_local) {
        String result = null;

        if (assets_pages.contains(pageName)) {
            try {
                AssetManager manager = Papaya.getApplicationContext().getResources().getAssets();
                result = IOUtils.stringFromStream(manager.open("web-resources/" + pageName + ".html"));
                // Empty asset content, a missing file or a read error all fall through to the
                // other sources.
                if (LangUtils.isNotEmpty(result)) return result;
            } catch (FileNotFoundException e) {
                LogUtils.i(e, "page not found in assets: %s", pageName + ".html");
            } catch (Exception e) {
                LogUtils.w(e, "Failed to read page content from assets: %s", pageName);
            }
        }

        if (isSessionContent(pageName)) {
            // A session key returns the map value or null and never queries the database.
            return sessionPages.get(pageName);
        }
        if (pageDB != null) {
            result = pageDB.newPageContent(pageName, prefer_local);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * subObj[1] is the new version and subObj[2] is a flat list in groups of four: name, type, an
     * integer that is read only to check its type, and content. For example ["p", 1, 0, "<html>"]
     * stores p in the web cache, because types 1 and 2 go there and other types go to the
     * database.
     */
    public synchronized void updatePages(JSONArray subObj) {
        try {
            int web_version = subObj.getInt(1);
            if (pageDB != null) {
                // The logged count is the outer array length minus the two header entries, not the
                // number of pages.
                LogUtils.i("Begin to update client db: %d", subObj.length() - 2);
                if (subObj.length() > 2) {
                    JSONArray _pages = subObj.optJSONArray(2);
                    pageDB.update("BEGIN TRANSACTION");
                    try {
                        for (int i = 0; i < _pages.length(); i += 4) {
                            String pageName = _pages.getString(i);
                            int pageType = _pages.getInt(i + 1);
                            _pages.getInt(i + 2);
                            String content = _pages.getString(i + 3);
                            if (pageType == 1 || pageType == 2) {
                                CacheManagerBase.getWebCache().saveCacheWebFile(pageName, LangUtils.getBytes(content));
                            } else {
                                pageDB.savePage(pageName, content);
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.w("Failed to update data: " + e);
                        // Any malformed group rolls back the database writes and returns before
                        // setVersion, so the old version is kept and the next update asks again.
                        pageDB.update("ROLLBACK TRANSACTION");
                        return;
                    }
                    pageDB.update("END TRANSACTION");
                }
                // The version is stored even when no page list was sent.
                pageDB.setVersion(web_version);
            }
        } catch (Exception e) {
            // A missing or non-integer version at index 1 ends up here before anything is written.
            LogUtils.w("Failed to update database: %s", e);
        }
    }
}
