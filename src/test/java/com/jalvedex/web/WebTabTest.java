package com.jalvedex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import backend.WebBackend;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.location.LBSWrapperBase;
import com.jalvedex.view.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class WebTabTest {
	@Test
	public void homeTabFollowsItsPagesAndGoesBack() throws Exception {
		WebActivity home = Pages.tab(EntryActivity.IDX_HOME);
		WebViewController c = home.getWebViewController();
		PPYWebView v = Pages.shown(c, "<h1>Home</h1>");
		assertEquals("Home", home.getTitle().toString());

		// slidenewpage pushes the named page over the current one in the same controller, and the
		// tab title follows the new page.
		Pages.tap(v, "papaya://slidenewpage?static_more");
		PPYWebView more = Pages.shown(c, "<h1>More</h1>");
		assertEquals("More", home.getTitle().toString());
		// The JSON sets the title and a button list; its single entry becomes the right title
		// button labelled "Edit".
		more.getPapayaScript().setTitleCtx_("{\"title\":\"Settings\",\"button\":[{\"text\":\"Edit\",\"action\":\"edit()\"}]}");
		AppHost.idle(100);
		assertEquals("Settings", home.getTitle().toString());
		TextView right = (TextView) home.findViewById(RR.id("right_button")).findViewById(RR.id("text"));
		assertEquals("Edit", right.getText().toString());

		// Back is consumed and pops the More page. The home page becomes top and visible again,
		// takes back its title, and the right button is hidden because home set no buttons.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AppHost.idle(300);
		assertSame(v, c.getTopWebView());
		assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals("Home", home.getTitle().toString());
		assertEquals(View.GONE, home.findViewById(RR.id("right_button")).getVisibility());
	}

	@Test
	public void aPageThatFailsShowsTheErrorAndRetryLoadsIt() throws Exception {
		WebActivity home = Pages.tab(EntryActivity.IDX_HOME);
		WebViewController c = home.getWebViewController();
		Pages.tap(Pages.shown(c, "<h1>Home</h1>"), "papaya://slidenewpage?static_news");
		// The backend has no static_news page yet, so the load fails and its error appears as a
		// CustomDialog; the wait ends once that dialog is the latest one and is showing.
		AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
		CustomDialog d = (CustomDialog) ShadowDialog.getLatestDialog();

		// The page is registered before the positive button is clicked, so the retried load
		// succeeds and the dialog closes.
		WebBackend.putPage("static_news", "<html><head><title>News</title></head><body><h1>News</h1></body></html>");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pages.shown(c, "<h1>News</h1>");
		assertFalse(d.isShowing());
	}

	@Test
	public void theClientCallsThePageOnEachTurnOfItsLife() throws Exception {
		WebActivity home = Pages.tab(EntryActivity.IDX_HOME);
		EntryActivity entry = Pages.entry;
		WebViewController c = home.getWebViewController();
		PPYWebView v = Pages.shown(c, "<h1>Home</h1>");
		PageEngine page = PageEngine.of(v);
		// On its first showing the page gets webloaded and webappeared(true); coming back from
		// another tab gives webappeared(false) instead.
		assertTrue(page.ran("webloaded()") && page.ran("webappeared(true)"));

		// Cleared so that each check below sees only calls made after this point.
		page.js.clear();
		entry.setCurrentTab(EntryActivity.IDX_MORE);
		AppHost.idle(100);
		assertTrue(page.ran("webdisappeared()"));
		entry.setCurrentTab(EntryActivity.IDX_HOME);
		AppHost.idle(100);
		assertTrue(page.ran("webappeared(false)"));

		// where the build finds the location, the page listens for it only while it is shown
		LocationManager lm = (LocationManager) Papaya.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A static flag, reset in finally so that later code runs without location support even if
		// an assertion fails.
		LBSWrapperBase.SUPPORT_LBS = true;
		try {
			// Leaving and returning makes home reappear with location support on, which registers
			// a listener; leaving again removes it.
			entry.setCurrentTab(EntryActivity.IDX_FRIENDS);
			entry.setCurrentTab(EntryActivity.IDX_HOME);
			AppHost.idle(100);
			assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
			entry.setCurrentTab(EntryActivity.IDX_FRIENDS);
			AppHost.idle(100);
			assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		} finally {
			LBSWrapperBase.SUPPORT_LBS = false;
		}
		entry.setCurrentTab(EntryActivity.IDX_HOME);

		Configuration landscape = new Configuration(home.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		home.onConfigurationChanged(landscape);
		// The activity passes the orientation change on to the page as a changeorientation call.
		assertTrue(page.ran("changeorientation("));

		// a page that may not be shown again as it was is loaded anew when it comes back
		v.getPapayaScript().setReusable_(false);
		Pages.tap(v, "papaya://slidenewpage?static_more");
		Pages.shown(c, "<h1>More</h1>");
		// Cleared so that only calls caused by sliding back are checked.
		page.js.clear();
		Pages.tap(c.getTopWebView(), "papaya://slideback");
		Pages.shown(c, "<h1>Home</h1>");
		// The non-reusable home page gets webdestroyed before it is loaded and shown again.
		assertTrue(page.ran("webdestroyed()"));
	}
}
