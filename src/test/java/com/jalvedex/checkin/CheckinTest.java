/*
 * Robolectric tests for the check-in banner that the game screen (CanvasActivity) adds to the
 * window, the close and result dialogs behind it, the classification of installed apps, and the
 * counting and upload of banner events, checked against CheckinBackend's records. start installs
 * three packages, clears SDK singletons, launches the logged-in app and waits until the check-in
 * database has classified the installed apps; stop tears the game screen down. resumeGame builds
 * the game screen once per test and otherwise pauses and resumes it, then returns whatever
 * CheckinBanner the window manager holds. window, tap, view and text find views by class in the
 * window manager or by id through RR, and drive them.
 */
package com.jalvedex.checkin;

import static org.junit.Assert.*;

import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import backend.BackendServer;
import backend.CheckinBackend;

import com.jalvedex.AppHost;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.db.PPYCheckinDB;
import com.jalvedex.db.PPYCheckinDBBase;
import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.service.AppManager;
import com.jalvedex.service.PPYPluginGroupManager;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.PapayaWebContentProvider;

import java.net.URLDecoder;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The check-in jobs from the start: the game's screen shows the banner, and the check-in, the
 * dialogs, the classification and the counters run against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
	/**
	 * Package name that the backend's check-ins and event counts are keyed by in these tests.
	 */
	private static final String GAME = "com.jalvedex.papayaDiamond";
	/**
	 * Null until resumeGame first builds the screen; stop destroys it only if it was set.
	 */
	private ActivityController<CanvasActivity> game;
	private EntryActivity entry;

	@Before
	public void start() throws Exception {
		// These three packages are the ones installedAppsAreClassifiedByServer expects to find in
		// types 0, 1 and 3.
		for (String pkg : new String[] {"com.ggnes.contra", "com.example.notes", "org.unlisted.app"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		// Cleared before the launch, so the instance read below is the one this launch creates.
		ReflectionHelpers.setStaticField(PPYCheckinDBBase.class, "dbInstance", null);
		entry = AppHost.launchLoggedIn();
		// singletons of an earlier test's app
		ReflectionHelpers.setStaticField(PPYInterfaceBase.class, "instance", null);
		ReflectionHelpers.setStaticField(PPYCheckinEventDB.class, "dbInstance", null);
		// the SDK's start classifies the installed apps before a game screen asks
		PPYCheckinDB db = ReflectionHelpers.getStaticField(PPYCheckinDBBase.class, "dbInstance");
		assertNotNull(db);
		// Waits up to 5000 ms, so tests that read classifications or expect a banner do not race
		// the start.
		AppHost.runUntil(db::isInitialized, 5000);
	}

	@After
	public void stop() {
		if (game != null) {
			// Pause, stop, destroy follows the order in which Android ends an activity.
			game.pause().stop().destroy();
		}
	}

	/** Starts the game's screen, or brings it back to the front; the banner it shows, if any. */
	private CheckinBanner resumeGame() {
		if (game == null) {
			game = Robolectric.buildActivity(CanvasActivity.class).setup();
		} else {
			// Pausing and then resuming replays the screen coming back to the front; the tests
			// expect the banner to be decided again at that point.
			game.pause().resume();
		}
		// Null when no banner is attached.
		return window(CheckinBanner.class);
	}

	/**
	 * Searches the views attached through the window manager, not the activity's layout, and
	 * returns the first instance of the class or null.
	 */
	static <T extends View> T window(Class<T> c) {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		ShadowWindowManagerImpl s = Shadow.extract(wm);
		for (View v : s.getViews()) {
			if (c.isInstance(v)) {
				return c.cast(v);
			}
		}
		return null;
	}

	static void tap(View v) {
		// A down event and an up event at (1, 1) go through touch dispatch; performClick alone
		// would bypass any touch listener.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static View view(View root, String id) {
		return root.findViewById(RR.id(id));
	}

	static String text(View root, String id) {
		return ((TextView) view(root, id)).getText().toString();
	}

	/** Taps the banner's "X"; the close dialog it opens. */
	private CheckinDialog closeBanner(CheckinBanner banner) {
		((ViewGroup) banner).getChildAt(1).performClick();
		// The banner must already be gone once the X is tapped, before the dialog is returned.
		assertNull(window(CheckinBanner.class));
		return window(CheckinDialog.class);
	}

	private static String setting(String key) {
		return PapayaWebContentProvider.queryProvider(key);
	}

	@Test
	public void gameScreenShowsBannerAndTapChecksIn() throws Exception {
		int uid = Papaya.getSession().getUserID();
		CheckinBanner banner = resumeGame();
		assertNotNull(banner);
		// Child 0 of the banner is the area that checks in; child 1 is the close X used by
		// closeBanner.
		tap(banner.getChildAt(0));
		AppHost.runUntil(() -> window(CheckinDialog.class) != null, 5000);
		// Exactly one check-in is recorded for this user and game.
		assertEquals(1, CheckinBackend.checkins(uid, GAME));
		assertNull(window(CheckinBanner.class));
	}

	@Test
	public void tapWithoutCredentialLogsInThenChecksIn() throws Exception {
		// The user id before logout, compared with the id after the login that the tap starts.
		int old = Papaya.getSession().getUserID();
		resumeGame();
		// the SDK's logout (its welcome page seen before), then back to the game
		WebDatabaseManager.getInstance().settingDB().kvSaveInt("welcome_page", 1, -1);
		Papaya.getSession().logout();
		Papaya.quit();
		tap(resumeGame().getChildAt(0));
		// Allows 20000 ms here because a login comes before the check-in.
		AppHost.runUntil(() -> window(CheckinDialog.class) != null, 20000);
		int uid = Papaya.getSession().getUserID();
		// A different user id shows that the tap logged in again as a new user.
		assertNotEquals(old, uid);
		assertEquals(1, CheckinBackend.checkins(uid, GAME));
	}

	/** Installs an app whose manifest names the check-in plug-in it carries. */
	private static void installHost(String pkg, String plugin) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString(PPYPluginGroupManager.META_PLUGINS, plugin);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void onlyTheHighestRankedInstalledHostShowsBanner() throws Exception {
		installHost("org.other.game", "CheckInEN3rd/org.other.game");
		assertNotNull(resumeGame());
		// Resuming the entry screen hides the banner, as sdkScreenHidesBanner checks, so the next
		// resumeGame starts without one.
		new Instrumentation().callActivityOnResume(entry);
		AppHost.idle(100);
		installHost("com.jalvedex.pie", "CheckInCN/com.jalvedex.pie");
		// After the second host is installed, the game shows no banner.
		assertNull(resumeGame());
	}

	@Test
	public void sdkScreenHidesBanner() throws Exception {
		assertNotNull(resumeGame());
		new Instrumentation().callActivityOnResume(entry);
		AppHost.idle(100);
		assertNull(window(CheckinBanner.class));
	}

	@Test
	public void closeDialogNotNowBlocksBannerForToday() throws Exception {
		CheckinDialog dialog = closeBanner(resumeGame());
		// On a first close, the title is the checkin_confirmclose string and the positive button
		// reads Not now.
		assertEquals(RuntimeEnvironment.getApplication().getString(RR.stringID("checkin_confirmclose")), text(dialog, "dialog_title"));
		assertEquals("Not now", text(dialog, "dialog_button_positive"));
		view(dialog, "dialog_button_positive").performClick();
		AppHost.idle(100);
		assertNull(window(CheckinDialog.class));
		// Not now sets both cache keys to 1 and also writes the disable flag to the settings
		// SharedPreferences; the banner then stays hidden.
		assertEquals("1", setting("global_cache_checkin2_pop_closed"));
		assertEquals("1", setting("GLOBAL_SETTING_DISABLE_TEMP"));
		assertEquals("1", RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getString("GLOBAL_SETTING_DISABLE_TEMP", null));
		assertNull(resumeGame());
	}

	@Test
	public void closedForNowExpiresNextDayThenNeverOrQuit() throws Exception {
		// A time 24 hours in the past, in GMT string form, stored as the date of the temporary
		// disable; the banner still shows below despite the flags.
		String yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L).toGMTString();
		PapayaWebContentProvider.savePorvider("global_cache_checkin2_pop_closed", "1");
		PapayaWebContentProvider.savePorvider("GLOBAL_SETTING_DISABLE_TEMP", "1");
		PapayaWebContentProvider.savePorvider("GLOBAL_SETTING_DISABLE_TEMP_DATE", yesterday);
		CheckinDialog dialog = closeBanner(resumeGame());
		// a second close offers "never" and "quit"
		assertEquals("Quit", text(dialog, "dialog_button_negative"));
		// Quit resets global_cache_checkin2_pop_closed to 0, so the next close is handled as a
		// first close and offers Not now again.
		view(dialog, "dialog_button_negative").performClick();
		AppHost.idle(100);
		assertEquals("0", setting("global_cache_checkin2_pop_closed"));
		dialog = closeBanner(resumeGame());
		assertEquals("Not now", text(dialog, "dialog_button_positive"));
		view(dialog, "dialog_button_negative").performClick();
		AppHost.idle(100);

		// With both flags set to 1 again, the positive button becomes Never; choosing it stores 2
		// and keeps the banner hidden.
		PapayaWebContentProvider.savePorvider("global_cache_checkin2_pop_closed", "1");
		PapayaWebContentProvider.savePorvider("GLOBAL_SETTING_DISABLE_TEMP", "1");
		dialog = closeBanner(resumeGame());
		assertEquals("Never", text(dialog, "dialog_button_positive"));
		view(dialog, "dialog_button_positive").performClick();
		AppHost.idle(100);
		assertEquals("2", setting("GLOBAL_SETTING_DISABLE_TEMP"));
		assertNull(resumeGame());
	}

	@Test
	public void resultDialogShowsPageOrFailureText() throws Exception {
		tap(resumeGame().getChildAt(0));
		AppHost.runUntil(() -> window(CheckinDialog.class) != null, 5000);
		CheckinDialog dialog = window(CheckinDialog.class);
		// The title is "Checked in: " followed by the game package.
		assertEquals("Checked in: " + GAME, text(dialog, "dialog_title"));
		// The result page is loaded as data into the dialog's PPYWebView and is URL-decoded before
		// the text check.
		String page = URLDecoder.decode(Shadows.shadowOf(findWeb(dialog)).getLastLoadData().data, "UTF-8");
		assertTrue(page, page.contains("Your check-ins: 1"));
		view(dialog, "dialog_close_btn").performClick();
		AppHost.idle(100);
		assertNull(window(CheckinDialog.class));

		// the second check-in of the day is refused
		tap(resumeGame().getChildAt(0));
		AppHost.runUntil(() -> window(CheckinDialog.class) != null, 5000);
		dialog = window(CheckinDialog.class);
		// A refused check-in shows the failure title and the checkin_checkinfail_msg string.
		assertEquals("Check-in failed", text(dialog, "dialog_title"));
		assertEquals(RuntimeEnvironment.getApplication().getString(RR.stringID("checkin_checkinfail_msg")), text(dialog, "dialog_message"));
	}

	/**
	 * Depth-first search that returns the first PPYWebView found, or null.
	 */
	private static PPYWebView findWeb(View v) {
		if (v instanceof PPYWebView) {
			return (PPYWebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				PPYWebView w = findWeb(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@Test
	public void checkInFromCloseDialogShowsSpinnerUntilResult() throws Exception {
		int uid = Papaya.getSession().getUserID();
		CheckinDialog close = closeBanner(resumeGame());
		((ViewGroup) close.findViewById("checkin".hashCode())).getChildAt(1).performClick();
		// Choosing check-in in the close dialog closes it at once and shows the banner's
		// ProgressDialog, which is gone by the time the result dialog appears.
		assertNull(window(CheckinDialog.class));
		assertNotNull(window(CheckinBanner.ProgressDialog.class));
		AppHost.runUntil(() -> window(CheckinDialog.class) != null, 5000);
		assertNull(window(CheckinBanner.ProgressDialog.class));
		assertEquals(1, CheckinBackend.checkins(uid, GAME));
	}

	@Test
	public void loginTimeoutAfterSdkQuitShowsFailure() throws Exception {
		resumeGame();
		WebDatabaseManager.getInstance().settingDB().kvSaveInt("welcome_page", 1, -1);
		Papaya.getSession().logout();
		Papaya.quit();
		CheckinDialog close = closeBanner(resumeGame());
		// logintime is read before the click, so the wait below can tell that a login has started.
		long before = CheckinUtil.logintime;
		((ViewGroup) close.findViewById("checkin".hashCode())).getChildAt(1).performClick();
		// no credential: the dialog starts a login, and the SDK is closed again while it runs
		AppHost.runUntil(() -> CheckinUtil.logintime != before, 5000);
		// The SDK quits while the login is running, so the test expects the login to end by its
		// timeout.
		Papaya.quit();
		// the 10 s timeout reads the wall clock and runs on the looper's
		Thread.sleep(10000);
		// Then the looper advances 10000 ms so the delayed timeout runs, and the latest toast must
		// read checkin_failure.
		AppHost.idle(10000);
		assertEquals(Papaya.getString("checkin_failure"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installedAppsAreClassifiedByServer() throws Exception {
		PPYCheckinDBBase db = PPYCheckinDBBase.getDBInstance();
		// Type 0 holds only the first package, type 1 only the notes package, and AppManager's
		// type 4 list holds only GAME.
		assertEquals("[\"com.ggnes.contra\"]", db.getAppsByType(0).toString());
		assertEquals("[\"com.example.notes\"]", db.getAppsByType(1).toString());
		assertEquals("[\"" + GAME + "\"]", AppManager.listInstalled2JSON(4).toString());
		// The unlisted package is in type 3, checked with contains because that list may hold
		// other entries.
		assertTrue(db.getAppsByType(3).toString().contains("org.unlisted.app"));
		assertTrue(db.isGame("com.ggnes.contra"));
		assertTrue(db.isGame(GAME));
		assertFalse(db.isGame("com.example.notes"));
		assertFalse(db.isGame("org.unlisted.app"));
		// isGame is false for a package that was never installed.
		assertFalse(db.isGame("com.ggnes.tank"));
	}

	@Test
	public void bannerEventsAreCountedAndUploaded() throws Exception {
		int shown = CheckinBackend.eventCount(GAME, "bannershow");
		int launched = CheckinBackend.eventCount(GAME, "applaunch");
		int closed = CheckinBackend.eventCount(GAME, "bannerclose");
		closeBanner(resumeGame());
		// One close raises bannershow, applaunch and bannerclose by one each, compared with the
		// counts taken before the close.
		AppHost.runUntil(() -> CheckinBackend.eventCount(GAME, "bannershow") == shown + 1
				&& CheckinBackend.eventCount(GAME, "applaunch") == launched + 1
				&& CheckinBackend.eventCount(GAME, "bannerclose") == closed + 1, 5000);
		// The local table must then be empty, so every counted row was uploaded and removed.
		AppHost.runUntil(() -> "0 rows, 0".equals(counters("%")), 5000);
	}

	/** Rows of the local counter table of an event type (a LIKE pattern), and their sum. */
	private static String counters(String type) {
		// Opens the event database directly by its file name and closes it after the query;
		// SQLite's total gives 0 when no rows match, so an empty table reads "0 rows, 0".
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("checkinEventDB", 0, null);
		try (Cursor c = db.rawQuery("select count(*), total(cnt) from checkin_events where eventtype like ?", new String[] {type})) {
			c.moveToFirst();
			return c.getInt(0) + " rows, " + c.getInt(1);
		} finally {
			db.close();
		}
	}

	@Test
	public void countsShareAnHourRowKeptUntilServerAcknowledges() throws Exception {
		BackendServer s = BackendServer.get();
		int before = CheckinBackend.eventCount(GAME, "click_checkin");
		// The json_cg_log handler is replaced to answer "0", and the rows are expected to stay
		// local.
		s.handle("social/misc/json_cg_log", r -> "0");
		try {
			PPYCheckinEventDB.getDBInstance().bannerClicked(GAME);
			AppHost.runUntil(() -> "1 rows, 1".equals(counters("click_checkin")), 5000);
			PPYCheckinEventDB.getDBInstance().bannerClicked(GAME);
			// A second click within the same hour adds to the same row: still one row, now with a
			// sum of 2.
			AppHost.runUntil(() -> "1 rows, 2".equals(counters("click_checkin")), 5000);
		} finally {
			// The handlers are restored in finally, so a failed wait does not leave the replaced
			// handler in place for later tests.
			ReflectionHelpers.callStaticMethod(CheckinBackend.class, "install", ClassParameter.from(BackendServer.class, s));
		}
		PPYCheckinEventDB.getDBInstance().bannerClicked(GAME);
		// After the restore, a third click leads to an upload that carries all three clicks, and
		// the local rows are then removed.
		AppHost.runUntil(() -> CheckinBackend.eventCount(GAME, "click_checkin") == before + 3, 5000);
		AppHost.runUntil(() -> "0 rows, 0".equals(counters("click_checkin")), 5000);
	}
}
