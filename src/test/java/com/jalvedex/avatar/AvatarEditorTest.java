package com.jalvedex.avatar;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import backend.AvatarBackend;
import backend.BackendServer;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.avatar.model.Avatar;
import com.jalvedex.avatar.model.AvatarCategoryManager;
import com.jalvedex.avatar.model.AvatarItem;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarEditorTest {
	/**
	 * Runs after every test, failed ones included, so an editor left open by one test is closed
	 * before the next starts.
	 */
	@After
	public void close() {
		Editor.close();
	}

	/**
	 * Comma-joined IDs the shared Avatar singleton wears right now. Tests compare it as a string
	 * where order matters and split it into a set where it does not.
	 */
	private static String dressed() {
		return Avatar.getInstance().getDressedIDList();
	}

	@Test
	public void firstOpenSetsUpTheAvatarThenShowsTheServersOutfit() throws Exception {
		BackendServer s = AppHost.server();
		EntryActivity e = AppHost.launchLoggedIn();
		int uid = Papaya.getSession().getUserID();
		// Clearing the gender on the server and pushing the profile makes the client see a user
		// with no avatar yet, which is what sends the editor into set-up.
		s.users.get(uid).gender = -1;
		s.push(uid, 604, -1, 0); // the profile: no gender, no avatar yet
		// Waits until the pushed profile has reached the session, so the editor opens with gender
		// -1.
		AppHost.runUntil(() -> Papaya.getSession().getGender() == -1, 5000);
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0, 2); // the girl, skin 2
		assertEquals(AvatarActivity.MODE.SELF, a.mode);
		// The set-up choices reach both the server (gender 1, avatar type 2) and the session
		// before the outfit is checked.
		assertEquals(1, s.users.get(uid).gender);
		assertEquals(2, s.users.get(uid).avatarType);
		assertEquals(1, Papaya.getSession().getGender());
		assertEquals(2, Papaya.getSession().getAvatarType());
		AppHost.runUntil(() -> "1856,1855,1849,1275".equals(dressed()), 5000); // skin 2 of gender 1
		// The server account holds the same four IDs, in the same order, as the client's dressed
		// list.
		assertEquals(List.of(1856, 1855, 1849, 1275), AvatarBackend.account(uid).outfit);
		assertNotNull(AvatarCategoryManager.getInstance().getCategory(-1)); // the wish list tab
	}

	@Test
	public void friendLinkShowsTheFriendsAvatar() throws Exception {
		BackendServer s = AppHost.server();
		EntryActivity e = AppHost.launchLoggedIn();
		BackendServer.User friend = s.newUser();
		friend.gender = 1;
		AvatarBackend.account(friend.uid).outfit = List.of(2501, 1855, 1849, 1274);
		// A uid inside the embedded static_avatar link puts the editor in FRIEND mode for that
		// user.
		AvatarActivity a = Editor.open(e, "papaya://avatar?static_avatar?uid=" + friend.uid, 0);
		assertEquals(AvatarActivity.MODE.FRIEND, a.mode);
		assertEquals(friend.uid, a.getUID());
		AppHost.runUntil(() -> "2501,1855,1849,1274".equals(dressed()), 5000);
		// Category 39 is loaded for gender 1, the friend's gender.
		assertEquals(1, AvatarCategoryManager.getInstance().getCategory(39).getGender());
	}

	@Test
	public void genderLinkPreviewsTheOtherGendersDefaults() throws Exception {
		EntryActivity e = AppHost.launchLoggedIn();
		// A gender parameter instead of a uid gives OPPOSITE_GENDER mode, which dresses that
		// gender's default items.
		AvatarActivity a = Editor.open(e, "papaya://avatar?static_avatar?gender=1", 0);
		assertEquals(AvatarActivity.MODE.OPPOSITE_GENDER, a.mode);
		AppHost.runUntil(() -> "1856,1855,1849,1273".equals(dressed()), 5000);
		assertNull(AvatarCategoryManager.getInstance().getCategory(-1)); // no wish list here
	}

	@Test
	public void withoutLoginTheEditorAsksToLogInAndCloses() throws Exception {
		BackendServer s = AppHost.server();
		// Keeps the real login handler and installs one that answers null, so the app never logs
		// in; the finally block restores it for later tests.
		BackendServer.Handler login = s.handler("social/json_login");
		s.handle("social/json_login", r -> null);
		try {
			EntryActivity e = AppHost.launch();
			// Built directly rather than through Editor.open, since the editor never reaches a
			// logged-in state here; Editor.follow supplies the intent the link leads to.
			AvatarActivity a = org.robolectric.Robolectric.buildActivity(AvatarActivity.class, Editor.follow(e, "papaya://avatar")).setup().get();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(RR.stringID("avatar_login_first")), org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
			// Cancelling the alert, then idling 100 ms so queued work runs, must finish the
			// editor.
			alert.cancel();
			AppHost.idle(100);
			assertTrue(a.isFinishing());
		} finally {
			s.handle("social/json_login", login);
		}
	}

	@Test
	public void withoutLoginTheEditorOutlivesAPauseAndResume() throws Exception {
		BackendServer s = AppHost.server();
		BackendServer.Handler login = s.handler("social/json_login");
		s.handle("social/json_login", r -> null);
		try {
			EntryActivity e = AppHost.launch();
			// Pauses and resumes the editor while the login alert is up; the test passes if
			// neither step throws and the alert can still be cancelled afterwards.
			org.robolectric.Robolectric.buildActivity(AvatarActivity.class, Editor.follow(e, "papaya://avatar")).setup().pause().resume();
			AppHost.idle(100);
			ShadowAlertDialog.getLatestAlertDialog().cancel();
		} finally {
			s.handle("social/json_login", login);
		}
	}

	@Test
	public void aBannerPictureThatIsNoImageIsLeftOut() throws Exception {
		BackendServer s = AppHost.server();
		BackendServer.Handler picture = s.handler("social/avatar/tnavatar_banner");
		// The banner picture request is answered with HTML instead of image bytes.
		s.handle("social/avatar/tnavatar_banner", r -> "<html>busy</html>");
		try {
			EntryActivity e = AppHost.launchLoggedIn();
			Editor.open(e, "papaya://avatar", 0);
			// After the editor settles, the banner dialog must stay away; AvatarPageTest shows the
			// same text appearing when the picture is served normally.
			Editor.settle();
			assertFalse(Editor.dialogShows("New: hat 1"));
		} finally {
			s.handle("social/avatar/tnavatar_banner", picture);
		}
	}

	@Test
	public void aTabShowsItsCategorysItemsFromTheServer() throws Exception {
		EntryActivity e = AppHost.launchLoggedIn();
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		// The server sends seven categories.
		assertEquals(7, AvatarCategoryManager.getInstance().getAllCates().length);
		Editor.selectCategory(a, 9);
		assertEquals(5, Editor.grid(a).getAdapter().getCount()); // take-off entry, default, three for sale
		assertEquals(AvatarItem.TAKEOFF, ((AvatarItem) Editor.grid(a).getAdapter().getItem(0)).getItemKind());
		// Editor.position maps an item ID to its adapter position; item 902 is locked and priced
		// at 300.
		AvatarItem locked = (AvatarItem) Editor.grid(a).getAdapter().getItem(Editor.position(a, 902));
		assertTrue(locked.isLocked());
		assertEquals("300", locked.getPrice());
		// the cell of the sold-out item says so instead of a price
		android.view.View cell = Editor.grid(a).getAdapter().getView(Editor.position(a, 903), null, Editor.grid(a));
		assertEquals(a.getString(RR.stringID("avatar_soldout")), ((TextView) cell.findViewById(RR.id("item_price"))).getText().toString());
	}

	@Test
	public void tappingItemsTriesThemOnAndTheTakeOffEntryRemovesThem() throws Exception {
		EntryActivity e = AppHost.launchLoggedIn();
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		Editor.selectCategory(a, 23);
		// Index 3 of the account's outfit is the skin, which no tap here replaces; it is read from
		// the server rather than hard-coded.
		String skin = String.valueOf(AvatarBackend.account(Papaya.getSession().getUserID()).outfit.get(3));
		Editor.tapItemId(a, 2301); // a suit takes the place of tops and bottoms
		assertEquals(Set.of("698", skin, "2301"), Set.of(dressed().split(",")));
		// the layers are stacked by z: the suit's band on top of the background, where the tops were
		AppHost.runUntil(() -> pixel(a, 30) == AvatarBackend.color(2301) && pixel(a, 100) == AvatarBackend.color(698), 5000);
		// Position 0 is the take-off entry; tapping it removes the suit and brings back the
		// default tops 697 and bottoms 691.
		Editor.tapItem(Editor.grid(a), 0);
		assertEquals(Set.of("698", skin, "697", "691"), Set.of(dressed().split(",")));
		AppHost.runUntil(() -> pixel(a, 30) == AvatarBackend.color(691) && pixel(a, 100) == AvatarBackend.color(697), 5000);

		Editor.selectCategory(a, 19);
		Editor.tapItemId(a, 1902); // grade 2 can't be tried on before a grade 1 hat is bought
		assertFalse(dressed().contains("1902"));
		// The refusal shows the self-mode locked message, formatted with grade 1.
		assertTrue(Editor.dialogShows(LangUtils.format(Papaya.getString("avatar_item_locked_selfmode"), 1)));
		// Home and back: the cells show their icons again, none of them recycled
		Editor.controller.pause().stop().restart().start().resume();
		// Child 1 is the cell after the take-off entry; its icon bitmap must still be usable after
		// the stop and restart.
		AppHost.runUntil(() -> !((BitmapDrawable) ((ImageView) Editor.grid(a).getChildAt(1).findViewById(RR.id("item_content_fr"))).getDrawable()).getBitmap().isRecycled(), 5000);
	}

	/** The colour of the composed avatar at row y of its 406 rows. */
	private static int pixel(AvatarActivity a, int y) {
		// The avatar view is read by reflection; its background is the composed avatar.
		android.graphics.drawable.Drawable d = ((android.view.View) ReflectionHelpers.getField(a, "avatarView")).getBackground();
		// Samples column 200 and returns 0 while the background is not yet a BitmapDrawable, so
		// callers keep polling instead of failing on a cast.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(200, y) : 0;
	}
}
