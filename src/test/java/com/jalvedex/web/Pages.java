package com.jalvedex.web;

import com.jalvedex.AppHost;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.db.WebPageManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Opens the app's web tabs and follows their pages, as a user would. */
final class Pages {
	/** the launched app's tab host */
	static EntryActivity entry;

	private Pages() {
	}

	/** Logs in, waits out the splash and shows tab idx. */
	static WebActivity tab(int idx) throws Exception {
		EntryActivity e = entry = AppHost.launchLoggedIn();
		AppHost.runUntil(() -> WebPageManager.getInstance().getUpdateStatus() == WebPageManager.STATUS_DONE, 10000);
		AppHost.idle(3000);
		e.setCurrentTab(idx);
		return (WebActivity) e.getLocalActivityManager().getActivity("papaya" + idx);
	}

	/** Waits until the top page of c holds marker and has finished loading; returns its view. */
	static PPYWebView shown(final WebViewController c, final String marker) {
		AppHost.runUntil(() -> {
			PPYWebView v = c.getTopWebView();
			PageEngine p = v == null ? null : PageEngine.of(v);
			return p != null && p.getLastLoadDataWithBaseURL() != null && p.getLastLoadDataWithBaseURL().data.contains(marker) && p.ran("webloaded()");
		}, 10000);
		AppHost.idle(300);
		return c.getTopWebView();
	}

	/** The href of the page's first link whose href starts with prefix. */
	static String link(PPYWebView v, String prefix) {
		Matcher m = Pattern.compile("href=(['\"])(" + Pattern.quote(prefix) + ".*?)\\1").matcher(PageEngine.of(v).getLastLoadDataWithBaseURL().data);
		if (!m.find()) {
			throw new AssertionError("no link " + prefix);
		}
		return m.group(2);
	}

	/** A w x h PNG picture. */
	static byte[] png(int w, int h) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Taps a link of the page. */
	static void tap(PPYWebView v, String url) {
		PageEngine.of(v).getWebViewClient().shouldOverrideUrlLoading(v, url);
	}
}
