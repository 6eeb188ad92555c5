package com.jalvedex.web;

import android.content.Context;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.StorageCache;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Files of web resources, stored by the MD5 of their key (mostly the absolute URL), plus the
 * files bundled under the assets folder web-resources. A cached file is named to pages by a
 * content URL (WebConstants.CONTENT_WEB_CACHE_PREFIX + its path in the cache dir), a bundled one
 * by a file:///android_asset/ URL.
 */
public class WebCache extends StorageCache {
	static final String ASSET_URL_PREFIX = "file:///android_asset/";

	/**
	 * Whether an asset exists, by asset name, so each name is opened once.
	 */
	private final HashMap<String, Boolean> assets = new HashMap<String, Boolean>();

	public WebCache(String cacheDirName, Context context) {
		super(cacheDirName, context);
	}

	public static boolean isContentUrl(@CheckForNull String url) {
		return url != null && ((WebConstants.CONTENT_WEB_CACHE_PREFIX != null && url.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX))
				|| url.startsWith(ASSET_URL_PREFIX));
	}

	@Override
	protected String keyToStoreName(String key) {
		return IOUtils.md5(key);
	}

	@Override
	protected boolean doInitCache() {
		synchronized (assets) {
			assets.clear();
		}
		return true;
	}

	@Override
	protected void doClose() {
		synchronized (assets) {
			assets.clear();
		}
	}

	@Override
	public boolean isInAssets(String filename) {
		synchronized (assets) {
			Boolean found = assets.get(filename);
			if (found == null) {
				found = Boolean.FALSE;
				try {
					InputStream in = context.getAssets().open(filename);
					IOUtils.close(in);
					found = Boolean.TRUE;
				} catch (IOException e) {
					// not bundled
				}
				assets.put(filename, found);
			}
			return found;
		}
	}

	/**
	 * The cache file of key; null when mustExist is set and there is no such file yet.
	 */
	@CheckForNull
	public File cachedFile(String key, boolean mustExist) {
		File file = getCacheFile(key);
		return (mustExist && !file.exists()) ? null : file;
	}

	@CheckForNull
	public CacheFileDescriptor cachedFD(String key) {
		File file = cachedFile(key, true);
		return file == null ? null : new CacheFileDescriptor(file);
	}

	/**
	 * The file bundled as web-resources/path; null when there is none. A path with a ".." segment
	 * names nothing.
	 */
	@CheckForNull
	public CacheFileDescriptor bundleFD(String path) {
		String assetName = assetName(path);
		return (assetName != null && isInAssets(assetName)) ? new CacheFileDescriptor(assetName) : null;
	}

	/**
	 * The cached file of key, else the bundled file of bundlePath.
	 */
	@CheckForNull
	public CacheFileDescriptor cacheOrBundleFD(String key, @CheckForNull String bundlePath) {
		CacheFileDescriptor fd = cachedFD(key);
		if (fd == null && bundlePath != null) {
			fd = bundleFD(bundlePath);
		}
		return fd;
	}

	/**
	 * Like cacheOrBundleFD, but gives the URL a page can load the file by.
	 */
	@CheckForNull
	public String cacheOrBundleContentUri(String key, @CheckForNull String bundlePath) {
		File file = cachedFile(key, true);
		if (file != null && WebConstants.CONTENT_WEB_CACHE_PREFIX != null) {
			return WebConstants.CONTENT_WEB_CACHE_PREFIX + getUriPath(file);
		}
		String assetName = bundlePath == null ? null : assetName(bundlePath);
		if (assetName != null && isInAssets(assetName)) {
			return ASSET_URL_PREFIX + assetName;
		}
		return null;
	}

	@CheckForNull
	public CacheFileDescriptor fdFromContentUrl(@CheckForNull String url) {
		if (url == null) {
			return null;
		}
		if (WebConstants.CONTENT_WEB_CACHE_PREFIX != null && url.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX)) {
			String path = url.substring(WebConstants.CONTENT_WEB_CACHE_PREFIX.length());
			if (hasParentSegment(path)) {
				LogUtils.w("invalid content url %s", url);
				return null;
			}
			File file = getRelativeFile(path);
			return file.exists() ? new CacheFileDescriptor(file) : null;
		}
		if (url.startsWith(ASSET_URL_PREFIX)) {
			String assetName = url.substring(ASSET_URL_PREFIX.length());
			return (!hasParentSegment(assetName) && isInAssets(assetName)) ? new CacheFileDescriptor(assetName) : null;
		}
		return null;
	}

	/**
	 * Resolves uri (a content URL, or a URL relative to base, or to the web host without one) to a
	 * local file. When there is none
	 * the resolved URL is set on reqToFill, which the caller may then start.
	 */
	@CheckForNull
	public CacheFileDescriptor fdFromPapayaUri(String uri, @CheckForNull URL base, @CheckForNull UrlRequest reqToFill) {
		if (LangUtils.isEmpty(uri)) {
			return null;
		}
		if (isContentUrl(uri)) {
			return fdFromContentUrl(uri);
		}
		URL url = base != null ? WebUtils.createURL(uri, base) : WebUtils.createURL(uri);
		if (url == null) {
			return null;
		}
		String absUrl = url.toString();
		CacheFileDescriptor fd = cacheOrBundleFD(absUrl, bundlePathOf(absUrl));
		if (fd == null && reqToFill != null) {
			reqToFill.setUrl(url);
		}
		return fd;
	}

	/**
	 * Stores a web file pushed by the server under the absolute URL of its name, where pages and
	 * requests look it up.
	 */
	public boolean saveCacheWebFile(String name, byte[] data) {
		return saveBytesWithKey(webKey(name), data);
	}

	/**
	 * Drops the stored copy of a web file, so the next use fetches it again.
	 */
	public boolean removeCacheWebFile(String name) {
		File file = cachedFile(webKey(name), true);
		return file != null && file.delete();
	}

	private static String webKey(String name) {
		URL url = WebUtils.createURL(name);
		return url != null ? url.toString() : name;
	}

	/**
	 * The path below the web host of an absolute URL, which is where its bundled copy would sit;
	 * null for other hosts.
	 */
	@CheckForNull
	static String bundlePathOf(String absUrl) {
		String host = PapayaConfigBase.DEFAULT_WEB_HOST;
		return (host != null && absUrl.startsWith(host)) ? absUrl.substring(host.length()) : null;
	}

	@CheckForNull
	private static String assetName(String path) {
		if (LangUtils.isEmpty(path) || hasParentSegment(path)) {
			return null;
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return PapayaConfigBase.ASSETS_WEB + "/" + path;
	}

	private static boolean hasParentSegment(String path) {
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}
}
