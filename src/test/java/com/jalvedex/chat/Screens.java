package com.jalvedex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import backend.BackendServer;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CustomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs the screens the app starts, as Android would, and reads what they show. */
final class Screens {
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	private Screens() {
	}

	/** Ends the screens an earlier test opened. */
	static void reset() {
		for (ActivityController<?> c : opened) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already gone
			}
		}
		opened.clear();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// drop
		}
	}

	/** Launches the app as a user of the stand-in, as if an earlier session had stored the credential. */
	static EntryActivity launchAs(BackendServer.User user) throws Exception {
		String name = SocialConfigBase.FILE_CREDENTIAL != null ? SocialConfigBase.FILE_CREDENTIAL : "__ppy_secret";
		try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), name))) {
			out.write(user.credential.getBytes(StandardCharsets.UTF_8));
		}
		EntryActivity a = AppHost.launchLoggedIn();
		// the stand-in's answers to the login (groups, counts, rooms) end with joining the lobby
		AppHost.runUntil(() -> Papaya.getSession().getChatRooms().size() > 0, 10000);
		return a;
	}

	/** Turns the looper until the app starts an activity of that class, then creates and shows it. */
	static <T extends Activity> T follow(Class<T> cls) {
		return run(cls, started(cls));
	}

	/** Creates and shows the activity for that intent. */
	static <T extends Activity> T run(Class<T> cls, Intent intent) {
		for (ActivityController<?> c : new ArrayList<ActivityController<?>>(opened)) {
			if (c.get().isFinishing()) {
				// as Android ends a finished screen
				c.pause().stop().destroy();
				opened.remove(c);
			}
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Back: the screen ends and the one under it comes to the front again. */
	static void back(Activity a) {
		a.finish();
		for (ActivityController<?> c : new ArrayList<ActivityController<?>>(opened)) {
			if (c.get() == a) {
				c.pause().stop().destroy();
				opened.remove(c);
			}
		}
		if (!opened.isEmpty()) {
			opened.get(opened.size() - 1).pause().resume();
		}
	}

	/** The intent with which the app starts an activity of that class. */
	static Intent started(Class<?> cls) {
		Intent[] found = new Intent[1];
		AppHost.runUntil(() -> {
			Intent i;
			while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		}, 5000);
		return found[0];
	}

	/** Clicks a title button ("left_button", "middle_button" or "right_button"). */
	static void clickTitle(Activity a, String id) {
		View v = clickable(ViewUtils.find(a, id));
		if (v == null) {
			throw new AssertionError("nothing to click in " + id);
		}
		v.performClick();
	}

	private static View clickable(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.hasOnClickListeners()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View c = clickable(((ViewGroup) v).getChildAt(i));
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/** Picks an entry of the dialog's list (an action menu, a photo source). */
	static void pick(int which) {
		dialog().getListView().performItemClick(null, which, which);
	}

	static CustomDialog dialog() {
		return (CustomDialog) ShadowDialog.getLatestDialog();
	}

	/** The items of a list, without its header and footer rows. */
	static List<Object> items(ListView list) {
		ListAdapter a = list.getAdapter();
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			l.add(a.getItem(i));
		}
		return l;
	}
}
