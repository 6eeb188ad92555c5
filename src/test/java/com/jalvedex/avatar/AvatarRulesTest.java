/*
 * Tests the avatar model directly (Avatar, AvatarCategoryManager and AvatarItem), using data
 * fetched from the server through Editor.call, and adds a few editor paths where those rules show
 * up in the UI. defaults() logs in, loads gender 0's categories and default outfit into the
 * singletons, and checks the starting outfit. The rule tests then wear, take off, buy and unlock
 * items and compare the dressed IDs as sets. The @After hook closes the editor and clears the
 * Avatar singleton, since each test changes shared state.
 */
package com.jalvedex.avatar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import backend.AvatarBackend;
import backend.BackendServer;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.avatar.model.Avatar;
import com.jalvedex.avatar.model.AvatarCategoryManager;
import com.jalvedex.avatar.model.AvatarItem;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the editor's jobs rest on: conflicts, what is left to buy, grades, sold-out items, refusals. */
@RunWith(RobolectricTestRunner.class)
public class AvatarRulesTest {
	@After
	public void close() {
		Editor.close();
		// Clears the outfit that defaults() and wearItem calls leave in the singleton.
		Avatar.clear();
	}

	private static String text(String res) {
		return RuntimeEnvironment.getApplication().getString(RR.stringID(res));
	}

	/**
	 * Set view of the worn IDs, so assertions ignore the order that wearing and taking off leave
	 * them in.
	 */
	private static Set<String> dressed() {
		return Set.of(Avatar.getInstance().getDressedIDList().split(","));
	}

	/** The server's items of category cid, keyed by id. */
	private static java.util.Map<Integer, AvatarItem> items(int cid) throws Exception {
		// Element 1 of the response is the item array; each entry is itself an array that
		// AvatarItem.createItem parses.
		JSONArray list = new JSONArray(Editor.call("avatar/json_tnavatar_items?gender=0&cid=" + cid)).getJSONArray(1);
		java.util.Map<Integer, AvatarItem> m = new java.util.HashMap<Integer, AvatarItem>();
		for (int i = 0; i < list.length(); i++) {
			AvatarItem item = AvatarItem.createItem(list.getJSONArray(i));
			// Keyed by ID, so a repeated ID keeps the last entry.
			m.put(item.getID(), item);
		}
		return m;
	}

	/** The server's categories and default outfit of gender 0 (skin 241), as the editor loads them. */
	private static void defaults() throws Exception {
		AppHost.launchLoggedIn();
		// Categories are loaded before the default items; the check below fixes the baseline every
		// rule test starts from.
		AvatarCategoryManager.getInstance().initWithConfig(new JSONArray(Editor.call("avatar/json_tnavatar_categories?gender=0")), AvatarActivity.MODE.SELF);
		Avatar.getInstance().initWithConfig(new JSONArray(Editor.call("avatar/json_tnavatar_default_items?gender=0")));
		assertEquals(Set.of("698", "697", "691", "241"), dressed());
	}

	@Test
	public void wearingReplacesWhatConflictsAndTakingOffBringsDefaultsBack() throws Exception {
		defaults();
		Avatar.getInstance().wearItem(items(23).get(2301)); // a suit conflicts with tops and bottoms
		assertEquals(Set.of("698", "241", "2301"), dressed());
		Avatar.getInstance().wearItem(items(9).get(901)); // tops conflict with suits; default bottoms return
		assertEquals(Set.of("698", "241", "901", "691"), dressed());
		Avatar.getInstance().wearItem(items(16).get(242)); // one skin at a time
		assertEquals(Set.of("698", "242", "901", "691"), dressed());
		// Taking off the tops (category 9) brings back the default tops 697, while skin 242 stays.
		Avatar.getInstance().takeOffCategoryItems(AvatarCategoryManager.getInstance().getCategory(9));
		assertEquals(Set.of("698", "242", "697", "691"), dressed());
	}

	@Test
	public void whatIsLeftToBuyIsEveryWornItemNotBought() throws Exception {
		defaults();
		// With only defaults worn nothing is left to buy, and the purchase list is the empty
		// string.
		assertFalse(Avatar.getInstance().existNonPurchasedItem());
		assertEquals("", Avatar.getInstance().getPurchaseIDList());
		AvatarItem hat = items(19).get(1901);
		AvatarItem tops = items(9).get(901);
		Avatar.getInstance().wearItem(hat);
		Avatar.getInstance().wearItem(tops);
		// The purchase list follows the order of wearing: the hat 1901 first, then the tops 901.
		assertEquals("1901,901", Avatar.getInstance().getPurchaseIDList());
		hat.purchaseItem();
		// After the hat is bought only the tops remain to buy, so one unbought item still exists.
		assertEquals(1, Avatar.getInstance().getPurchaseItemsList().size());
		assertTrue(Avatar.getInstance().existNonPurchasedItem());
		// locked items that are neither bought nor gifts are dropped before buying the rest
		Avatar.getInstance().wearItem(items(13).get(1302));
		Avatar.getInstance().removeLockedItems();
		assertFalse(dressed().contains("1302"));
		assertEquals("901", Avatar.getInstance().getPurchaseIDList());
	}

	@Test
	public void buyingUnlocksTheNextGradeOfItsCategoryHereAndOnTheWishList() throws Exception {
		defaults();
		java.util.Map<Integer, AvatarItem> hats = items(19);
		java.util.Map<Integer, AvatarItem> tops = items(9);
		AvatarCategoryManager m = AvatarCategoryManager.getInstance();
		// Hats, tops and the wish list (-1) are put into the manager so unlocking has lists to
		// walk.
		m.putItemList(19, new ArrayList<AvatarItem>(hats.values()));
		m.putItemList(9, new ArrayList<AvatarItem>(tops.values()));
		AvatarItem wished = items(19).get(1902);
		// The wished hat is fetched again, a separate object from the 1902 in hats, so the test
		// shows that the wish list's copy is unlocked too.
		m.putItemList(-1, new ArrayList<AvatarItem>(java.util.List.of(AvatarItem.creatTakeOffItem(), wished)));
		assertTrue(hats.get(1902).isLocked() && wished.isLocked() && tops.get(902).isLocked());
		// Buying the grade 1 hat 1901 unlocks the next grade in category 19 and its wish list
		// copy, but leaves tops 902 in category 9 locked.
		m.unlockHigherLvlItems(hats.get(1901));
		assertFalse(hats.get(1902).isLocked());
		assertFalse(wished.isLocked());
		assertTrue(tops.get(902).isLocked());
	}

	@Test
	public void soldOutItemsAreNeitherBoughtNorGiven() throws Exception {
		EntryActivity e = AppHost.launchLoggedIn();
		// Awards 500 papayas so that a refusal cannot come from a low balance.
		Editor.call("json_award?papayas=500");
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		Editor.selectCategory(a, 19);
		AvatarItem sold = Editor.tapItemId(a, 1903);
		// tapItemId returns the item tapped: 1903 is sold out, 1901 is not.
		assertTrue(sold.isSoldOut() && !Editor.tapItemId(a, 1901).isSoldOut());
		// Taps the sold-out item again so it is the selected one when confirm is clicked.
		Editor.tapItemId(a, 1903);
		Editor.click(a, "confirmButton");
		assertTrue(Editor.dialogShows("This item is sold out!"));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// A gift of a sold-out item is refused before any friend picker opens, so no activity
		// start is recorded.
		a.sendGift(sold, "");
		assertTrue(Editor.dialogShows(text("avatar_item_sold_out")));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // no friend to pick
		assertFalse(AvatarBackend.account(Papaya.getSession().getUserID()).bought.contains(1903));
	}

	@Test
	public void aRefusedSetUpLeavesTheSetUpScreenToTryAgain() throws Exception {
		BackendServer s = AppHost.server();
		BackendServer.Handler init = s.handler("social/avatar/json_initTNAvatar");
		// The set-up request is answered with null so it fails; the finally block restores the
		// handler.
		s.handle("social/avatar/json_initTNAvatar", r -> null);
		try {
			EntryActivity e = AppHost.launchLoggedIn();
			AvatarActivity a = Robolectric.buildActivity(AvatarActivity.class, Editor.follow(e, "papaya://avatar")).setup().get();
			// The editor starts the set-up screen for a result; it is built here from that intent,
			// since Robolectric does not launch started activities.
			AvatarInitActivity setup = Robolectric.buildActivity(AvatarInitActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
			// Picks the skin at position 1, then takes the first Button in the window as the start
			// button.
			Editor.tapItem(setup.skinGrid, 1);
			Button start = Editor.find(setup.getWindow().getDecorView(), Button.class);
			start.performClick();
			// The button is disabled while the request runs and is enabled again along with the
			// connection error toast, leaving the screen open for another try.
			assertFalse(start.isEnabled());
			AppHost.runUntil(() -> text("avatarinit_conneterror").equals(ShadowToast.getTextOfLatestToast()) && start.isEnabled(), 5000);
			assertFalse(setup.isFinishing());
		} finally {
			s.handle("social/avatar/json_initTNAvatar", init);
		}
	}

	@Test
	public void inAFriendsEditorGiftsGoOnlyToFriends() throws Exception {
		BackendServer s = AppHost.server();
		EntryActivity e = AppHost.launchLoggedIn();
		BackendServer.User stranger = s.newUser();
		Editor.call("json_award?papayas=500");
		// The new user is not a friend yet, so the gift button only shows a toast.
		AvatarActivity a = Editor.open(e, "papaya://avatar?static_avatar?uid=" + stranger.uid, 0);
		Editor.selectCategory(a, 19);
		Editor.tapItemId(a, 1901);
		Editor.click(a, "giftButton");
		assertEquals(text("avatar_error_only_send_to_friend"), ShadowToast.getTextOfLatestToast());

		// Makes the stranger a friend on the server, then waits until the session's friend list
		// has that uid before trying again.
		Editor.call("json_fuzzy_recommend_friends_sent?uids=" + stranger.uid);
		AppHost.runUntil(() -> Papaya.getSession().getFriends().findByUserID(stranger.uid) != null, 5000);
		Editor.click(a, "giftButton");
		Editor.press("avatar_buy_with_papaya");
		// The gift, paid with papayas, lands among the stranger's bought items.
		AppHost.runUntil(() -> AvatarBackend.account(stranger.uid).bought.contains(1901), 5000);
	}

	@Test
	public void tooFewPipsForAllOffersTheBuyAllDialogAgain() throws Exception {
		EntryActivity e = AppHost.launchLoggedIn();
		// 50 pips cover one 40-pip item but not both (80), so buying all with pips must fail.
		AvatarBackend.account(Papaya.getSession().getUserID()).pips = 50;
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		Editor.selectCategory(a, 19);
		Editor.tapItemId(a, 1901); // 40 pips
		Editor.selectCategory(a, 9);
		Editor.tapItemId(a, 901); // 40 pips
		Editor.click(a, "confirmAllButton");
		Editor.press("avatar_buy_with_pips");
		// Accepting the retry reopens the buy-all dialog; cancelling the second time leaves the
		// balance at 50 and nothing bought.
		Editor.press("base_yes"); // "not enough pips": try again
		Editor.press("avatar_buy_with_pips");
		Editor.press("base_cancel");
		assertEquals(50, AvatarBackend.account(Papaya.getSession().getUserID()).pips);
		assertTrue(AvatarBackend.account(Papaya.getSession().getUserID()).bought.isEmpty());
	}
}
