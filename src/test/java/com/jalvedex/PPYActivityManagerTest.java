package com.jalvedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.game.MyGamesActivity;
import com.jalvedex.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PPYActivityManagerTest {
	private static Intent open(Runnable link) {
		link.run();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void eachLinkFormChoosesItsScreen() throws Exception {
		AppHost.launch();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		Intent i = open(() -> PPYActivityManager.openPRIALink(null, "mygames://"));
		assertEquals(MyGamesActivity.class.getName(), i.getComponent().getClassName());

		// a tab's start page opens that tab of EntryActivity
		i = open(() -> PPYActivityManager.openPRIALink(null, "static_mycircles?x=1"));
		assertEquals(EntryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("circle", i.getStringExtra("active_tab"));
		assertEquals("static_mycircles?x=1", i.getStringExtra("active_tab_url"));

		// a page with a tab name opens in that tab
		i = open(() -> PPYActivityManager.openPRIALink(null, "static_feedback", "more"));
		assertEquals("more", i.getStringExtra("active_tab"));

		// any other page opens in a WebActivity
		i = open(() -> PPYActivityManager.openPRIALink(null, "static_feedback"));
		assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("static_feedback", i.getStringExtra("init_url"));

		// from a game, a page without a tab opens as the child page of EntryActivity
		i = open(() -> PPYActivityManager.openPRIALinkFromGame(null, "static_feedback", null));
		assertEquals(EntryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("static_feedback", i.getStringExtra(EntryActivity.EXTRA_CHILD_URL));

		i = open(() -> PPYActivityManager.openHome(null, 42));
		assertEquals("static_user_home?uid=42", i.getStringExtra("init_url"));
	}
}
