/*
 * Holds the SDK's process-wide configuration as static fields, most of them filled in at run time
 * rather than fixed. Class loading computes the build-dependent defaults and obtains one instance
 * through LangUtils.newSubClassInstance, given a subclass name and this class's name;
 * getEntryConfig and setup call getEntries and changeHost on that instance, so overrides in
 * whichever class is returned take effect. setup must run before the tab entries are read: it
 * fills the package, version, label, language and source fields, then sets hosts and URLs for the
 * region through changeHost, and finally probes native libraries for photo-filter support.
 */
package com.jalvedex.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.chat.NewFriendsActivity;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.WebActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PapayaConfigBase implements PPYKeepClass {
	public static final boolean LOG_LINE_NUMBER = false;

	public static final int MODEL = 6;
	
	public static int CLIENTTYPE;

	public static final String PPY_PREFERENCE = "ppy_preferences";

	public static final String ASSETS_WEB = "web-resources";

	public static final String TAG = "PPYSocial";

	public static boolean ENABLE_AVATAR;

	public static String DEFAULT_WEB_ADDRESS;

	public static final int DEFAULT_VERSION = 150;

	// >>> build configuration
	public static final boolean isSupportNewChinaBilling  = false;

	public static boolean DEV_BUILD = true;
	public static String DEFAULT_WEB_HOST;
	public static String DEFAULT_HOST;

	public static URL DEFAULT_WEB_URL = null;
	public static URL DEFAULT_CDN_WEB_URL = null;

	// <<< build configuration

	static {
		if (DEV_BUILD) {
			ENABLE_LOCAL_PAGE_DB = false;
		} else {
			ENABLE_LOCAL_PAGE_DB = true;
		}
	}

	/**
	 * Declared after the static block that assigns it but with no initializer of its own, so the
	 * value that block chose stays in place.
	 */
	public static boolean ENABLE_LOCAL_PAGE_DB;

	/**
	 * Evaluated once during class initialisation, so assigning DEV_BUILD later does not change the
	 * log level; changeHost, in contrast, reads DEV_BUILD each time it runs.
	 */
	public static int MIN_LOG_LEVEL = DEV_BUILD ? android.util.Log.DEBUG : android.util.Log.INFO;

	public static boolean DEFAULT_WEBVIEW_REUSABLE = true;
	public static boolean DEFAULT_WEBVIEW_GLOBAL_REUSABLE = false;

	public static boolean ENABLE_WEB_DEBUG = false;
	public static boolean ENABLE_WEB_REMOTE_LOG = false;
	public static boolean ENABLE_CHECKIN = false;

	public static boolean ENABLE_MMIAP = false;

	public static String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";

	public static String PACKAGE_NAME;

	public static String SOURCE;

	/**
	 * Starts at DEFAULT_VERSION, which is 150.
	 */
	public static int VERSION = DEFAULT_VERSION;

	public static int CHAT_MODEL = 9;

	public static boolean IS_PAPAYA_GAME = false;

	public static boolean FAST_LOGIN = false;

	public static String SUB_VERSION = "social_170";

	public static int MANIFEST_VERSION_CODE = 0;
	public static String MANIFEST_VERSION_NAME = null;

	public static String TAB_GAME_LABEL = "Apps";

	/** entry name for app list */
	public static String INIT_GAME_URL = "static_moreapps";

	public static String MARKET_LINK_FORMAT = "android";

	/**
	 * Returns a fresh map keyed by tab position 0 to 4. APP_LABEL must already have been set by
	 * setup, because its toString is taken for the apps tab. The apps tab passes false for
	 * needMapTitleName, while every other tab uses the four-argument constructor and so gets true.
	 */
	protected HashMap<Integer, TabConfigInfo> getEntries() {
		final HashMap<Integer, TabConfigInfo> entriesMap = new HashMap<Integer, TabConfigInfo>();
		entriesMap.put(0, //
		        new TabConfigInfo("tab_home", WebActivity.class, "icons_home", "static_home"));
		if (!IS_PAPAYA_GAME) {
			entriesMap.put(2, //
			        new TabConfigInfo(APP_LABEL.toString(), WebActivity.class, "icons_app", INIT_GAME_URL, false));
			entriesMap.put(1, //
			        new TabConfigInfo("tab_circles", WebActivity.class, "icons_circle", "static_mycircles"));
		} else {
			entriesMap.put(1, //
			        new TabConfigInfo("tab_circles", WebActivity.class, "icons_circle", "static_mycircles"));
			entriesMap.put(2, //
			        new TabConfigInfo(APP_LABEL.toString(), WebActivity.class, "icons_app", INIT_GAME_URL, false));
		}
		entriesMap.put(3, //
		        new TabConfigInfo("", NewFriendsActivity.class, "icons_friends", ""));
		entriesMap.put(4, //
		        new TabConfigInfo("button_more", WebActivity.class, "icons_more", "static_more"));
		return entriesMap;
	}

	/**
	 * Describes one tab: the activity it opens, its name and icon resource ids, the URL it starts
	 * on, and whether its title is looked up.
	 */
	public static final class TabConfigInfo {
		public Class activityClass;
		public String nameID;
		public String iconID;
		public String initUrl;
		public boolean needMapTitleName;

		/**
		 * Defaults needMapTitleName to true.
		 */
		protected TabConfigInfo(String nameid, Class activityClass, String icon, String initUrl) {
			this(nameid, activityClass, icon, initUrl, true);
		}

		protected TabConfigInfo(String nameid, Class activityClass, String icon, String initUrl, boolean needMapTitleString) {
			this.nameID = nameid;
			this.activityClass = activityClass;
			this.iconID = icon;
			this.initUrl = initUrl;
			this.needMapTitleName = needMapTitleString;
		}
	}

	public static CharSequence APP_LABEL;

	public static boolean isSupportFilter = false;

	static {
		instance = (PapayaConfigBase) LangUtils.newSubClassInstance("com.jalvedex.base.PapayaConfig",
		        "com.jalvedex.base.PapayaConfigBase");
	}

	/**
	 * Assigned by the static block above; a null result would make getEntryConfig and setup throw.
	 */
	private static PapayaConfigBase instance;

	public static HashMap<Integer, TabConfigInfo> getEntryConfig() {
		return instance.getEntries();
	}

	/**
	 * Takes the preferred language and region from the social config held by SocialInternalBase.
	 */
	public static void setup(Context ctx) {
		setup(ctx, SocialInternalBase.getInstance().getSocialConfig().getPreferredLanguage(),
		        SocialInternalBase.getInstance().getSocialConfig().getSNSRegion());
	}

	public static void setup(Context ctx, String prefLang, PPYSNSRegion region) {
		// Runs first because the language and tab-label lookups below resolve their ids through
		// RR.stringID.
		RR.setup(ctx);

		PACKAGE_NAME = ctx.getPackageName();
		// A failure anywhere in this block is only logged, so APP_LABEL and LANG keep their
		// earlier values, null on a first run.
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			MANIFEST_VERSION_CODE = pinfo.versionCode;
			MANIFEST_VERSION_NAME = pinfo.versionName;

			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(PACKAGE_NAME,
					PackageManager.GET_META_DATA);

			APP_LABEL = ctx.getPackageManager().getApplicationLabel(ai);
			// With "auto" the language comes from the app's "lang" string resource; any other
			// value, null included, is stored unchanged.
			if ("auto".equals(prefLang)) {
				LANG = ctx.getResources().getString(RR.stringID("lang"));
			} else {
				LANG = prefLang;
			}
			LogUtils.i("lang: setting %s, selected %s", prefLang, LANG);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to getApplicationInfo");
		}

		// read papaya.cfg, for source
		try {
			final InputStream is = Papaya.getApplicationContext().getAssets().open("papaya.cfg");
			final Map<String, String> configMap = new HashMap<String, String>();
			IOUtils.mapFromStream(is, configMap);
			is.close();

			// Null when papaya.cfg has no "source" entry; the fallback below applies only when
			// reading the file throws IOException.
			SOURCE = configMap.get("source");
			LogUtils.i("source %s", SOURCE);
		} catch (IOException e) {
			SOURCE = SocialConfigBase.CORONA_CUSTOMIZATION ? "corona" : "social";
			LogUtils.w(e, "open asserts set.cfg !");
		}
		TAB_GAME_LABEL = ctx.getString(RR.stringID("tab_apps"));

		// region based config
		instance.changeHost(region);
		try {
			// All three libraries must load for filters to be enabled; an UnsatisfiedLinkError
			// from any of them turns support off, and either outcome is sent as a tracking event.
			System.loadLibrary("opencv_android");
			System.loadLibrary("fx_watermark");
			System.loadLibrary("ImageFilter");
			isSupportFilter = true;

			GATrackWrapperBase.trackEvent("client_photo_filter", "filter_support", "YES", 0);
		} catch (UnsatisfiedLinkError ule) {
			isSupportFilter = false;

			GATrackWrapperBase.trackEvent("client_photo_filter", "filter_support", "NO", 0);
		}
	}

	/**
	 * Sets the identifier, credential file name, host, web address and CDN URL for the region,
	 * choosing test or release hosts by DEV_BUILD. The China region adds a ".cn" suffix to the
	 * identifier and uses its own credential file.
	 */
	protected void changeHost(PPYSNSRegion region) {
		if (region == PPYSNSRegion.CHINA) {
			SocialConfigBase.IDENTIFIER = SocialConfigBase.DEFAULT_IDENTIFIER + ".cn";
			SocialConfigBase.FILE_CREDENTIAL = "__ppy_secret_cn";
			if (DEV_BUILD) {
				DEFAULT_HOST = "testcn.vendor.example";
				DEFAULT_WEB_ADDRESS = "http://testcn.vendor.example:8080/";
			} else {
				DEFAULT_HOST = "cn.vendor.example";
				DEFAULT_WEB_ADDRESS = "http://cn.vendor.example/";
			}
			try {
				DEFAULT_CDN_WEB_URL = new URL("http://cncf.vendor.example/");
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			// Appends "social/" to the address, so an address ending in a slash gains one more
			// path segment.
			DEFAULT_WEB_HOST = DEFAULT_WEB_ADDRESS + "social/";
		} else {
			SocialConfigBase.IDENTIFIER = SocialConfigBase.DEFAULT_IDENTIFIER;
			SocialConfigBase.FILE_CREDENTIAL = "__ppy_secret";
			if (DEV_BUILD) {
				DEFAULT_HOST = "pre3.vendor.example";
				DEFAULT_WEB_ADDRESS = "http://pre3.vendor.example:8080/";
			} else {
				DEFAULT_HOST = SocialConfigBase.RELEASE_HOST;
				DEFAULT_WEB_ADDRESS = SocialConfigBase.RELEASE_WEB_PREFIX;
			}
			try {
				DEFAULT_CDN_WEB_URL = new URL("http://cf.vendor.example/");
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			DEFAULT_WEB_HOST = DEFAULT_WEB_ADDRESS + "social/";
		}

		try {
			// If parsing fails, only an error is logged and DEFAULT_WEB_URL keeps its previous
			// value.
			DEFAULT_WEB_URL = new URL(DEFAULT_WEB_HOST);
		} catch (Exception e) {
			LogUtils.e("invalid url string for default_web_url: %s", DEFAULT_WEB_HOST);
		}

		// The distribution name is the region's own name, with a suffix added when
		// CORONA_CUSTOMIZATION is set.
		SocialConfigBase.DIST_NAME = region.region
		        + (SocialConfigBase.CORONA_CUSTOMIZATION ? "_Corona" : "");
	}

	public static String LANG;

}
