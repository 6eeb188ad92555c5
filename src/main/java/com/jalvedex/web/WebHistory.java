/*
 * Holds one navigation entry of a web screen: its URL, a title with display options taken from a
 * JSON title context, and the PPYWebView currently bound to it. openWebView gets a view from
 * WebViewManager or uses the bound one, then either shows it as it is or reloads it. freeWebView
 * unbinds the view and returns it to the manager, while hideWebView only makes it invisible.
 */
package com.jalvedex.web;

import android.view.View;

import com.jalvedex.utils.Holder;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebHistory {
	private JSONObject titleCtx;
	private URL url;
	private String title;
	private boolean showTitle = true;
	private PPYWebView webView;

	public WebHistory(URL url, String title) {
		super();
		this.url = url;
		this.title = title;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public JSONObject getTitleCtx() {
		return titleCtx;
	}

	/**
	 * The title comes from the context's "title" key, with the current title passed to
	 * LangUtils.nonNullString as the fallback. "show" defaults to 1, so {"show":0} hides the title
	 * and a missing key shows it.
	 */
	public void setTitleCtx(JSONObject value) {
		titleCtx = value;
		title = LangUtils.nonNullString(WebUtils.getJsonString(titleCtx, "title"), title);
		showTitle = WebUtils.getJsonInt(titleCtx, "show", 1) == 1;
	}

	public URL getURL() {
		return url;
	}

	public void setURL(URL value) {
		url = value;
	}

	public String getTitle() {
		return title;
	}

	public JSONArray getButtonArray() {
		return WebUtils.getJsonArray(titleCtx, "button");
	}

	public void setTitle(String value) {
		title = value;
	}

	public PPYWebView getWebView() {
		return webView;
	}

	/**
	 * Returns true only when a page is shown again as it was: the view is made visible and
	 * webappeared(false) is called. Both error checks and every reload path return false; uuri,
	 * when given, is loaded instead of the entry's own url.
	 */
	public boolean openWebView(WebViewController ctrl, URL uuri, boolean reuse) {
		if (ctrl == null) {
			LogUtils.e("nil controller ?!");
			return false;
		}
		if (uuri == null && url == null) {
			LogUtils.e("both uris are null!!!");
			return false;
		}

		if (webView == null) {
			Holder<Boolean> reused = new Holder<Boolean>(false);
			// uuri is passed only when reuse is requested; reused reports whether the manager
			// handed back a view that already holds the page.
			PPYWebView view = WebViewManager.getInstance().getWebView(ctrl,
					reuse ? uuri : null, reused);
			assignWebView(view);
			// an existing webview was reused
			if (reused.value) {
				webView.setVisibility(View.VISIBLE);
				webView.noWarnCallJS("webappeared", "webappeared(false)");
				return true;
			}
			webView.noWarnCallJS("webdisappeared", "webdisappeared()");
			webView.clearView();
			webView.loadPapayaURL(uuri != null ? uuri : url);
		} else {
			if (webView.getController() != ctrl) {
				LogUtils.w("Inconsistent controller of webview !!!");
				ctrl.configWebView(webView);
			}
			// With no new URL and reuse requested, the bound view is kept only if it is reusable
			// and its content was not loaded from a string; otherwise the entry's url is reloaded.
			if (uuri == null && reuse) {
				if (webView.isReusable() && !webView.isLoadFromString()) {
					webView.setVisibility(View.VISIBLE);
					webView.noWarnCallJS("webappeared", "webappeared(false)");
					return true;
				}
				webView.noWarnCallJS("webdisappeared", "webdisappeared()");
				webView.clearView();
				webView.loadPapayaURL(url);
			} else {
				webView.noWarnCallJS("webdisappeared", "webdisappeared()");
				webView.clearView();
				webView.loadPapayaURL(uuri != null ? uuri : url);
			}
		}
		return false;
	}

	/**
	 * Links view and entry both ways; a second call logs an error but still replaces the previous
	 * view.
	 */
	public void assignWebView(@NonNull PPYWebView wv) {
		if (webView != null) {
			LogUtils.e("duplicated assign?");
		}
		webView = wv;
		webView.setHistory(this);
	}

	public void freeWebView() {
		if (webView != null) {
			webView.noWarnCallJS("webdisappeared", "webdisappeared()");
			webView.setHistory(null);
			WebViewManager.getInstance().freeWebView(webView);
			webView = null;
		}
	}

	public void hideWebView() {
		if (webView != null) {
			webView.setVisibility(View.INVISIBLE);
			webView.noWarnCallJS("webdisappeared", "webdisappeared()");
		}
	}

}
