package com.jalvedex.web;

/**
 * Shared web constants. CONTENT_WEB_CACHE_PREFIX is set at start to
 * "content://<authority of the social content provider>/cache/"; a URI with this prefix names a
 * file under the web cache directory.
 */
public class WebConstants {
	public static String CONTENT_WEB_CACHE_PREFIX;

	private WebConstants() {
	}
}
