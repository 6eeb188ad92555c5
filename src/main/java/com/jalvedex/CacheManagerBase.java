package com.jalvedex;

import android.content.Context;

import com.jalvedex.base.ImageVersion;
import com.jalvedex.web.WebCache;

/**
 * Holds the SDK's caches: the web file cache and the image version table. They exist between
 * Papaya.initialize and Papaya.quit and are null otherwise.
 */
public class CacheManagerBase {
	public static final String WEB_CACHE_DIR = "__ppy_webcache";

	private static WebCache webCache;
	private static ImageVersion imageVersion;

	protected CacheManagerBase() {
	}

	/**
	 * Needs the POTP thread manager, on which ImageVersion registers its command.
	 */
	static void initialize(Context ctx) {
		webCache = new WebCache(WEB_CACHE_DIR, ctx);
		webCache.initCache();
		imageVersion = new ImageVersion();
	}

	static void close() {
		if (webCache != null) {
			webCache.close();
		}
		webCache = null;
		imageVersion = null;
	}

	public static WebCache getWebCache() {
		return webCache;
	}

	public static ImageVersion getImageVersion() {
		return imageVersion;
	}

	/**
	 * Deletes the files of the web cache.
	 */
	public static void clearCaches() {
		WebCache c = webCache;
		if (c != null) {
			c.clearCache();
		}
	}
}
