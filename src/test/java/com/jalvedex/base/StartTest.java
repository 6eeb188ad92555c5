package com.jalvedex.base;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialSessionInternal;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BackendServer.get();
		server.pointClient();
	}

	static void runUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void launchShowsSplashThenLogsInAndConnects() {
		com.android.sdksandbox.flags.FakeFeatureFlagsImpl f = new com.android.sdksandbox.flags.FakeFeatureFlagsImpl(new com.android.sdksandbox.flags.FeatureFlagsImpl());
		f.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		org.robolectric.util.ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", f);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		EntryActivity a = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
		runUntil(() -> Papaya.getSession() != null && Papaya.getSession().isLoggedIn(), 20000);
		int uid = SocialSessionInternal.getInstance().getUID();
		assertTrue(uid > 0);
		assertEquals(uid, Papaya.getSession().getUserID());
	}
}
