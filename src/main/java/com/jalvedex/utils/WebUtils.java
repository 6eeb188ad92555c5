package com.jalvedex.utils;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Base64;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.web.UrlRequest;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * URL and JSON helpers for the web layer. Relative paths are resolved against the web host
 * (PapayaConfigBase.DEFAULT_WEB_HOST); the JSON getters never throw and answer the default when
 * the key is missing.
 */
public class WebUtils {
	/**
	 * Image addresses from the server may carry this marker in front of the real path.
	 */
	private static final String CACHE_HEADER = "papaya_cache_file://";

	private WebUtils() {
	}

	/**
	 * An absolute URL is kept; a relative path is resolved against the web host. Null when spec
	 * is empty or can't be parsed.
	 */
	@CheckForNull
	public static URL createURL(String spec) {
		URL base = null;
		if (PapayaConfigBase.DEFAULT_WEB_HOST != null) {
			try {
				base = new URL(PapayaConfigBase.DEFAULT_WEB_HOST);
			} catch (MalformedURLException e) {
				LogUtils.e("invalid web host %s", PapayaConfigBase.DEFAULT_WEB_HOST);
			}
		}
		if (base == null) {
			base = PapayaConfigBase.DEFAULT_WEB_URL;
		}
		return createURL(spec, base);
	}

	/**
	 * Resolves spec against base; with no base spec must be absolute.
	 */
	@CheckForNull
	public static URL createURL(String spec, URL base) {
		if (LangUtils.isEmpty(spec)) {
			return null;
		}
		try {
			return base == null ? new URL(spec) : new URL(base, spec);
		} catch (MalformedURLException e) {
			LogUtils.w("invalid url %s (base %s)", spec, base);
			return null;
		}
	}

	/**
	 * Compares the text of both URLs (URL.equals would look the hosts up).
	 */
	public static boolean urlEquals(URL a, URL b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.toExternalForm().equals(b.toExternalForm());
	}

	/**
	 * Appends the parameters to url as an encoded query.
	 */
	public static String compositeUrl(String url, Map<String, Object> params) {
		StringBuilder b = new StringBuilder(url);
		if (params != null) {
			char sep = url.indexOf('?') >= 0 ? '&' : '?';
			for (Map.Entry<String, Object> e : params.entrySet()) {
				b.append(sep).append(Uri.encode(e.getKey())).append('=')
						.append(Uri.encode(e.getValue() == null ? "" : e.getValue().toString()));
				sep = '&';
			}
		}
		return b.toString();
	}

	/**
	 * Strips the cache marker from an image address the server sends.
	 */
	public static String removeCacheHeader(String url) {
		if (url != null && url.startsWith(CACHE_HEADER)) {
			return url.substring(CACHE_HEADER.length());
		}
		return url;
	}

	@CheckForNull
	public static JSONObject parseJsonObject(String json) {
		if (LangUtils.isEmpty(json)) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			LogUtils.w("invalid json object: %s", json);
			return null;
		}
	}

	@CheckForNull
	public static Object getJsonValue(JSONObject json, String key) {
		if (json == null || key == null || json.isNull(key)) {
			return null;
		}
		return json.opt(key);
	}

	@CheckForNull
	public static String getJsonString(JSONObject json, String key) {
		return getJsonString(json, key, null);
	}

	public static String getJsonString(JSONObject json, String key, String def) {
		Object v = getJsonValue(json, key);
		return v == null ? def : v.toString();
	}

	public static int getJsonInt(JSONObject json, String key) {
		return getJsonInt(json, key, 0);
	}

	public static int getJsonInt(JSONObject json, String key, int def) {
		if (json == null || key == null) {
			return def;
		}
		return json.optInt(key, def);
	}

	@CheckForNull
	public static JSONObject getJsonObject(JSONObject json, String key) {
		return json == null || key == null ? null : json.optJSONObject(key);
	}

	@CheckForNull
	public static JSONObject getJsonObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	@CheckForNull
	public static JSONArray getJsonArray(JSONObject json, String key) {
		return json == null || key == null ? null : json.optJSONArray(key);
	}

	/**
	 * Escapes text for a single- or double-quoted JavaScript string literal.
	 */
	public static String escapeJS(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				b.append("\\\\");
				break;
			case '\'':
				b.append("\\'");
				break;
			case '"':
				b.append("\\\"");
				break;
			case '\n':
				b.append("\\n");
				break;
			case '\r':
				b.append("\\r");
				break;
			case '\t':
				b.append("\\t");
				break;
			case '\u2028':
				b.append("\\u2028");
				break;
			case '\u2029':
				b.append("\\u2029");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * A web dialog lists its buttons as negative, neutral, positive (0, 1, 2).
	 */
	public static int dialogButtonToWebIndex(int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			return 0;
		case DialogInterface.BUTTON_NEUTRAL:
			return 1;
		case DialogInterface.BUTTON_POSITIVE:
			return 2;
		default:
			return which;
		}
	}

	/**
	 * Sends a page's log line to the web host.
	 */
	public static void submitPRIALog(String page, String msg) {
		URL url = createURL(LangUtils.format("misc/pria_log?page=%s&msg=%s", Uri.encode(page), Uri.encode(msg)));
		if (url != null) {
			new UrlRequest(url, false).start(true);
		}
	}

	/**
	 * Encodes data exchanged with the server: Base64 of the UTF-8 text.
	 */
	@CheckForNull
	public static String encrypt(String s) {
		if (s == null) {
			return null;
		}
		return Base64.encodeToString(LangUtils.getBytes(s), Base64.NO_WRAP);
	}

	/**
	 * Reverses encrypt; null when data isn't valid Base64.
	 */
	@CheckForNull
	public static String decrypt(String s) {
		if (s == null) {
			return null;
		}
		try {
			return LangUtils.utf8String(Base64.decode(s, Base64.DEFAULT), null);
		} catch (IllegalArgumentException e) {
			LogUtils.w("invalid encoded data");
			return null;
		}
	}
}
