package com.jalvedex.web;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.jalvedex.avatar.AvatarActivity;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The script object a page sees as "Papaya". Page calls arrive on the bridge thread; anything that
 * touches views is handed to the main thread. The trailing underscore marks the names the page and
 * the client call.
 */
public class WebScriptBase {
	/** the JS the web view runs when the page is scrolled to its end; set by the page */
	public String subscribePageEnd;

	@CheckForNull
	private PPYWebView webView;
	@CheckForNull
	private String requestJson;

	protected WebScriptBase(PPYWebView webView) {
		this.webView = webView;
	}

	public static WebScriptBase newWebScript(PPYWebView webView) {
		return new WebScriptBase(webView);
	}

	public void close() {
		PPYWebView view = webView;
		if (view != null) {
			WebUIHelper helper = uiHelper(view);
			if (helper != null) {
				helper.clear(view);
			}
		}
		webView = null;
		requestJson = null;
		subscribePageEnd = null;
	}

	/**
	 * A hidden page closes the dialogs it opened.
	 */
	public void updateViewsVisibility(int visibility) {
		PPYWebView view = webView;
		if (view != null && visibility != View.VISIBLE) {
			WebUIHelper helper = uiHelper(view);
			if (helper != null) {
				helper.clear(view);
			}
		}
	}

	/**
	 * The parameters of the page being loaded: the query values, __page__, __current__ and
	 * __anchor__, as JSON text.
	 */
	public void setRequestJson(@CheckForNull String json) {
		requestJson = json;
	}

	/**
	 * Resets what a page set for itself; called when a page starts.
	 */
	public void clearSessionState() {
		subscribePageEnd = null;
	}

	@JavascriptInterface
	public String getRequestJson_() {
		return requestJson;
	}

	@JavascriptInterface
	public void subscribePageEnd_(String js) {
		subscribePageEnd = LangUtils.isEmpty(js) ? null : js;
	}

	/**
	 * The document title becomes the page title, unless the title context gives one.
	 */
	@JavascriptInterface
	public void updateTitle_(final String title) {
		if (LangUtils.isEmpty(title)) {
			return;
		}
		runWithView(new ViewTask() {
			@Override
			public void run(PPYWebView view) {
				WebHistory h = view.getHistory();
				if (h != null && WebUtils.getJsonString(h.getTitleCtx(), "title") == null) {
					h.setTitle(title);
					updateActivityTitle(view);
				}
			}
		});
	}

	/**
	 * ctx: title, show (0 hides the title bar), button[] for the title buttons and leftbtn.action
	 * for the back key.
	 */
	@JavascriptInterface
	public void setTitleCtx_(String json) {
		final JSONObject ctx = parseJson(json);
		runWithView(new ViewTask() {
			@Override
			public void run(PPYWebView view) {
				WebHistory h = view.getHistory();
				if (h != null) {
					h.setTitleCtx(ctx);
					updateActivityTitle(view);
				}
			}
		});
	}

	@JavascriptInterface
	public void selectorShow_(String json) {
		final JSONObject ctx = parseJson(json);
		runWithHelper(ctx, new HelperTask() {
			@Override
			public void run(WebUIHelper helper, PPYWebView view) {
				helper.showSelector(view, ctx);
			}
		});
	}

	@JavascriptInterface
	public void datePickerShow_(String json) {
		final JSONObject ctx = parseJson(json);
		runWithHelper(ctx, new HelperTask() {
			@Override
			public void run(WebUIHelper helper, PPYWebView view) {
				helper.showDatePicker(view, ctx);
			}
		});
	}

	@JavascriptInterface
	public void picturesShow_(String json) {
		final JSONObject ctx = parseJson(json);
		runWithHelper(ctx, new HelperTask() {
			@Override
			public void run(WebUIHelper helper, PPYWebView view) {
				helper.showPictures(view, ctx);
			}
		});
	}

	@JavascriptInterface
	public void alertShow_(String json) {
		final JSONObject ctx = parseJson(json);
		runWithHelper(ctx, new HelperTask() {
			@Override
			public void run(WebUIHelper helper, PPYWebView view) {
				helper.showAlert(view, ctx);
			}
		});
	}

	@JavascriptInterface
	public void multipleLineInputShow_(String json) {
		final JSONObject ctx = parseJson(json);
		runWithHelper(ctx, new HelperTask() {
			@Override
			public void run(WebUIHelper helper, PPYWebView view) {
				helper.showMultipleLineInput(view, ctx);
			}
		});
	}

	/**
	 * config: source (0 camera, else gallery), callback, id, width, height, format, quality (see
	 * WebTakePhotoHelper).
	 */
	@JavascriptInterface
	public void takePhoto_(String json) {
		final JSONObject config = parseJson(json);
		if (config == null) {
			return;
		}
		runWithView(new ViewTask() {
			@Override
			public void run(PPYWebView view) {
				WebTakePhotoHelper.takePhoto(view, config);
			}
		});
	}

	/**
	 * Mode 1 drops the history before this page, mode 2 the pages between the first one and this
	 * one.
	 */
	@JavascriptInterface
	public void clearHistory_(final int mode) {
		runWithView(new ViewTask() {
			@Override
			public void run(PPYWebView view) {
				WebViewController c = view.getController();
				if (c != null) {
					c.clearHistory(mode, view);
				}
			}
		});
	}

	/**
	 * Buys the item pid; the page hears of it through transactionFinished or transactionFailed.
	 */
	@JavascriptInterface
	public void purchase_(final String pid) {
		if (LangUtils.isEmpty(pid)) {
			return;
		}
		runWithView(new ViewTask() {
			@Override
			public void run(PPYWebView view) {
				WebViewController c = view.getController();
				Activity a = view.getOwnerActivity();
				if (c != null && a != null) {
					PPYBillingManager.getBilling().purchase(a, c, pid);
				}
			}
		});
	}

	/** whether this page may be shown again for the same URL without reloading */
	@JavascriptInterface
	public void setReusable_(boolean reusable) {
		PPYWebView view = webView;
		if (view != null) {
			view.setReusable(reusable);
		}
	}

	/** whether another screen may reuse this page */
	@JavascriptInterface
	public void setGlobalReusable_(boolean reusable) {
		PPYWebView view = webView;
		if (view != null) {
			view.setGlobalReusable(reusable);
		}
	}

	/** whether this page may be freed while it is not on top */
	@JavascriptInterface
	public void setRecylable_(boolean recylable) {
		PPYWebView view = webView;
		if (view != null) {
			view.setRecylable(recylable);
		}
	}

	/*
	 * The avatar editor (AvatarActivity) shows its page, static_avatar_v2, in this view; these are
	 * that page's calls into the editor. On a page of any other screen they do nothing.
	 */

	@JavascriptInterface
	public int getWishNum_() {
		AvatarActivity a = avatarEditor(webView);
		return a != null ? a.getWishNum() : 0;
	}

	@JavascriptInterface
	public int getGender_() {
		AvatarActivity a = avatarEditor(webView);
		return a != null ? a.getGender() : -1;
	}

	@JavascriptInterface
	public void onWishList_() {
		runWithEditor(new EditorTask() {
			@Override
			public void run(AvatarActivity a) {
				a.onWishList();
			}
		});
	}

	@JavascriptInterface
	public void saveAvatarToAlbum_() {
		runWithEditor(new EditorTask() {
			@Override
			public void run(AvatarActivity a) {
				a.saveAvatarToAlbum();
			}
		});
	}

	@JavascriptInterface
	public void switchGender_() {
		runWithEditor(new EditorTask() {
			@Override
			public void run(AvatarActivity a) {
				a.switchGender();
			}
		});
	}

	@JavascriptInterface
	public void switchBackGender_() {
		runWithEditor(new EditorTask() {
			@Override
			public void run(AvatarActivity a) {
				a.switchBackGender();
			}
		});
	}

	@JavascriptInterface
	public void commentAvatar_(final String targetUid) {
		runWithEditor(new EditorTask() {
			@Override
			public void run(AvatarActivity a) {
				a.commentAvatar(targetUid);
			}
		});
	}

	@CheckForNull
	private static AvatarActivity avatarEditor(@CheckForNull PPYWebView view) {
		Activity a = view != null ? view.getOwnerActivity() : null;
		return a instanceof AvatarActivity ? (AvatarActivity) a : null;
	}

	private interface EditorTask {
		void run(AvatarActivity a);
	}

	private void runWithEditor(final EditorTask task) {
		runWithView(new ViewTask() {
			@Override
			public void run(PPYWebView view) {
				AvatarActivity a = avatarEditor(view);
				if (a != null) {
					task.run(a);
				}
			}
		});
	}

	private static void updateActivityTitle(PPYWebView view) {
		WebViewController c = view.getController();
		if (c != null) {
			c.updateActivityTitle(view);
		}
	}

	@CheckForNull
	private static WebUIHelper uiHelper(PPYWebView view) {
		WebViewController c = view.getController();
		return c != null ? c.getUIHelper() : null;
	}

	/**
	 * Accepts a JSON object, or a JSON string holding one. Null when it is neither.
	 */
	@CheckForNull
	private static JSONObject parseJson(@CheckForNull String json) {
		if (LangUtils.isEmpty(json)) {
			return null;
		}
		try {
			Object value = new JSONTokener(json).nextValue();
			if (value instanceof String) {
				value = new JSONTokener((String) value).nextValue();
			}
			if (value instanceof JSONObject) {
				return (JSONObject) value;
			}
		} catch (Exception e) {
			// reported below
		}
		LogUtils.w("invalid json from page: %s", json);
		return null;
	}

	private interface ViewTask {
		void run(PPYWebView view);
	}

	private interface HelperTask {
		void run(WebUIHelper helper, PPYWebView view);
	}

	private void runWithView(final ViewTask task) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PPYWebView view = webView;
				if (view != null && !view.isClosed()) {
					try {
						task.run(view);
					} catch (Exception e) {
						LogUtils.e(e, "Failed in page script call");
					}
				}
			}
		});
	}

	private void runWithHelper(@CheckForNull JSONObject ctx, final HelperTask task) {
		if (ctx == null) {
			return;
		}
		runWithView(new ViewTask() {
			@Override
			public void run(PPYWebView view) {
				WebUIHelper helper = uiHelper(view);
				if (helper != null) {
					task.run(helper, view);
				} else {
					LogUtils.w("no controller for page dialog");
				}
			}
		});
	}
}
