package com.jalvedex.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import backend.AvatarBackend;

import com.jalvedex.AppHost;
import com.jalvedex.avatar.model.Avatar;
import com.jalvedex.avatar.model.AvatarCategory;
import com.jalvedex.avatar.model.AvatarCategoryManager;
import com.jalvedex.avatar.model.AvatarItem;
import com.jalvedex.avatar.ui.widget.MyGallery;
import com.jalvedex.avatar.ui.widget.PPYAvatarTabWidget;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Drives the avatar editor as a user does: opened by a page link, set up the first time, tabs and cells tapped. */
final class Editor {
	static ActivityController<AvatarActivity> controller;

	private Editor() {
	}

	/** Follows the page link url from the home tab and starts the screen it opens, as Android would. */
	static Intent follow(EntryActivity entry, String url) {
		entry.setCurrentTab(0);
		WebActivity home = (WebActivity) entry.getLocalActivityManager().getCurrentActivity();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		home.getWebViewController().shouldOverrideUrlLoading(null, url);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AvatarActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	static AvatarActivity open(EntryActivity entry, String url, int skin) {
		return open(entry, url, -1, skin);
	}

	/**
	 * Opens the editor from the link; on the set-up screen of a first-time user, taps gender
	 * position gender (when 0 or more) and skin position skin.
	 */
	static AvatarActivity open(EntryActivity entry, String url, int gender, int skin) {
		// The model's singletons exist before the editor's first replies come back on other threads,
		// as they do over any network slower than this loopback.
		AvatarCategoryManager.getInstance();
		controller = Robolectric.buildActivity(AvatarActivity.class, follow(entry, url)).setup();
		AvatarActivity a = controller.get();
		ShadowActivity.IntentForResult init = shadowOf(a).getNextStartedActivityForResult();
		if (init != null) {
			controller.pause();
			AvatarInitActivity setup = Robolectric.buildActivity(AvatarInitActivity.class, init.intent).setup().get();
			if (gender >= 0) {
				tapItem(setup.genderGrid, gender);
			}
			tapItem(setup.skinGrid, skin);
			find(setup.getWindow().getDecorView(), Button.class).performClick();
			AppHost.runUntil(setup::isFinishing, 5000);
			shadowOf(a).receiveResult(init.intent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
			settle();
			controller.resume();
		}
		AppHost.runUntil(() -> Avatar.getInstance().getDressedItems().size() > 0 && tabs(a).getSelectedCategory() != null
				&& AvatarCategoryManager.getInstance().hasCategory(tabs(a).getSelectedCategory().getId()), 10000);
		settle();
		return a;
	}

	/**
	 * Closes the editor at the end of a test once its replies are in, so nothing of it is left to the
	 * next one.
	 */
	static void close() {
		if (controller != null && !controller.get().isDestroyed()) {
			settle();
			controller.get().finish();
			controller.pause().stop().destroy();
		}
		controller = null;
	}

	/**
	 * Lets the editor's replies, which come back on other threads, arrive before the next step: the
	 * loopback stand-in answers well within this time.
	 */
	static void settle() {
		long end = System.currentTimeMillis() + 400;
		AppHost.runUntil(() -> System.currentTimeMillis() > end, 5000);
	}

	static PPYAvatarTabWidget tabs(Activity a) {
		return (PPYAvatarTabWidget) a.findViewById(RR.id("myTab"));
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(RR.id("item_grid"));
	}

	/** Taps the tab of category cid and waits for the server's list of it. */
	static void selectCategory(Activity a, int cid) {
		MyGallery g = (MyGallery) tabs(a).getChildAt(0);
		int from = tabs(a).getSelectedPosition();
		for (int p = from - 20; p < from + 20; p++) {
			Object c = g.getItemAtPosition(p);
			if (c instanceof AvatarCategory && ((AvatarCategory) c).getId() == cid) {
				g.setSelectionInt(p, false);
				int last = AvatarBackend.items.values().stream().filter(i -> i.cid == cid).mapToInt(i -> i.id).max().getAsInt();
				AppHost.runUntil(() -> tabs(a).getSelectedCategory().getId() == cid && position(a, last) > 0, 5000);
				settle();
				return;
			}
		}
		throw new AssertionError("no tab for category " + cid);
	}

	/** The grid position of item aid, -1 when it isn't shown. */
	static int position(Activity a, int aid) {
		GridView g = grid(a);
		for (int p = 0; p < g.getAdapter().getCount(); p++) {
			AvatarItem i = (AvatarItem) g.getAdapter().getItem(p);
			if (i != null && i.getItemKind() != AvatarItem.TAKEOFF && i.getID() == aid) {
				return p;
			}
		}
		return -1;
	}

	static AvatarItem tapItemId(Activity a, int aid) {
		int p = position(a, aid);
		assertTrue("item " + aid + " shown", p > 0);
		tapItem(grid(a), p);
		return (AvatarItem) grid(a).getAdapter().getItem(p);
	}

	static void tapItem(GridView g, int position) {
		g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		g.layout(0, 0, 480, g.getMeasuredHeight());
		g.performItemClick(g.getChildAt(position - g.getFirstVisiblePosition()), position, position);
	}

	/** Sends a request to the backend through the app's dispatcher; the reply body. */
	static String call(String path) {
		UrlRequest r = new UrlRequest(WebUtils.createURL(path), false);
		AtomicBoolean done = new AtomicBoolean();
		r.setDelegate(new UrlRequest.RequestDelegate() {
			public void requestFailed(UrlRequest request, int statusCode) {
				done.set(true);
			}

			public void requestFinished(UrlRequest request) {
				done.set(true);
			}
		});
		r.start(true);
		AppHost.runUntil(done::get, 5000);
		return r.getData() == null ? null : IOUtils.decodeData(r.getData(), "UTF-8");
	}

	/** Waits for a shown dialog with a button labelled by string res, and taps that button. */
	static void press(String res) {
		String label = RuntimeEnvironment.getApplication().getString(RR.stringID(res));
		Button[] found = {null};
		AppHost.runUntil(() -> (found[0] = button(label)) != null, 5000);
		found[0].performClick();
	}

	/** The button of the newest shown dialog that has one labelled label. */
	private static Button button(String label) {
		java.util.List<Dialog> shown = new java.util.ArrayList<Dialog>(ShadowDialog.getShownDialogs());
		java.util.Collections.reverse(shown);
		for (Dialog d : shown) {
			if (d.isShowing() && d instanceof CustomDialog) {
				for (int which = -3; which <= -1; which++) {
					Button b = ((CustomDialog) d).getButton(which);
					if (b != null && b.getVisibility() == View.VISIBLE && label.contentEquals(b.getText())) {
						return b;
					}
				}
			}
		}
		return null;
	}

	/** Whether a shown dialog holds a text view with text. */
	static boolean dialogShows(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.getWindow() != null && hasText(d.getWindow().getDecorView(), text)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasText(View v, String text) {
		if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static void click(Activity a, String id) {
		a.findViewById(RR.id(id)).performClick();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
