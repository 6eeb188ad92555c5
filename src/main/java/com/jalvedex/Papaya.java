package com.jalvedex;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.base.TabBadgeValues;
import com.jalvedex.db.PPYCheckinDBBase;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.social.internal.PapayaThreadManager;
import com.jalvedex.social.internal.SocialWebDispatcher;
import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.web.PotpWebGameBridge;

import java.util.HashMap;

/**
 * Static facade of the SDK. It holds the application context, the POTP thread manager, the web
 * dispatcher and the chat session. papaya, webDispatcher and the session are null before
 * initialize and after quit.
 */
public class Papaya {
	public static PapayaThreadManager papaya;
	public static SocialWebDispatcher webDispatcher;
	/**
	 * App id to URL, pushed by the server with POTP 602.
	 */
	public static final AppUrlInfo appUrlInfo = new AppUrlInfo();

	private static Context applicationContext;
	private static Session session;
	private static final TabBadgeValues tabBadgeValues = new TabBadgeValues();

	private Papaya() {
	}

	/**
	 * False while the SDK is already initialized, so a second initialize is skipped.
	 */
	public static synchronized boolean canInitialize(Context ctx) {
		return ctx != null && papaya == null;
	}

	/**
	 * The order matters: the configuration (RR, hosts) comes before any lookup and before the
	 * thread manager, and the manager before the dispatcher, the session and the game cache,
	 * which all register commands on it.
	 */
	public static synchronized void initialize(Context appCtx) {
		applicationContext = appCtx;
		PapayaConfigBase.setup(appCtx);
		SysUtils.initialize(appCtx);
		papaya = new PapayaThreadManager();
		webDispatcher = new SocialWebDispatcher();
		session = new Session();
		session.initialize();
		session.loadMiscData();
		CacheManager.initialize(appCtx);
		WebPageManager.getInstance().initialize(appCtx);
		PPYCheckinDBBase.getDBInstance(); // starts classifying the installed apps
		LogUtils.i("Papaya initialized, host %s, web %s", PapayaConfigBase.DEFAULT_HOST, PapayaConfigBase.DEFAULT_WEB_HOST);
	}

	/**
	 * Saves the session, stops the POTP thread and the HTTP workers and closes the SDK screens.
	 * The application context is kept, so initialize can run again.
	 */
	public static synchronized void quit() {
		if (papaya == null) {
			return;
		}
		PPYActivityManager.finishAllActivities();
		session.quit();
		papaya.close();
		// Closing the socket shows the connecting overlay, which no new connection would remove.
		PPYActivityManager.hideAllOverlayDialogs();
		webDispatcher.onClose();
		CacheManager.close();
		session = null;
		webDispatcher = null;
		papaya = null;
		LogUtils.i("Papaya quit");
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static Session getSession() {
		return session;
	}

	public static TabBadgeValues getTabBadgeValues() {
		return tabBadgeValues;
	}

	public static PotpWebGameBridge getWebGameBridge() {
		return PotpWebGameBridge.getInstance();
	}

	public static void send(int cmd, Object... args) {
		PapayaThreadManager m = papaya;
		if (m != null) {
			m.send(cmd, args);
		} else {
			LogUtils.w("skip send %d, papaya is not initialized", cmd);
		}
	}

	/**
	 * Looks up the string "ppy_" + name; null when there is no such string.
	 */
	public static String getString(String name) {
		return getString(RR.stringID(name));
	}

	public static String getString(int resId) {
		if (resId == 0) {
			return null;
		}
		try {
			return applicationContext.getString(resId);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get string %d", resId);
			return null;
		}
	}

	/**
	 * Looks up the drawable "ppy_" + name; null when there is no such drawable.
	 */
	public static Drawable getDrawable(String name) {
		return getDrawable(RR.drawableID(name));
	}

	public static Drawable getDrawable(int resId) {
		if (resId == 0) {
			return null;
		}
		try {
			return applicationContext.getResources().getDrawable(resId);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get drawable %d", resId);
			return null;
		}
	}

	public static BitmapDrawable getBitmapDrawable(String name) {
		Drawable d = getDrawable(name);
		return d instanceof BitmapDrawable ? (BitmapDrawable) d : null;
	}

	/**
	 * Web addresses of apps by app id; monitors are told after each server push.
	 */
	public static class AppUrlInfo extends AbstractDataStateProvider {
		private final HashMap<Integer, String> urls = new HashMap<Integer, String>();

		public synchronized void put(int appId, String url) {
			urls.put(appId, url);
		}
	}
}
