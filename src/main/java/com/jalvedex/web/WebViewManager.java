package com.jalvedex.web;

import android.view.View;

import com.jalvedex.utils.Holder;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Creates the web views of every controller and keeps a small pool of freed ones. A freed view that
 * still shows a fully loaded page is kept, so that opening the same URL again shows it at once. A
 * view is only handed to another controller when it is global reusable.
 */
public class WebViewManager {
	/** the most freed views kept for reuse */
	private static final int MAX_FREE_VIEWS = 3;
	/** above this many live views, recyclable views of the history are freed first */
	private static final int MAX_LIVE_VIEWS = 8;

	private static WebViewManager instance;

	private final ArrayList<WeakReference<WebViewController>> controllers = new ArrayList<WeakReference<WebViewController>>();
	private final LinkedList<PPYWebView> freeViews = new LinkedList<PPYWebView>();
	private final ArrayList<PPYWebView> liveViews = new ArrayList<PPYWebView>();

	public static synchronized WebViewManager getInstance() {
		if (instance == null) {
			instance = new WebViewManager();
		}
		return instance;
	}

	public synchronized void onControllerCreated(WebViewController ctrl) {
		controllers.add(new WeakReference<WebViewController>(ctrl));
	}

	public synchronized void onControllerClosed(WebViewController ctrl) {
		Iterator<WeakReference<WebViewController>> it = controllers.iterator();
		while (it.hasNext()) {
			WebViewController c = it.next().get();
			if (c == null || c == ctrl) {
				it.remove();
			}
		}
		// Pooled views that only this controller may reuse are of no use any more.
		Iterator<PPYWebView> vit = freeViews.iterator();
		while (vit.hasNext()) {
			PPYWebView v = vit.next();
			if (v.getLastController() == ctrl && !v.isGlobalReusable()) {
				vit.remove();
				closeView(v);
			}
		}
	}

	/**
	 * Returns a view configured for ctrl. With a reuseUrl, a pooled view showing that URL is taken
	 * and reused.value becomes true; otherwise a new view is created.
	 */
	public synchronized PPYWebView getWebView(WebViewController ctrl, @CheckForNull URL reuseUrl, Holder<Boolean> reused) {
		PPYWebView view = null;
		if (reuseUrl != null) {
			for (PPYWebView v : freeViews) {
				if (!v.isClosed() && v.isReusable() && !v.isLoadFromString()
						&& (v.getLastController() == ctrl || v.isGlobalReusable())
						&& WebUtils.urlEquals(reuseUrl, v.getPapayaURL())) {
					view = v;
					break;
				}
			}
		}
		if (view != null) {
			freeViews.remove(view);
			reused.value = true;
			if (LogUtils.D) {
				LogUtils.d("reuse webview %s", reuseUrl);
			}
		} else {
			reused.value = false;
			ensureCapacity(ctrl);
			view = new PPYWebView(ctrl.getContext());
			liveViews.add(view);
		}
		ctrl.configWebView(view);
		return view;
	}

	/**
	 * Takes the view out of its controller. A reusable view with a loaded page goes to the pool; any
	 * other view is closed.
	 */
	public synchronized void freeWebView(@CheckForNull PPYWebView view) {
		if (view == null || view.isClosed()) {
			return;
		}
		ViewUtils.removeFromSuperView(view);
		view.setVisibility(View.GONE);
		view.setController(null);
		view.setDelegate(null);
		if (view.isReusable() && !view.isLoadFromString() && view.getPapayaURL() != null) {
			freeViews.remove(view);
			freeViews.addLast(view);
			while (freeViews.size() > MAX_FREE_VIEWS) {
				closeView(freeViews.removeFirst());
			}
		} else {
			freeViews.remove(view);
			closeView(view);
		}
	}

	/**
	 * Opens the initial page of every live controller; called once the local page store is ready.
	 */
	public void startAllControllers() {
		final ArrayList<WebViewController> list = new ArrayList<WebViewController>();
		synchronized (this) {
			for (WeakReference<WebViewController> ref : controllers) {
				WebViewController c = ref.get();
				if (c != null) {
					list.add(c);
				}
			}
		}
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				for (WebViewController c : list) {
					try {
						c.openInitUrlIfPossible();
					} catch (Exception e) {
						LogUtils.e(e, "Failed to start controller");
					}
				}
			}
		});
	}

	private void closeView(PPYWebView view) {
		liveViews.remove(view);
		view.close();
	}

	/**
	 * Before a new view is made while too many are alive, pooled views are closed first, then
	 * recyclable history views of the controllers are freed (their top pages stay).
	 */
	private void ensureCapacity(WebViewController current) {
		int excess = liveViews.size() - MAX_LIVE_VIEWS + 1;
		if (excess <= 0) {
			return;
		}
		while (excess > 0 && !freeViews.isEmpty()) {
			closeView(freeViews.removeFirst());
			excess--;
		}
		ArrayList<WebViewController> list = new ArrayList<WebViewController>();
		for (WeakReference<WebViewController> ref : controllers) {
			WebViewController c = ref.get();
			if (c != null && c != current) {
				list.add(c);
			}
		}
		list.add(current);
		for (WebViewController c : list) {
			if (excess <= 0) {
				break;
			}
			excess -= c.forceFreeWebViews(excess, true);
		}
		// Views freed above may have gone to the pool; the oldest pooled views are closed now.
		excess = liveViews.size() - MAX_LIVE_VIEWS + 1;
		while (excess > 0 && !freeViews.isEmpty()) {
			closeView(freeViews.removeFirst());
			excess--;
		}
	}
}
