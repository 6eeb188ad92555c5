package com.jalvedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.game.MyGamesActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.OverlayMessage;
import com.jalvedex.view.OverlayMessageView;
import com.jalvedex.web.PostMsgActivity;
import com.jalvedex.web.WebActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the SDK's activities, opens PRIA links (page names such as "static_home?x=1") and shows
 * the overlay messages that stand for connection states.
 */
public class PPYActivityManager {
	public static final String SCHEME_MYGAMES = "mygames://";

	private static final ArrayList<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();
	private static WeakReference<Activity> activeActivity;

	/**
	 * Overlay id to the name of its text: 6 is shown while the POTP connection is down.
	 */
	private static final HashMap<Integer, String> OVERLAY_TEXTS = new HashMap<Integer, String>();
	static {
		OVERLAY_TEXTS.put(6, "base_tryconnect");
	}
	private static final HashMap<Integer, OverlayMessage> overlays = new HashMap<Integer, OverlayMessage>();

	private PPYActivityManager() {
	}

	/**
	 * Registers the activity. In the game build the SDK is initialized here when it is not yet.
	 * Returns false when the SDK is not initialized, so an SDK screen started without it can
	 * finish.
	 */
	public static boolean onCreated(Activity a) {
		synchronized (activities) {
			if (indexOf(a) == -1) {
				activities.add(new WeakReference<Activity>(a));
			}
		}
		if (Papaya.getSession() == null && PapayaConfigBase.IS_PAPAYA_GAME) {
			PPYInterfaceBase.getInstance().makesurePapayaInit(a);
		}
		return Papaya.getSession() != null;
	}

	public static void onResumed(Activity a) {
		activeActivity = new WeakReference<Activity>(a);
	}

	public static void onPaused(Activity a) {
		if (activeActivity != null && activeActivity.get() == a) {
			activeActivity = null;
		}
	}

	public static void onFinished(Activity a) {
		remove(a);
	}

	public static void onDestroyed(Activity a) {
		remove(a);
		onPaused(a);
	}

	private static void remove(Activity a) {
		synchronized (activities) {
			int i = indexOf(a);
			if (i != -1) {
				activities.remove(i);
			}
		}
	}

	private static int indexOf(Activity a) {
		for (int i = 0; i < activities.size(); i++) {
			if (activities.get(i).get() == a) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The resumed activity, or null while none of the app's activities is in front.
	 */
	public static Activity getActiveActivity() {
		WeakReference<Activity> ref = activeActivity;
		return ref != null ? ref.get() : null;
	}

	/**
	 * The most recently created live activity of that class, or null.
	 */
	public static <T extends Activity> T findActivity(Class<T> cls) {
		synchronized (activities) {
			for (int i = activities.size() - 1; i >= 0; i--) {
				Activity a = activities.get(i).get();
				if (a != null && !a.isFinishing() && cls.isInstance(a)) {
					return cls.cast(a);
				}
			}
		}
		return null;
	}

	public static void finishAllActivities() {
		ArrayList<Activity> list = new ArrayList<Activity>();
		synchronized (activities) {
			for (WeakReference<Activity> ref : activities) {
				Activity a = ref.get();
				if (a != null) {
					list.add(a);
				}
			}
			activities.clear();
		}
		for (int i = list.size() - 1; i >= 0; i--) {
			list.get(i).finish();
		}
	}

	public static void openPRIALink(Context ctx, String url) {
		openPRIALink(ctx, url, null, true, null);
	}

	public static void openPRIALink(Context ctx, String url, String tabName) {
		openPRIALink(ctx, url, tabName, true, null);
	}

	/**
	 * "mygames://" opens the list of my games. A link in a named tab, or the start page of a tab,
	 * opens EntryActivity on that tab with the link as the tab's page; any other link opens in a
	 * WebActivity. title, when given, becomes the screen's hinted title.
	 */
	public static void openPRIALink(Context ctx, String url, String tabName, boolean online, String title) {
		if (LangUtils.isEmpty(url)) {
			LogUtils.w("empty PRIA link");
			return;
		}
		if (url.startsWith(SCHEME_MYGAMES)) {
			startActivity(ctx, new Intent(Papaya.getApplicationContext(), MyGamesActivity.class));
			return;
		}
		int tab = tabIndexOf(url, tabName);
		if (tab != -1) {
			startActivity(ctx, entryIntent(tab).putExtra("active_tab_url", url));
		} else {
			// the post-message page has its own screen, which asks for the photo first
			Intent i = new Intent(Papaya.getApplicationContext(), url.startsWith("static_mycircles_postmsg") ? PostMsgActivity.class
					: WebActivity.class).putExtra("init_url", url);
			if (title != null) {
				i.putExtra("hinted_title", title);
			}
			startActivity(ctx, i);
		}
	}

	public static void openPRIALinkFromGame(Context ctx, String url, String tabName) {
		openPRIALinkFromGame(ctx, url, tabName, true, null);
	}

	/**
	 * From a game the link always opens inside EntryActivity: on its tab when it has one, else as
	 * a child page over the default tab.
	 */
	public static void openPRIALinkFromGame(Context ctx, String url, String tabName, boolean online, String title) {
		if (LangUtils.isNotEmpty(url) && url.startsWith(SCHEME_MYGAMES)) {
			openPRIALink(ctx, url, tabName, online, title);
			return;
		}
		int tab = tabIndexOf(url, tabName);
		Intent i;
		if (tab != -1) {
			i = entryIntent(tab);
			if (LangUtils.isNotEmpty(url)) {
				i.putExtra("active_tab_url", url);
			}
		} else {
			i = new Intent(Papaya.getApplicationContext(), EntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (LangUtils.isNotEmpty(url)) {
				i.putExtra(EntryActivity.EXTRA_CHILD_URL, url);
			}
		}
		startActivity(ctx, i);
	}

	public static void openHome(Activity a, int uid) {
		openPRIALink(a, LangUtils.format("static_user_home?uid=%d", uid));
	}

	private static Intent entryIntent(int tab) {
		return new Intent(Papaya.getApplicationContext(), EntryActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("active_tab", EntryActivity.TAB_IDX_NAME.get(tab));
	}

	/**
	 * The index of the named tab, else of the tab whose start page is the link's page, else -1.
	 * A link never goes to a Games tab that is no web page: that screen never shows a link.
	 */
	private static int tabIndexOf(String url, String tabName) {
		int tab = EntryActivity.getTabIndex(tabName);
		if (tab != -1 || LangUtils.isEmpty(url)) {
			return LangUtils.isEmpty(url) || showsLink(tab) ? tab : -1;
		}
		int q = url.indexOf('?');
		String page = q == -1 ? url : url.substring(0, q);
		for (Map.Entry<Integer, PapayaConfigBase.TabConfigInfo> e : PapayaConfigBase.getEntryConfig().entrySet()) {
			if (page.equals(e.getValue().initUrl) && showsLink(e.getKey())) {
				return e.getKey();
			}
		}
		return -1;
	}

	private static boolean showsLink(int tab) {
		return tab != EntryActivity.IDX_GAME || PapayaConfigBase.getEntryConfig().get(tab).activityClass == WebActivity.class;
	}

	public static void startActivity(Intent intent) {
		startActivity(null, intent);
	}

	/**
	 * Starts from ctx when it is an activity, else from the active activity, else from the
	 * application context in a new task.
	 */
	public static void startActivity(Context ctx, Intent intent) {
		Context c = ctx;
		if (!(c instanceof Activity)) {
			Activity a = getActiveActivity();
			if (a != null) {
				c = a;
			}
		}
		if (c == null) {
			c = Papaya.getApplicationContext();
		}
		if (!(c instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			c.startActivity(intent);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to start activity %s", intent);
		}
	}

	public static void startActivityForResult(Activity a, Intent intent, int requestCode) {
		a.startActivityForResult(intent, requestCode);
	}

	/**
	 * Shows the overlay message of that id until removeOverlayDialog; ids without a text are only
	 * logged. Callable from any thread.
	 */
	public static void showOverlayDialog(final int id) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				OverlayMessage shown = overlays.get(id);
				// A click hides the message without removing it from the map.
				if (shown != null && shown.getParent() != null) {
					return;
				}
				String name = OVERLAY_TEXTS.get(id);
				Context c = Papaya.getApplicationContext();
				if (name == null || c == null) {
					LogUtils.w("no overlay dialog for %d", id);
					return;
				}
				OverlayMessageView<ImageView> v = new OverlayMessageView<ImageView>(c, new ImageView(c));
				v.getTextView().setText(Papaya.getString(name));
				v.getAccessoryView().setVisibility(View.GONE);
				OverlayMessage m = new OverlayMessage(c, v, false);
				m.setHideTimeout(0);
				overlays.put(id, m);
				m.show();
			}
		});
	}

	public static void removeOverlayDialog(final int id) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				OverlayMessage m = overlays.remove(id);
				if (m != null) {
					m.hide();
				}
			}
		});
	}

	public static void hideAllOverlayDialogs() {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				for (OverlayMessage m : overlays.values()) {
					m.hide();
				}
				overlays.clear();
			}
		});
	}

	public static void showInfo(String msg) {
		ViewUtils.showToast(msg, Toast.LENGTH_LONG);
	}
}
