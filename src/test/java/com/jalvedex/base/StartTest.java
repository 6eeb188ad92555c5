/*
 * Tests for start-up, login, tabs, the options menu, reconnection and server pushes, run under
 * Robolectric against the BackendServer that AppHost provides. Each test starts the app with
 * AppHost.launch or launchLoggedIn. Replies arrive on other threads, so the tests poll with
 * AppHost.runUntil or wait with AppHost.idle instead of asserting at once. A test that swaps a
 * server handler puts the saved one back in a finally block, so later tests can still log in.
 */
package com.jalvedex.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.chat.NewFriendsActivity;
import com.jalvedex.game.GameActivity;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.CropImageView;
import com.jalvedex.view.TabBar;
import com.jalvedex.view.TransparentMaskView;
import com.jalvedex.web.WebActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Looks only at the direct children of g, not deeper ones. It returns true on the first child
	 * of the given type, and false for an empty group.
	 */
	private static boolean contains(ViewGroup g, Class<?> type) {
		for (int i = 0; i < g.getChildCount(); i++) {
			if (type.isInstance(g.getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	private static Activity current(EntryActivity a) {
		return AppHost.child(a);
	}

	@Test
	public void launchShowsSplashThenFiveTabsAndMasksUntilConnected() throws Exception {
		BackendServer server = AppHost.server();
		BackendServer.Handler login = server.handler("social/json_login");
		server.handle("social/json_login", r -> null); // the backend refuses logins for now
		try {
			EntryActivity a = AppHost.launch();
			ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
			ViewGroup layout = (ViewGroup) content.getChildAt(0);
			assertTrue(contains(layout, CropImageView.class));
			// After 3000 ms of idling, the splash image must be gone from the same layout while
			// the tabs remain.
			AppHost.idle(3000);
			assertFalse(contains(layout, CropImageView.class));
			TabBar bar = (TabBar) a.findViewById(3456);
			assertEquals(5, bar.getTabsView().getTabCount());
			assertTrue(current(a) instanceof GameActivity);
			assertTrue(contains(layout, TransparentMaskView.class));
			server.handle("social/json_login", login);
			// The test never asks for another login, so the mask can only go away once the app
			// retries against the restored handler. The 20-second limit leaves room for that
			// retry.
			AppHost.runUntil(() -> !contains(layout, TransparentMaskView.class), 20000);
			assertTrue(SocialSessionInternal.getInstance().isConnected());
		} finally {
			// The handler is also restored here, so a failed assertion above does not leave
			// refused logins for the next test.
			server.handle("social/json_login", login);
		}
	}

	@Test
	public void loginFillsTheSessionThenPotpLoginSends82() throws Exception {
		BackendServer server = AppHost.server();
		AppHost.launchLoggedIn();
		SocialSessionInternal s = SocialSessionInternal.getInstance();
		// The session's key and nickname must match the server's record for the logged-in UID, and
		// the credential file must hold the server's credential as UTF-8 text.
		BackendServer.User user = server.users.get(s.getUID());
		assertEquals(user.sessionKey, s.getSessionKey());
		assertEquals(user.nickname, s.getNickname());
		assertEquals(s.getUID(), Papaya.getSession().getUserID());
		File credential = new File(RuntimeEnvironment.getApplication().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
		assertEquals(user.credential, new String(IOUtils.dataFromFile(credential), "UTF-8"));
		BackendServer.Connection c = user.connections.get(0);
		// Each received message is a list whose element 0 is its type code. The test polls until a
		// message with code 82 has arrived on the first connection.
		AppHost.runUntil(() -> c.received.stream().anyMatch(m -> ((Integer) m.get(0)) == 82), 5000);
		// web requests may tunnel through the socket (400) before the login; of the rest, 600 comes first
		assertEquals(600, c.received.stream().filter(m -> ((Integer) m.get(0)) != 400).findFirst().get().get(0));
	}

	@Test
	public void tabsShowTheirScreensBadgesAndBack() throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		// The expected screen for each tab index from 0 to 4. Two different tabs both use
		// WebActivity, so the last one is also checked by its init_url.
		Class<?>[] screens = {WebActivity.class, WebActivity.class, GameActivity.class, NewFriendsActivity.class, WebActivity.class};
		for (int i = 0; i < screens.length; i++) {
			a.setCurrentTab(i);
			assertEquals(screens[i], current(a).getClass());
		}
		assertEquals("static_more", current(a).getIntent().getStringExtra("init_url"));

		TabBar bar = (TabBar) a.findViewById(3456);
		// A badge set through Papaya's shared values is only drawn after fireDataStateChanged and
		// a short idle. The local badge, set through setLocalBadgeValue and refreshed with
		// refreshBadgeValues, is checked straight after the refresh.
		Papaya.getTabBadgeValues().setLabel("friends", "3");
		Papaya.getTabBadgeValues().fireDataStateChanged();
		AppHost.idle(100);
		assertEquals("3", ((TextView) bar.getTabsView().getTabItem(3).getBadgeView()).getText().toString());
		a.setLocalBadgeValue("home", "5");
		a.refreshBadgeValues();
		assertEquals("5", ((TextView) bar.getTabsView().getTabItem(0).getBadgeView()).getText().toString());

		// Back goes to the game tab, and from there to the home screen
		a.setCurrentTab(3);
		current(a);
		// The first Back on tab 3 switches to the game tab. The second Back, on the game tab,
		// starts an intent with CATEGORY_HOME.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(current(a) instanceof GameActivity);
		current(a);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent home = shadowOf(a).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void unknownActiveTabFallsBackToGames() throws Exception {
		AppHost.launchLoggedIn();
		// An active_tab extra that names no tab opens the game tab. The name "friends" opens
		// NewFriendsActivity.
		EntryActivity b = Robolectric.buildActivity(EntryActivity.class, new Intent().putExtra("active_tab", "nosuchtab")).setup().get();
		assertTrue(current(b) instanceof GameActivity);
		EntryActivity c = Robolectric.buildActivity(EntryActivity.class, new Intent().putExtra("active_tab", "friends")).setup().get();
		assertTrue(current(c) instanceof NewFriendsActivity);
	}

	@Test
	public void optionsMenuOpensItsPages() throws Exception {
		AppHost.launchLoggedIn();
		TitleActivity t = Robolectric.buildActivity(TitleActivity.class).setup().get();
		// item ids of TitleActivity: 2 home, 3 get papayas, 6 feedback, 7 back to game
		t.onMenuItemSelected(0, new RoboMenuItem(3));
		// Items 3 and 6 each start an activity whose init_url names the page. Item 2 starts
		// EntryActivity on the home tab and also finishes the title screen.
		assertEquals("static_getpapayas", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("init_url"));
		t.onMenuItemSelected(0, new RoboMenuItem(6));
		assertEquals("static_feedback", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("init_url"));
		t.onMenuItemSelected(0, new RoboMenuItem(2));
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EntryActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("home", home.getStringExtra("active_tab"));
		assertTrue(t.isFinishing());
	}

	@Test
	public void droppedConnectionReconnectsAndLogsInAgain() throws Exception {
		BackendServer server = AppHost.server();
		AppHost.launchLoggedIn();
		int uid = SocialSessionInternal.getInstance().getUID();
		BackendServer.Connection first = server.users.get(uid).connections.get(0);
		server.drop(uid);
		AppHost.runUntil(() -> !Papaya.papaya.isConnected(), 5000);
		AppHost.runUntil(() -> {
			java.util.List<BackendServer.Connection> cs = server.users.get(uid).connections;
			// The connection at index 0 must be a different object from the dropped one, and the
			// session must be logged in again.
			return !cs.isEmpty() && cs.get(0) != first && Papaya.getSession().isLoggedIn();
		}, 15000);
	}

	@Test
	public void serverPushesReachTheirHandlers() throws Exception {
		BackendServer server = AppHost.server();
		AppHost.launchLoggedIn();
		int uid = SocialSessionInternal.getInstance().getUID();
		server.push(uid, 19, "hello from 19");
		// Pushes of types 19 and 99 end up as toasts. The 99 push carries an extra 0 before its
		// text.
		AppHost.runUntil(() -> "hello from 19".equals(ShadowToast.getTextOfLatestToast()), 5000);
		server.push(uid, 99, 0, "hello from 99");
		AppHost.runUntil(() -> "hello from 99".equals(ShadowToast.getTextOfLatestToast()), 5000);
		final int[] told = {0};
		// The monitor counts its calls, so the test can check that the push of type 602 notifies
		// it exactly once.
		com.jalvedex.utils.DataStateMonitor<Papaya.AppUrlInfo> m = p -> { told[0]++; return false; };
		Papaya.appUrlInfo.registerMonitor(m);
		server.push(uid, 602, 7, "http://example.invalid/app7");
		AppHost.runUntil(() -> told[0] == 1, 5000);
		// The urls map is private, so it is read by reflection. The push stored its URL under app
		// id 7.
		java.util.Map<?, ?> urls = org.robolectric.util.ReflectionHelpers.getField(Papaya.appUrlInfo, "urls");
		assertEquals("http://example.invalid/app7", urls.get(7));
		Papaya.appUrlInfo.unregisterMonitor(m);

		server.push(uid, 36, "a fact");
		server.push(uid, 109, "chat", 0);
		PapayaThread thread = org.robolectric.util.ReflectionHelpers.getField(Papaya.papaya, "thread");
		AppHost.runUntil(() -> "a fact".equals(thread.funnyfact), 5000);
		AppHost.runUntil(() -> com.jalvedex.db.WebDatabaseManager.getInstance().settingDB().kvInt("feature_visible.chat", 1) == 0, 5000);

		// 1000 wraps one more message, zlib-compressed
		Vector<Object> inner = new Vector<Object>();
		// The inner message has the same shape as a push, type code then payload. It is serialized
		// with util.dumps and then deflated.
		inner.add(19);
		inner.add("hello from 1000");
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(util.dumps(inner));
		}
		// The toast count is taken before both 1000 pushes, so the +1 check proves the push with
		// type 2 showed nothing.
		int toasts = ShadowToast.shownToastCount();
		server.push(uid, 1000, 2, z.toByteArray()); // an unknown compression type is skipped
		server.push(uid, 1000, 1, z.toByteArray());
		AppHost.runUntil(() -> "hello from 1000".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		// 201 moves the client to another host, where it logs in again
		BackendServer.Connection first = server.users.get(uid).connections.get(0);
		server.push(uid, 201, BackendServer.HOST);
		// Same check as after a dropped connection: a new connection object at index 0 and a
		// logged-in session, within 15 seconds.
		AppHost.runUntil(() -> {
			java.util.List<BackendServer.Connection> cs = server.users.get(uid).connections;
			return !cs.isEmpty() && cs.get(0) != first && Papaya.getSession().isLoggedIn();
		}, 15000);
	}

	@Test
	public void reconnectIntervalGrowsBySecondsUpToItsCap() throws Exception {
		AppHost.launch();
		PapayaThread t = new PapayaThread(Papaya.papaya);
		assertEquals(3000, t.connectInterval);
		for (int i = 0; i < 40; i++) {
			// increaseConnectInterval is private, so it is called by reflection.
			org.robolectric.util.ReflectionHelpers.callInstanceMethod(t, "increaseConnectInterval");
			assertEquals(Math.min(3000 + 1000 * (i + 1), 30000), t.connectInterval);
		}
		t.resetConnectInterval();
		assertEquals(3000, t.connectInterval);
	}
}
