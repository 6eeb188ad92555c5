package com.jalvedex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.social.internal.SocialSessionInternal;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as its host would: the backend stand-in on loopback, the launcher intent, and the
 * main looper turned until a condition holds. Robolectric's package manager lacks the SDK-sandbox
 * call that LocalActivityManager makes on Android 15, so that flag is turned off here.
 */
public final class AppHost {
	private static final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();

	private AppHost() {
	}

	public static BackendServer server() throws Exception {
		BackendServer s = BackendServer.get();
		s.pointClient();
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		return s;
	}

	/** Ends what an earlier test started, then launches EntryActivity as the launcher does. */
	public static EntryActivity launch() throws Exception {
		server();
		for (ActivityController<?> c : launched) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// a test that failed midway may leave it half torn down
			}
		}
		launched.clear();
		Papaya.quit();
		// each test is a fresh install: the process-wide settings database reopens in its files
		ReflectionHelpers.setField(WebDatabaseManager.getInstance(), "settingDB", null);
		SocialSessionInternal.getInstance().setUID(0);
		SocialSessionInternal.getInstance().setSessionKey(null);
		ActivityController<EntryActivity> c = Robolectric.buildActivity(EntryActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		launched.add(c);
		return c.get();
	}

	/** Launches and turns the looper through the splash until the POTP login is done. */
	public static EntryActivity launchLoggedIn() throws Exception {
		EntryActivity a = launch();
		idle(3000);
		runUntil(() -> Papaya.getSession() != null && Papaya.getSession().isLoggedIn(), 60000);
		return a;
	}

	/** Turns the main looper (and real time, for the app's threads) until done holds; fails if it never does. */
	public static void runUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		assertTrue("condition not reached in " + ms + " ms", done.getAsBoolean());
	}

	/**
	 * The current tab's activity. Robolectric's shadow answers getParent() with null for activities
	 * that LocalActivityManager starts, so the real parent is handed to the shadow here.
	 */
	public static android.app.Activity child(EntryActivity a) {
		android.app.Activity c = a.getLocalActivityManager().getCurrentActivity();
		if (c != null) {
			shadowOf(c).setParent(a);
		}
		return c;
	}

	/** Advances the main looper's clock by ms. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
