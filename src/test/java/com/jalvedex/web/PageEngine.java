package com.jalvedex.web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the web engine, which Robolectric's WebView lacks: it keeps the JavaScript the app
 * runs in a page, tells the view's WebViewClient that a page given as HTML has loaded, and hands a
 * page's window.Papaya.name_(arg) call to the script object the app added (arg "document.title" is
 * the page's title, any other the JSON text as written).
 */
@Implements(WebView.class)
public class PageEngine extends ShadowWebView {
	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>");
	private static final Pattern CALL = Pattern.compile("^window\\.Papaya\\.(\\w+)\\((.*)\\)$", Pattern.DOTALL);

	@RealObject
	private WebView real;
	/** the scripts run in this view, oldest first */
	public final List<String> js = new CopyOnWriteArrayList<String>();
	private String title = "";

	public static PageEngine of(WebView v) {
		return (PageEngine) Shadow.extract(v);
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		if (url.startsWith("javascript:")) {
			String script = url.substring("javascript:".length());
			js.add(script);
			Matcher m = CALL.matcher(script);
			if (m.matches()) {
				Object papaya = getJavascriptInterface("Papaya");
				try {
					papaya.getClass().getMethod(m.group(1), String.class).invoke(papaya, "document.title".equals(m.group(2)) ? title : m.group(2));
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(final String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		Matcher m = TITLE.matcher(data);
		title = m.find() ? m.group(1) : "";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				WebViewClient c = getWebViewClient();
				c.onPageStarted(real, baseUrl, null);
				c.onPageFinished(real, baseUrl);
			}
		});
	}

	/** True once the page has run a script that contains part. */
	public boolean ran(String part) {
		for (String s : js) {
			if (s.contains(part)) {
				return true;
			}
		}
		return false;
	}
}
