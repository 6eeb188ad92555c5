package com.jalvedex.web;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prepares one page's HTML before it is shown: every src="..." whose file is in the web cache
 * or bundled with the app is pointed at that local copy, so it doesn't come over the network
 * again. A page that requires the session waits in the pool until there is a session key.
 */
public class HtmlProcess {
	private static final Pattern SRC_ATTRIBUTE = Pattern.compile("(\\ssrc\\s*=\\s*)([\"'])([^\"'<>]*)\\2", Pattern.CASE_INSENSITIVE);

	private final String html;
	private final URL url;
	private final boolean requireSid;
	private final HtmlProcessPool.HtmlProcessDelegate delegate;

	public HtmlProcess(String html, @CheckForNull URL url, boolean requireSid, HtmlProcessPool.HtmlProcessDelegate delegate) {
		this.html = html;
		this.url = url;
		this.requireSid = requireSid;
		this.delegate = delegate;
	}

	boolean isReady() {
		return !requireSid || SocialSessionInternal.getInstance().getSessionKey() != null;
	}

	void process() {
		String converted = html;
		try {
			converted = convert();
		} catch (Exception e) {
			LogUtils.w(e, "Failed to convert page %s", url);
		}
		if (delegate != null) {
			delegate.onConverted(converted);
		}
	}

	private String convert() {
		if (html == null) {
			return "";
		}
		WebCache cache = CacheManagerBase.getWebCache();
		if (cache == null) {
			return html;
		}
		Matcher m = SRC_ATTRIBUTE.matcher(html);
		StringBuffer b = null;
		while (m.find()) {
			String local = localUri(cache, m.group(3));
			if (local != null) {
				if (b == null) {
					b = new StringBuffer(html.length());
				}
				m.appendReplacement(b, Matcher.quoteReplacement(m.group(1) + m.group(2) + local + m.group(2)));
			}
		}
		if (b == null) {
			return html;
		}
		m.appendTail(b);
		return b.toString();
	}

	@CheckForNull
	private String localUri(WebCache cache, String src) {
		if (src.length() == 0 || src.startsWith("data:") || src.startsWith("javascript:") || WebCache.isContentUrl(src)) {
			return null;
		}
		URL resolved = url != null ? WebUtils.createURL(src, url) : WebUtils.createURL(src);
		if (resolved == null) {
			return null;
		}
		String absUrl = resolved.toString();
		return cache.cacheOrBundleContentUri(absUrl, WebCache.bundlePathOf(absUrl));
	}
}
