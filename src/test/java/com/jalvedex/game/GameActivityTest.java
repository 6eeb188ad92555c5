/*
 * Drives the game start page after a logged-in launch, using data prepared in GameBackend, and
 * checks what the page shows and what it starts. The first test follows the notification badge,
 * the picture cache and the Play button across two starts. The second follows the bottom strip
 * from a circle ad to friend suggestions once the ad has been tapped. Results from the server
 * arrive later, so every check that depends on them waits with AppHost.runUntil.
 */
package com.jalvedex.game;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import backend.GameBackend;

import com.jalvedex.AppHost;
import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.WebActivity;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The game start page, the Games tab when game.config's clientType isn't 0. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {
	@Test
	public void startPageShowsServerPicturesBadgeAndPlays() throws Exception {
		EntryActivity e = Games.launch();
		// The badge adds the two kinds together: 2 pmail plus 1 friend request gives the "3" that
		// both the badge view and the home tab label must show.
		GameBackend.notifications.put(Games.uid(), Map.of("pmail", 2, "request_friend", 1));
		GameActivity g = (GameActivity) Games.tab(e);
		TextView badge = (TextView) ViewUtils.find(g, "badgeview");
		AppHost.runUntil(() -> "3".equals(badge.getText().toString()), 8000);
		assertEquals("3", Papaya.getTabBadgeValues().getLabel("home", ""));

		// the bundled pictures show until the server's newer ones are in the cache
		ImageView bg = (ImageView) ViewUtils.find(g, "background_img");
		// The pixel at (1, 1) tells which picture is shown; this one comes from the bundled
		// background.
		assertEquals(0xff9e9e9e, Games.bitmap(bg).getPixel(1, 1));
		String banner = "images/games/papayaDiamond/native/banner.png";
		File cached = CacheManagerBase.getWebCache().cachedFile(WebUtils.createURL(banner).toString(), false);
		byte[] served = GameBackend.pictures.get(GameBackend.OWN_PACKAGE).get("banner");
		// Waits until the cached banner file holds as many bytes as the server's copy, so the next
		// start reads it whole.
		AppHost.runUntil(() -> cached.exists() && cached.length() == served.length, 8000);

		View play = ViewUtils.find(g, "btn_play");
		play.performClick();
		Intent page = Games.started(WebActivity.class);
		assertEquals("static_game_entry_1300", page.getStringExtra("init_url"));
		// Once it has opened the page, the button is no longer clickable.
		assertFalse(play.isClickable());

		// the next start shows them
		g = (GameActivity) AppHost.launch().getLocalActivityManager().getActivity("papaya2");
		assertEquals(0xff1565c0, Games.bitmap((ImageView) ViewUtils.find(g, "background_img")).getPixel(1, 1));
	}

	@Test
	public void bottomStripShowsCircleAdThenFriendsOnceClicked() throws Exception {
		EntryActivity e = Games.launch();
		GameActivity g = (GameActivity) Games.tab(e);
		View ad = ViewUtils.find(g, "activitylayout");
		ImageView adImage = (ImageView) ViewUtils.find(g, "activitycontent");
		// Waits for the strip and its picture together, since either may be ready first.
		AppHost.runUntil(() -> ad.getVisibility() == View.VISIBLE && Games.bitmap(adImage) != null, 8000);
		assertEquals("Diamond week", ((TextView) ViewUtils.find(g, "activitytitle")).getText().toString());
		assertEquals(0xff2e7d32, Games.bitmap(adImage).getPixel(1, 1));

		adImage.performClick();
		// The tap opens the circle page for id 71 and also reports the click to the server, which
		// is awaited next.
		assertEquals("static_circle?cid=71", Games.started(WebActivity.class).getStringExtra("init_url"));
		AppHost.runUntil(() -> GameBackend.clickedAds.getOrDefault(Games.uid(), Set.of()).contains(71), 5000);

		View friends = ViewUtils.find(g, "friendsuggestions");
		// On each of two returns to the tab, the friend suggestions take the ad's place. The extra
		// idle second checks that the ad doesn't reappear later.
		for (int i = 0; i < 2; i++) {
			Games.tab(e);
			AppHost.runUntil(() -> friends.getVisibility() == View.VISIBLE && ad.getVisibility() == View.GONE, 5000);
			AppHost.idle(1000);
			assertEquals(View.GONE, ad.getVisibility());
		}
		Games.tab(e);
		assertNull("the tapped ad is not shown again", g.currentInfo);
		TextView name = (TextView) ViewUtils.find(ViewUtils.find(g, "suggestion1"), "title");
		// the name shows once the suggestion's picture has been fetched
		AppHost.runUntil(() -> name.getText().length() > 0, 5000);
		// The shown name must be one of the backend's player names, and the assertion message
		// prints it if it isn't.
		assertTrue(name.getText().toString(), GameBackend.players.containsValue(name.getText().toString()));
	}
}
