/*
 * Installs a fake app beside the app itself and checks the My games list reached from the shake
 * store. Both apps should be listed with their check-in counts, and Play should start each one.
 * install gives the package a label and a MAIN/LAUNCHER activity, so it can be found and started
 * like an installed app. One check-in for the app itself is sent as an HTTP request carrying the
 * user's credential before the list opens.
 */
package com.jalvedex.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.GameBackend;

import com.jalvedex.AppHost;
import com.jalvedex.db.PPYCheckinDBBase;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyGamesTest {
	private static final String CONTRA = "com.ggnes.contra";

	private static void install(String pkg, String label) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		// The main activity is named after the package plus ".Main", which the last assertion uses
		// to find its start.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	private static TextView text(View row, String id) {
		return (TextView) ViewUtils.find(row, id);
	}

	@Test
	public void myGamesListsInstalledGamesWithCheckinsAndPlays() throws Exception {
		install(CONTRA, "Contra");
		// a new process: the app classification is made again
		ReflectionHelpers.setStaticField(PPYCheckinDBBase.class, "dbInstance", null);
		ViewUtils.find(Games.tab(Games.launch()), "img_moregames").performClick();
		MoreGameActivity store = Games.follow(MoreGameActivity.class);
		// a check-in, as the banner sends it
		WebUtils.createURL("misc/json_cg_checkin?package=" + GameBackend.OWN_PACKAGE + "&credential=" + AppHost.server().users.get(Games.uid()).credential).openStream().close();

		// The click goes to the button's inner text view.
		ViewUtils.find(ViewUtils.find(store, "right_button"), "text").performClick();
		ActivityController<MyGamesActivity> c = Games.followed(MyGamesActivity.class);
		ListView list = (ListView) ViewUtils.find(c.get(), "my_games_list");
		// the installed games are classified in the background; coming back, once the first list has shown, lists them
		AppHost.runUntil(() -> PPYCheckinDBBase.getDBInstance().getAppsByType(0).toString().contains(CONTRA) && list.getAdapter() != null, 20000);
		// Pausing and resuming rebuilds the list, which now holds both apps.
		c.pause().resume();
		AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 8000);

		// The app itself is the first row, and the installed app the second.
		MyGamesActivity.GameInfo own = (MyGamesActivity.GameInfo) list.getAdapter().getItem(0);
		assertEquals(GameBackend.OWN_PACKAGE, own.packageName);
		View row = list.getAdapter().getView(0, null, list);
		// The single check-in sent above shows as 1 for this user. The total is the sum of every
		// check-in count the backend holds for the first catalogue game.
		assertEquals("My check-ins: 1", text(row, "checkin_detail_me").getText().toString());
		assertEquals("" + GameBackend.catalogue.get(0).checkins.values().stream().mapToInt(Integer::intValue).sum(),
				text(row, "sum_checkin_number").getText().toString());
		assertTrue(((TextView) ViewUtils.find(c.get(), "my_games_title")).getText().toString().startsWith("Next check-in in "));
		View contra = list.getAdapter().getView(1, null, list);
		assertEquals("Contra", text(contra, "app_label").getText().toString());
		assertEquals("My check-ins: 0", text(contra, "checkin_detail_me").getText().toString());

		ViewUtils.find(row, "playbtn").performClick();
		// Play on the app's own row opens its start page. Play on the installed app's row starts
		// that package's main activity.
		Games.started(GameActivity.class);
		ViewUtils.find(contra, "playbtn").performClick();
		assertEquals(CONTRA, Games.started(CONTRA + ".Main").getComponent().getPackageName());
	}
}
