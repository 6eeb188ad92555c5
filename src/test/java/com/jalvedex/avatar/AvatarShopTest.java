/*
 * Tests buying and gifting in the avatar editor against the server's AvatarBackend and
 * BillingBackend. It covers purchases with papayas and with pips, buy-all, gifts to a friend
 * picked in FriendPickActivity or in the friends widget, received gifts, and the wish list. Each
 * test awards papayas with json_award where needed, opens the editor, taps items in a category
 * grid and presses dialog buttons by string resource name through Editor.press. It then polls
 * until the server and the grid agree. The helpers read items by ID from the grid on screen and
 * create friends on the server.
 */
package com.jalvedex.avatar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import backend.AvatarBackend;
import backend.BackendServer;
import backend.BillingBackend;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.avatar.model.AvatarCategory;
import com.jalvedex.avatar.model.AvatarCategoryManager;
import com.jalvedex.avatar.model.AvatarItem;
import com.jalvedex.avatar.ui.widget.FriendPickActivity;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AvatarShopTest {
	@After
	public void close() {
		// Closes the editor after each test, passed or failed.
		Editor.close();
	}

	/**
	 * Looks an item up in the grid on screen and returns null when Editor.position gives a
	 * negative position for its ID.
	 */
	private static AvatarItem item(AvatarActivity a, int aid) {
		int p = Editor.position(a, aid);
		return p < 0 ? null : (AvatarItem) Editor.grid(a).getAdapter().getItem(p);
	}

	private static String text(String res) {
		return RuntimeEnvironment.getApplication().getString(RR.stringID(res));
	}

	private static BackendServer.User me(BackendServer s) {
		// The server's record of the logged-in user, found by the session's uid.
		return s.users.get(Papaya.getSession().getUserID());
	}

	/** A new user, friends with the logged-in one. */
	private static BackendServer.User friend(BackendServer s) {
		BackendServer.User f = s.newUser();
		// The same request AvatarRulesTest uses to make a stranger a friend; this helper does not
		// wait for the session to see it.
		Editor.call("json_fuzzy_recommend_friends_sent?uids=" + f.uid);
		return f;
	}

	@Test
	public void buyingAnItemWithPapayasUnlocksItsNextGrade() throws Exception {
		BackendServer s = AppHost.server();
		EntryActivity e = AppHost.launchLoggedIn();
		// 500 papayas; the 1901 hat costs 100, leaving the 400 checked below.
		Editor.call("json_award?papayas=500");
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		Editor.selectCategory(a, 19);
		// The grade 2 hat 1902 is locked until the grade 1 hat is bought.
		assertTrue(item(a, 1902).isLocked());
		Editor.tapItemId(a, 1901);
		Editor.click(a, "confirmButton");
		Editor.press("avatar_buy_with_papaya");
		// Polls the item in the grid, since the purchase completes only after the dialog closes.
		AppHost.runUntil(() -> item(a, 1901).isItemBought(), 5000);
		assertTrue(AvatarBackend.account(me(s).uid).bought.contains(1901));
		assertEquals(400, BillingBackend.balance(me(s)));
		// The purchase also unlocks the next grade in the grid on screen.
		assertFalse(item(a, 1902).isLocked());
	}

	@Test
	public void tooFewPapayasOffersToGetSomeAndPipsStillBuy() throws Exception {
		BackendServer s = AppHost.server();
		EntryActivity e = AppHost.launchLoggedIn();
		// No papayas are awarded here, so the papaya purchase fails and offers to get some.
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		Editor.selectCategory(a, 19);
		Editor.tapItemId(a, 1901);
		Editor.click(a, "confirmButton");
		Editor.press("avatar_buy_with_papaya");
		// Clears earlier started intents so the next one is the get-papayas page.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Editor.press("base_yes"); // "not enough papayas: get some?"
		assertEquals("static_getpapayas", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("init_url"));
		assertFalse(item(a, 1901).isItemBought());

		Editor.click(a, "confirmButton");
		// The same item can still be bought with pips, and 40 are taken from the starting balance.
		Editor.press("avatar_buy_with_pip");
		AppHost.runUntil(() -> item(a, 1901).isItemBought(), 5000);
		assertEquals(AvatarBackend.START_PIPS - 40, AvatarBackend.account(me(s).uid).pips);
	}

	@Test
	public void buyAllBuysEveryWornItemNotYetBought() throws Exception {
		BackendServer s = AppHost.server();
		EntryActivity e = AppHost.launchLoggedIn();
		// 300 papayas buy 1901 and 901 at 100 each, leaving 100.
		Editor.call("json_award?papayas=300");
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		Editor.selectCategory(a, 19);
		Editor.tapItemId(a, 1901);
		Editor.selectCategory(a, 9);
		Editor.tapItemId(a, 901);
		Editor.click(a, "confirmAllButton");
		Editor.press("avatar_buy_with_papayas");
		// Waits on 901 only, then checks both IDs on the server.
		AppHost.runUntil(() -> item(a, 901).isItemBought(), 5000);
		assertTrue(AvatarBackend.account(me(s).uid).bought.containsAll(java.util.List.of(901, 1901)));
		assertEquals(100, BillingBackend.balance(me(s)));
	}

	@Test
	public void aGiftGoesToTheFriendPicked() throws Exception {
		BackendServer s = AppHost.server();
		EntryActivity e = AppHost.launchLoggedIn();
		BackendServer.User f = friend(s);
		Editor.call("json_award?papayas=100");
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		Editor.selectCategory(a, 19);
		Editor.tapItemId(a, 1901);
		Editor.click(a, "sendGiftButton");
		// The gift button starts the friend picker for a result; the picker is built from that
		// intent, and its result is fed back with receiveResult, since Robolectric does not run
		// that round trip itself.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		FriendPickActivity picker = Robolectric.buildActivity(FriendPickActivity.class, pick.intent).setup().get();
		android.widget.ListView list = (android.widget.ListView) picker.findViewById(RR.id("friendList"));
		// The one friend created above is expected in the list.
		AppHost.runUntil(() -> list.getAdapter().getCount() == 1, 5000);
		View row = list.getAdapter().getView(0, null, list);
		// The first Button in the row picks that friend and finishes the picker.
		Editor.find(row, android.widget.Button.class).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(a).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Editor.press("avatar_buy_with_papaya");
		AppHost.runUntil(() -> AvatarBackend.account(f.uid).bought.contains(1901), 5000);
		AppHost.runUntil(() -> text("avatar_send_success").equals(ShadowToast.getTextOfLatestToast()), 5000);
		// The 100 papayas awarded pay for the gifted hat, leaving 0.
		assertEquals(0, BillingBackend.balance(me(s)));
	}

	@Test
	public void aReceivedGiftIsMarkedWithItsSender() throws Exception {
		BackendServer s = AppHost.server();
		EntryActivity e = AppHost.launchLoggedIn();
		BackendServer.User f = friend(s);
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		Editor.selectCategory(a, 19);
		AvatarBackend.deliver(s, f, me(s).uid, 1901); // the friend's gift is pushed (POTP 605)
		// the list kept in memory, which the server sent before the gift, is marked from the push
		AppHost.runUntil(() -> AvatarCategoryManager.getInstance().getItemList(19).stream()
				.anyMatch(i -> i.getItemKind() != AvatarItem.TAKEOFF && i.getID() == 1901 && i.isGift() && i.canTry()), 5000);
		// Switching away and back redraws the hat grid from the marked list.
		Editor.selectCategory(a, 9);
		Editor.selectCategory(a, 19);
		Editor.tapItemId(a, 1901);
		// Selecting a received gift shows the gift panel with the sender's nickname.
		assertEquals(View.VISIBLE, a.findViewById(RR.id("gift_op_panel")).getVisibility());
		assertEquals(f.nickname, ((TextView) a.findViewById(RR.id("item_user_text"))).getText().toString());
		assertEquals(0xffde181d, ((TextView) a.findViewById(RR.id("gift_op_pipstxt"))).getCurrentTextColor()); // owned: red
	}

	@Test
	public void wishListAddShowAndRemove() throws Exception {
		BackendServer s = AppHost.server();
		EntryActivity e = AppHost.launchLoggedIn();
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		int uid = me(s).uid;
		Editor.selectCategory(a, 19);
		Editor.tapItemId(a, 1901);
		// Adds the selected 1901 to the wish list; the toast confirms it before the next tap.
		Editor.click(a, "wishlistButton");
		AppHost.runUntil(() -> text("avatar_addwishlist_success").equals(ShadowToast.getTextOfLatestToast()), 5000);
		Editor.tapItemId(a, 1902); // locked: the notice offers the wish list
		Editor.press("avatar_addwishlistbtn_txt");
		// Both wishes are on the server before the wish list tab is opened.
		AppHost.runUntil(() -> AvatarBackend.account(uid).wishes.size() == 2, 5000);

		Editor.tabs(a).switchToWishList();
		AppHost.runUntil(() -> Editor.tabs(a).getSelectedCategory() instanceof AvatarCategory.WishListCategory
				&& Editor.position(a, 1901) > 0 && Editor.position(a, 1902) > 0, 5000);
		Editor.tapItemId(a, 1901);
		assertEquals(View.VISIBLE, a.findViewById(RR.id("removeWishlistButton")).getVisibility());
		Editor.click(a, "removeWishlistButton");
		AppHost.runUntil(() -> Editor.position(a, 1901) < 0 && Editor.position(a, 1902) > 0, 5000);
		// Only 1902 is left on the server after the removal.
		assertEquals(java.util.Set.of(1902), AvatarBackend.account(uid).wishes);
	}

	@Test
	public void aFriendWhoWishedForTheItemGetsItWithATap() throws Exception {
		BackendServer s = AppHost.server();
		EntryActivity e = AppHost.launchLoggedIn();
		BackendServer.User f = friend(s);
		// The friend wishes for 1901, so the friends widget lists that friend once 1901 is
		// selected.
		AvatarBackend.account(f.uid).wishes.add(1901);
		Editor.call("json_award?papayas=100");
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		Editor.selectCategory(a, 19);
		Editor.tapItemId(a, 1901);
		GridView heads = Editor.find(a.friendsWidget, GridView.class);
		AppHost.runUntil(() -> heads.getAdapter().getCount() == 1 && a.friendsWidget.getVisibility() == View.VISIBLE, 5000);
		// Tapping the friend's head offers to buy the item for them directly.
		Editor.tapItem(heads, 0);
		Editor.press("avatar_buy_with_papaya");
		AppHost.runUntil(() -> text("avatar_send_success").equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertTrue(AvatarBackend.account(f.uid).bought.contains(1901));
		// Receiving the gift also clears the friend's wish for it.
		assertTrue(AvatarBackend.account(f.uid).wishes.isEmpty());
	}
}
