/*
 * Wraps an Android WebView so that pages are fetched and preprocessed before they are shown.
 * loadPapayaURL turns the URL's path and query into a JSON dictionary for the script bridge, then
 * starts a PageRequest with this view as its delegate. On success the HTML is queued to
 * HtmlProcessPool, and onConverted loads the result with loadDataWithBaseURL on the handler
 * thread. The delegate is held weakly and receives events from both this flow and the
 * WebViewClient. JavaScript is run through javascript: URLs and skipped once close has set closed,
 * so close must be the last call on an instance.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYWebView extends WebView implements PageRequestDelegate,
HtmlProcessPool.HtmlProcessDelegate {
	/**
	 * Host inserted into the script source that enableRemoteDebug injects; a null or empty value
	 * makes it show a toast instead.
	 */
	public static String REMOTE_DEBUG_SERVER = null;

	/**
	 * Splits the query on '&' after any "&amp;" entities have been turned back into '&'.
	 */
	private static final Pattern PARAMETER_SEPARATOR = Pattern.compile("&");
	/**
	 * Static, so it is shared by all instances: only the one-argument constructor increments it
	 * and close decrements it; it feeds debug logging only.
	 */
	public static int instance_count =0;

	/**
	 * The fetch in flight: loadPapayaURL cancels it, the load callbacks clear it, and failure
	 * callbacks from any other request are ignored.
	 */
	private PageRequest pageRequest = null;
	@CheckForNull
	private WebViewController controller;
	/**
	 * Keeps the last non-null controller; setController(null) leaves it unchanged, and only close
	 * or setLastController clear it.
	 */
	@CheckForNull
	private WebViewController lastController;
	private WebScriptBase papayaScript;
	private URL papayaURL;
	@CheckForNull
	private String pageName = null;
	private String defaultTitle;
	/**
	 * True once content arrives through the PageRequest path and is shown with
	 * loadDataWithBaseURL; loadPapayaURL resets it to false before each fetch.
	 */
	private boolean loadFromString = false;
	private boolean requireSid = true;
	private boolean closed = false;
	/**
	 * This flag and the three below are reset to these defaults by each loadPapayaURL, so one
	 * page's settings do not carry over to the next.
	 */
	private boolean reusable = PapayaConfigBase.DEFAULT_WEBVIEW_REUSABLE;
	private boolean recylable = true;
	private boolean globalReusable = PapayaConfigBase.DEFAULT_WEBVIEW_GLOBAL_REUSABLE;
	private boolean menuEnabled = true;
	private WebHistory history;
	/**
	 * Held weakly so the view does not keep its delegate alive; callers must handle getDelegate
	 * returning null.
	 */
	private WeakReference<Delegate> delegateRef;

	private long startTime;
	private boolean remoteDebugInjected = false;
	/**
	 * Time of the last page-end callback; used to space those callbacks at least
	 * delayTimeToAutoLoad apart.
	 */
	private long oldtime=0;

    /**
     * Distance in pixels from the bottom that triggers the page-end callback; the field below is
     * the minimum gap in milliseconds between two triggers.
     */
    private final int delayPosToAutoLoad=10;
    private final int delayTimeToAutoLoad=500;
    
	public PPYWebView(Context context) {
		super(context);

		setupHooks();
		instance_count++;
		if (LogUtils.D)
			LogUtils.d("webview instance: " + instance_count);
	}

	public PPYWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupHooks();
	}

	public PPYWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setupHooks();
	}

	/**
	 * Prefers the controller's activity; with no controller it falls back to the context if that
	 * is an Activity, and otherwise returns null.
	 */
	@CheckForNull
	public Activity getOwnerActivity() {
		if (controller != null)
			return controller.getOwnerActivity();
		else
			return getContext() instanceof Activity ? ((Activity) getContext())
					: null;
	}

	@CheckForNull
	public WebViewController getController() {
		return controller;
	}

	public void setController(WebViewController controller) {
		this.controller = controller;
		if (controller != null)
			lastController = controller;
	}

	@CheckForNull
	public WebViewController getLastController() {
		return lastController;
	}

	public void setLastController(@CheckForNull WebViewController lastController) {
		this.lastController = lastController;
	}

	@CheckForNull
	public String getPageName() {
		return pageName;
	}

	public boolean isRequireSid() {
		return requireSid;
	}

	public void setRequireSid(boolean requireSid) {
		this.requireSid = requireSid;
	}

	/**
	 * Sets closed first so that callJS calls, and runnables already queued, become no-ops.
	 * Failures while closing the script or stopping the load are logged and do not stop the
	 * controllers from being cleared or destroy from running.
	 */
	public void close() {
		instance_count--;
		if (LogUtils.D) {
			LogUtils.d("closed, instance count: " + instance_count);
		}
		closed = true;
		try {
			papayaScript.close();
			setDelegate(null);
			stopLoading();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to close webview");
		}
		controller = null;
		lastController = null;
		try {
			destroy();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to destroy webview");
		}
	}

	public String getDefaultTitle() {
		return defaultTitle;
	}

	public void setDefaultTitle(String defaultTitle) {
		this.defaultTitle = defaultTitle;
	}

	public URL getPapayaURL() {
		return papayaURL;
	}

	/**
	 * Keeps the history's URL in step when a history is attached.
	 */
	public void setPapayaURL(URL papayaURI) {
		this.papayaURL = papayaURI;
		if (history != null)
			history.setURL(papayaURI);
	}

	/**
	 * Passing null still wraps it, so getDelegate then returns null.
	 */
	public void setDelegate(Delegate delegate) {
		delegateRef = new WeakReference<Delegate>(delegate);
	}

	@CheckForNull
	public Delegate getDelegate() {
		return delegateRef != null ? delegateRef.get() : null;
	}

	public boolean isLoadFromString() {
		return loadFromString;
	}

	public void setLoadFromString(boolean loadFromString) {
		this.loadFromString = loadFromString;
	}

	public WebScriptBase getPapayaScript() {
		return papayaScript;
	}

	public void setPapayaScript(WebScriptBase papayaScript) {
		this.papayaScript = papayaScript;
	}

	public void updateTitleFromHTML() {
		callJS("window.Papaya.updateTitle_(document.title)");
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public String toString() {
		return "PPYWebView [controller=" + controller + ", lastController="
				+ lastController + ", papayaURL=" + papayaURL
				+ ", loadFromString=" + loadFromString + ", closed=" + closed
				+ ", reusable=" + reusable + ", recylable=" + recylable
				+ ", globalReusable=" + globalReusable + "]";
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean isReusable() {
		return reusable;
	}

	public void setReusable(boolean reusable) {
		this.reusable = reusable;
	}

	public boolean isGlobalReusable() {
		return globalReusable;
	}

	public void setGlobalReusable(boolean globalReusable) {
		this.globalReusable = globalReusable;
	}

	public boolean isRecylable() {
		return recylable;
	}

	public void setRecylable(boolean recylable) {
		this.recylable = recylable;
	}

	public boolean isMenuEnabled() {
		return menuEnabled;
	}

	public void setMenuEnabled(boolean menuEnabled) {
		this.menuEnabled = menuEnabled;
	}

	@CheckForNull
	public WebHistory getHistory() {
		return history;
	}

	public void setHistory(WebHistory history) {
		this.history = history;
	}

	/**
	 * Relies on papayaScript, which setupHooks creates in every constructor. When made visible,
	 * the view takes focus, and if its parent is not the controller's content view it is added
	 * there again.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		papayaScript.updateViewsVisibility(visibility);
		if (visibility == View.VISIBLE) {
			requestFocus(View.FOCUS_DOWN);

			WebViewController wvc = controller;
			if (wvc == null) {
				LogUtils.w("controller is null, parent %s", getParent());
			} else if (getParent() != wvc.getWebContentView()) {
				// re-attach to the controller's content view
				LogUtils.w("inconsistent parent views, %s, %s", getParent(), wvc.getWebContentView());
				ViewUtils.addView(wvc.getWebContentView(), this, true);
			}
		}
	}

	/**
	 * Must run on the main thread; it executes the script by loading a javascript: URL and mirrors
	 * the call to the remote log when that is enabled.
	 */
	private void callJSOMT(final String js) {
		if (!closed) {
			loadUrl("javascript:" + js);
			if (LogUtils.D)
				LogUtils.d("%s callback: %s", pageName, js);
			if (PapayaConfigBase.ENABLE_WEB_REMOTE_LOG) {
				WebUtils.submitPRIALog(pageName, "callback: " + js);
			}
		}
	}

	/**
	 * Off the main thread the call is posted to the handler thread, and closed is checked again
	 * there because close may run before the post executes.
	 */
	public void callJS(final String js) {
		if (!closed) {
			if (ViewUtils.isMainThread())
				callJSOMT(js);
			else {
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						if (!closed)
							callJSOMT(js);
					}
				});
			}
		}
	}

	private static String toJSStringLiteral(String s) {
		String str = String.valueOf(s);
		StringBuilder sb = new StringBuilder(str.length() + 2);
		sb.append('\'');
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == ' ')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * Formats the template with the arguments using LangUtils.format and runs the result through
	 * callJS.
	 */
	public void callJSFunc(String func, Object... args) {
		callJS(LangUtils.format(func, args));
	}

	/**
	 * Guards the call with a typeof check so that pages without the function skip it rather than
	 * throw; for example, ("webdestroyed", "webdestroyed();") runs "if (typeof webdestroyed !=
	 * 'undefined') webdestroyed();;".
	 */
	public void noWarnCallJS(String funcName, String js) {
		callJS(LangUtils.format("if (typeof %s != 'undefined') %s;", funcName,
				js));
	}

	public void openUriString(String uriString) {
		loadUrl(uriString);
	}

	/**
	 * Resolution order: an empty string gives null; otherwise the string is resolved against
	 * papayaURL if one is set, taken as absolute if it contains "://", and otherwise appended to
	 * DEFAULT_WEB_HOST.
	 */
	@CheckForNull
	public URL newURI(@NonNull String uriString) {
		return LangUtils.isEmpty(uriString) ? null
				: (papayaURL != null) ? WebUtils.createURL(uriString,
						papayaURL) : uriString.contains("://") ? WebUtils
						.createURL(uriString, null) : WebUtils
						.createURL(PapayaConfigBase.DEFAULT_WEB_HOST
								+ uriString, null);
	}

	/**
	 * A null URL is ignored. Any earlier request is cancelled and detached from this view before
	 * the new one starts.
	 */
	public void loadPapayaURL(@CheckForNull URL url) {

		if (url  != null) {
			if (pageRequest != null) {
				pageRequest.cancel();
				pageRequest.setDelegate(null);
				pageRequest = null;
			}
			
			// Tells the previous page it is going away, but only if a page name was recorded by an
			// earlier load.
			if (LangUtils.isNotEmpty(pageName))
				noWarnCallJS("webdestroyed", "webdestroyed();");
			// Cleared first so that a URL with no path, or one that fails to parse, leaves no
			// stale request data.
			papayaScript.setRequestJson(null);

			reusable = PapayaConfigBase.DEFAULT_WEBVIEW_REUSABLE;
			globalReusable = PapayaConfigBase.DEFAULT_WEBVIEW_GLOBAL_REUSABLE;
			recylable = true;
			menuEnabled = true;
			remoteDebugInjected = false;

			// Trace: path "/game" with query "id=7&amp;n=a%20b" gives {id:"7", n:"a b",
			// __current__:"/game?id=7&n=a%20b", __page__:"/game"}; __current__ keeps the raw,
			// undecoded query.
			String path = url.getPath();
			try {
				if (!LangUtils.isEmpty(path)) {
					String queryString = url.getQuery();
					JSONObject dict = new JSONObject();
					if (!LangUtils.isEmpty(queryString)) {

						queryString = queryString.replaceAll("&amp;", "&");
						String[] params = PARAMETER_SEPARATOR
								.split(queryString);

						for (int i = 0; i < params.length; i++) {
							String param = params[i];
							int eq = param.indexOf("=");
							// A '#' inside a parameter is taken as the fragment: for "p=v#top",
							// __anchor__ becomes "top" and p becomes "v".
							int sharp = param.indexOf("#");
							// to get the fragment part '#...' as
							// '__anchor__' parameters;
							if (sharp != -1)
								dict.put("__anchor__",
										param.substring(sharp + 1));
							// Pairs with an empty key or value are dropped, parameters without '='
							// only add an anchor, and a repeated key keeps its last value because
							// JSONObject.put replaces.
							if (eq != -1) {
								String key = param.substring(0, eq);
								String value = (sharp == -1) ? param
										.substring(eq + 1) : param.substring(
										eq + 1, sharp);
								if (!LangUtils.isEmpty(key)
										&& !LangUtils.isEmpty(value))
									dict.put(key, Uri.decode(value));
							}
						}
						dict.put("__current__", path + "?" + queryString);
					} else {
						dict.put("__current__", path);
					}
					dict.put("__page__", path);

					papayaScript.setRequestJson(dict.toString());
				}
			} catch (JSONException e) {
				LogUtils.w("Failed to parse page url: " + e);
			}

			loadFromString = false;
			fireStartLoad(url);
			// This view is the delegate, so the result comes back through onPageContentLoaded or
			// onPageContentLoadFailed.
			pageRequest = new PageRequest(url);
			pageRequest.setDelegate(this);
			pageRequest.start();
		}
	}

	/**
	 * Passes the orientation value to the page's changeorientation function, if the page defines
	 * one.
	 */
	public void changeOrientation(int orientation) {
		noWarnCallJS("changeorientation", "changeorientation("
				+ orientation + ")");
	}

	public int getOrientation() {
		return ViewUtils.getOrientation(getOwnerActivity());
	}

	/**
	 * Does nothing without a delegate; the favicon argument is null because nothing has rendered
	 * yet.
	 */
	public void fireStartLoad(@NonNull URL uri) {
		Delegate d = getDelegate();
		if (d != null)
			d.onPageStarted(this, uri.toString(), null);
	}

	/**
	 * Does nothing without a delegate; the URL is passed to it as a string.
	 */
	public void fireLoadError(@NonNull URL uri, int code, String descr) {
		Delegate d = getDelegate();
		if (d != null)
			d.onReceivedError(this, code, descr, uri.toString());
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Only the current request counts; failure is reported with code -1 and a null description.
	 */
	@Override
	public void onPageContentLoadFailed(@NonNull PageRequest request) {
		if (request == pageRequest) {
			pageRequest = null;
			fireLoadError(request.getUrl(), -1, null);
		} else {
			if (LogUtils.D)
				LogUtils.d("strange connection callback, request: " + request);
		}
	}

	/**
	 * Ignored once closed. The base URL is the redirect target if there was one, otherwise the
	 * requested URL, and startTime feeds the timing log in onPageFinished. The HTML is then handed
	 * to the pool, which calls onConverted.
	 */
	@Override
	public void onPageContentLoaded(@NonNull PageRequest request) {
		if (closed)
			return;
		pageName = pageRequest.getPageName();
		CacheManagerBase.getWebCache();
		String html = request.getPageContent();
		pageRequest = null;
		loadFromString = true;
		URL redirectUrl = request.getRedirectUrl();
		if (redirectUrl != null)
			papayaURL = redirectUrl;
		else
			papayaURL = request.getUrl();
		if (LogUtils.D)
			LogUtils.d("load from string %s", papayaURL);
		startTime = System.currentTimeMillis();

		final HtmlProcess hp = new HtmlProcess(html, papayaURL, requireSid,
				this);
		HtmlProcessPool.getInstance().append(hp);
	}

	/**
	 * Records parse and load timings for the page, then posts the load; papayaURL is the base URL,
	 * so relative links in the converted HTML resolve against the loaded page.
	 */
	@Override
	public void onConverted(final String converted) {
		if (DurationTrackerBase.isRecordPage(pageName)) {
			DurationTrackerBase.getInstance().trackWebParseEvent(pageName);
		}

		DurationTrackerBase.getInstance().endPageLoadTrack(pageName);
		DurationTrackerBase.getInstance().startPageParseTrack(pageName);
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				LogUtils.d("load time webview load %d  data: len: %d, %s",
						System.currentTimeMillis(), converted.length(), pageName);
				loadDataWithBaseURL(papayaURL.toString(), converted, "text/html",
						"UTF-8", null);
			}
		});
	}

	/**
	 * Acts only when the page was not loaded from a string, and injects the debug script at most
	 * once per load, because loadPapayaURL resets remoteDebugInjected.
	 */
	public void enableRemoteDebug() {
		if (!isLoadFromString())
			if (LangUtils.isEmpty(REMOTE_DEBUG_SERVER)){
				ViewUtils.showToast("REMOTE_DEBUG_SERVER is missing", Toast.LENGTH_LONG);
			}
			else if (!remoteDebugInjected) {
				callJSFunc(
								"(function(e){e.setAttribute('src','http://%s/target/target-script-min.js#anonymous');document.getElementsByTagName('body')[0].appendChild(e);})(document.createElement('script'));",
								REMOTE_DEBUG_SERVER);
				remoteDebugInjected = true;
			}
	}

	/**
	 * Called by every constructor. Caching and saved form data and passwords are turned off,
	 * JavaScript is enabled, and the script bridge is exposed to pages as window.Papaya, which
	 * updateTitleFromHTML depends on.
	 */
	private void setupHooks() {
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

		Context ctx = getContext();
		defaultTitle = ctx.getString(RR.stringID("web_default_title"));

		WebSettings webSettings = getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setLoadsImagesAutomatically(true);

		setWebChromeClient(new MyWebChromeClient());
		setWebViewClient(new MyWebViewClient());
		papayaScript = WebScriptBase.newWebScript(this);
		addJavascriptInterface(papayaScript, "Papaya");

		// Requests focus on touch down or up; returning false lets the WebView still handle the
		// touch itself.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
				} catch (Exception e) {
					LogUtils.e(e, "Failed in PPYWebView.onTouch");
				}
				return false;
			}
		});
	}

	/**
	 * Calls the page's subscribed page-end callback when scrolled near the bottom.
	 */
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Content height is scaled to pixels. Example: 1000 at scale 1.5 gives 1500; with a view
		// height of 800 and t=695 the gap is 5, which is under 10, so the callback fires if more
		// than 500 ms have passed since the last one.
		int contentLength = (int) (getContentHeight() * getScale());
		// push load
		if (papayaScript.subscribePageEnd!=null && (contentLength - getHeight() - t) < delayPosToAutoLoad&& System.currentTimeMillis() - oldtime > delayTimeToAutoLoad){
			callJS(papayaScript.subscribePageEnd);
			oldtime = System.currentTimeMillis();
		}
	}

	private final static class MyDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
		}
	}

	private final static class MyPictureListener implements PictureListener {
		@Override
		public void onNewPicture(WebView view, Picture picture) {
		}
	}

	/**
	 * Sends JavaScript console messages to the log (as an error in dev builds, a warning
	 * otherwise), to the remote log when enabled, and back to the page's ppy_errorlog function.
	 */
	private final class MyWebChromeClient extends WebChromeClient {
		public void addMessageToConsole(String message, int lineNumber,
				String sourceID) {
			String errorMsg = LangUtils.format("%s, JS error:%s, line %s; %s",
					pageName, sourceID, lineNumber, message);
			if (PapayaConfigBase.DEV_BUILD) {
				LogUtils.e(errorMsg);
			} else {
				LogUtils.w(errorMsg);
			}
			if (PapayaConfigBase.ENABLE_WEB_REMOTE_LOG) {

				WebUtils.submitPRIALog(pageName, errorMsg);
			}

			// The message and source are quoted with toJSStringLiteral so that quotes or newlines
			// in them cannot break the generated call.
			noWarnCallJS(
					"ppy_errorlog",
					LangUtils.format("ppy_errorlog(%s,%d, %s)", toJSStringLiteral(message),
							lineNumber, toJSStringLiteral(sourceID)));
		}

		@Override
		public void onConsoleMessage(String message, int lineNumber,
				String sourceID) {
			addMessageToConsole(message, lineNumber, sourceID);
		}

		/**
		 * Alerts, confirms and prompts are all confirmed at once without showing any dialog, so
		 * page confirms always receive true.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			result.confirm();
			return true;
		}
	}

	/**
	 * Casts every view to PPYWebView, so it must only be attached to instances of this class.
	 */
	private static final class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for tel:, geo: and mailto: links stops the WebView from loading them,
			// and nothing here opens them.
			if (url != null && (url.startsWith("tel:")
					|| url.startsWith("geo:0,0?q=")
					|| url.startsWith("mailto:"))) {
				return true;
			} else {
				PPYWebView wv = (PPYWebView) view;
				Delegate d = wv.getDelegate();
				if (d != null)
					return d.shouldOverrideUrlLoading(wv, url);
				else {
					LogUtils.w("webview shouldOverrideUrlLoading: delegate is null?");
					// With no delegate, navigation is blocked by returning true.
					return true;
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			PPYWebView wv = (PPYWebView) view;
			Delegate d = wv.getDelegate();
			if (d != null) {
				d.onPageStarted(wv, url, favicon);
			}
		}
		
		/**
		 * The delegate is captured when the page finishes and is notified 200 ms later through
		 * ViewUtils.postDelayed.
		 */
		@Override
        public void onPageFinished(WebView view, final String url) {
			final PPYWebView wv = (PPYWebView) view;
			final Delegate d = wv.getDelegate();
			if (LogUtils.D)
				LogUtils.d("onPageFinished, time %dms, url %s", System.currentTimeMillis()
						- wv.getStartTime(), url);
			if (d != null) {
			    ViewUtils.postDelayed(new Runnable() {
			        @Override
			        public void run() {
			            d.onPageFinished(wv, url);
			        }
			    }, 200);
			}
        }

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			PPYWebView wv = (PPYWebView) view;
			Delegate d = wv.getDelegate();
			if (d != null) {
				d.onReceivedError(wv, errorCode, description, failingUrl);
			}
		}
	}

	/**
	 * Receives this view's events; onPageStarted comes both from fireStartLoad, with the requested
	 * URL before the fetch, and from the WebViewClient when the WebView itself starts loading.
	 */
	public interface Delegate {

		void onWebLoaded(PPYWebView w);

		void onPageStarted(PPYWebView w, String pageID, Bitmap icon);

		void onPageFinished(PPYWebView w, String pageID);

		void onReceivedError(PPYWebView w, int code, String info, String url);

		boolean shouldOverrideUrlLoading(PPYWebView w, String url);

	}
}
