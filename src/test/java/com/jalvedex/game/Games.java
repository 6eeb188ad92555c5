package com.jalvedex.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.jalvedex.AppHost;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.social.internal.SocialSessionInternal;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the Games tab and the screens the app starts from it, as Android would. */
final class Games {
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	private Games() {
	}

	/** Logs in and waits out the splash. */
	static EntryActivity launch() throws Exception {
		for (ActivityController<?> c : opened) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already gone
			}
		}
		opened.clear();
		EntryActivity e = AppHost.launchLoggedIn();
		AppHost.idle(3000);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// what started before the tab
		}
		return e;
	}

	/**
	 * Shows the Games tab, whose screen is the child "papaya2". The launch shows it first, so the
	 * user comes back to it from the Home tab and it resumes.
	 */
	static Activity tab(EntryActivity e) {
		e.setCurrentTab(EntryActivity.IDX_HOME);
		e.setCurrentTab(EntryActivity.IDX_GAME);
		return e.getLocalActivityManager().getActivity("papaya2");
	}

	static int uid() {
		return SocialSessionInternal.getInstance().getUID();
	}

	/** The intent with which the app starts an activity of that class. */
	static Intent started(Class<?> cls) {
		return started(cls.getName());
	}

	/** The intent with which the app starts that activity (null: an intent without a component). */
	static Intent started(String className) {
		Intent[] found = new Intent[1];
		AppHost.runUntil(() -> {
			Intent i;
			while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				String c = i.getComponent() == null ? null : i.getComponent().getClassName();
				if (className == null ? c == null : className.equals(c)) {
					found[0] = i;
				}
			}
			return found[0] != null;
		}, 5000);
		return found[0];
	}

	/** Turns the looper until the app starts an activity of that class, then creates and shows it. */
	static <T extends Activity> T follow(Class<T> cls) {
		return followed(cls).get();
	}

	static <T extends Activity> ActivityController<T> followed(Class<T> cls) {
		ActivityController<T> c = Robolectric.buildActivity(cls, started(cls)).setup();
		opened.add(c);
		return c;
	}

	static Bitmap bitmap(Drawable d) {
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	static Bitmap bitmap(ImageView v) {
		return bitmap(v.getDrawable());
	}
}
