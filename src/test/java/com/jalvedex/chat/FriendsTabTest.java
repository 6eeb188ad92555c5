/*
 * Drives the Friends tab, which is tab 3, against the backend server with Peers as other users.
 * The tests cover listing friends and loading their avatar heads, filtering by search, choosing a
 * bubble colour before the first chat, deleting a friend, and suggestion tiles. The list's first
 * row holds the search box, so every adapter position used here is the friend's index plus one.
 */
package com.jalvedex.chat;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.Session;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.SuggestionImageView;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {
	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		Screens.reset();
	}

	/**
	 * Reads the title of every item in the list's adapter, in adapter order, so results can be
	 * compared with list equality.
	 */
	static List<String> titles(ListView list) {
		List<String> l = new ArrayList<String>();
		for (Object o : Screens.items(list)) {
			l.add(((Card) o).getTitle());
		}
		return l;
	}

	@Test
	public void listsFriendsSearchesChatsAndDeletes() throws Exception {
		EntryActivity entry = AppHost.launchLoggedIn();
		int me = Papaya.getSession().getUserID();
		Peer bob = Peer.login();
		Peer carol = Peer.login();
		bob.befriend(me);
		carol.befriend(me);
		// Tab 3 is the Friends tab, and its activity lives in the entry activity's
		// LocalActivityManager.
		entry.setCurrentTab(3);
		NewFriendsActivity tab = (NewFriendsActivity) entry.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) ViewUtils.find(tab, "friendlist");
		// Waits until both befriended users have been listed.
		AppHost.runUntil(() -> titles(list).size() == 2, 5000);
		// a friend's avatar head is asked at its version and loaded; the list rebinds its rows, so bob's row is found each time
		AppHost.runUntil(() -> {
			// The "" + prefix turns a null URL into "null", which fails the check instead of
			// throwing.
			String head = "" + ((FriendsFriendViewHolder) list.getChildAt(titles(list).indexOf(bob.name) + 1).getTag()).avatarImage.getImageUrl();
			// The URL must name bob's uid followed by further parameters, and the bitmap must be
			// cached under the full created URL.
			return head.startsWith("getavatarhead?uid=" + bob.uid + "&") && UrlRequest.getCachedBitmap(WebUtils.createURL(head)) != null;
		}, 10000);

		EditText search = (EditText) ViewUtils.find(list, "input");
		// The filter applies at once: the titles are compared with no wait.
		search.setText(carol.name);
		assertEquals(List.of(carol.name), titles(list));
		search.setText("");
		assertEquals(2, titles(list).size());

		// no bubble colour chosen yet: the chat button asks for one first
		int bobRow = titles(list).indexOf(bob.name);
		// The position is bob's index plus one, skipping the search row.
		View row = list.getAdapter().getView(bobRow + 1, null, list);
		((FriendsFriendViewHolder) row.getTag()).chatButton.performClick();
		Intent color = Screens.started(ChatColorActivity.class);
		// The colour screen is opened for bob's uid, passed as the "userId" extra.
		assertEquals(bob.uid, color.getIntExtra("userId", 0));
		ChatColorActivity colors = Screens.run(ChatColorActivity.class, color);
		ViewUtils.find(colors, "green").performClick();
		ViewUtils.find(colors, "start").performClick();
		ChatActivity chat = Screens.follow(ChatActivity.class);
		// Choosing green stores colour value 3 on the self card.
		assertEquals(3, Session.SELF_CARD.getColor());
		Screens.back(chat);
		// with a colour chosen the chat opens at once
		((FriendsFriendViewHolder) row.getTag()).chatButton.performClick();
		assertEquals(bob.uid, ((UserCard) Papaya.getSession().getChattings()
				.get(Screens.started(ChatActivity.class).getIntExtra("active", -1))).getUserID());

		int carolRow = titles(list).indexOf(carol.name);
		row = list.getAdapter().getView(carolRow + 1, null, list);
		((FriendsFriendViewHolder) row.getTag()).deleteView.performClick();
		// Deleting asks for confirmation first; only bob remains afterwards, and carol leaves the
		// session's friends.
		Screens.dialog().getButton(CustomDialog.BUTTON_POSITIVE).performClick();
		AppHost.runUntil(() -> titles(list).equals(List.of(bob.name)), 5000);
		assertNull(Papaya.getSession().getFriends().findByUserID(carol.uid));
	}

	/** Opens the Friends tab with four other users about and waits for the first suggestion tile to show one. */
	static SuggestionImageView suggestionShown() throws Exception {
		EntryActivity entry = AppHost.launchLoggedIn();
		// Four more users give the server someone to suggest.
		for (int i = 0; i < 4; i++) {
			Peer.login();
		}
		entry.setCurrentTab(3);
		SuggestionImageView tile = (SuggestionImageView) ViewUtils.find(entry.getLocalActivityManager().getCurrentActivity(), "suggestion1");
		TextView title = (TextView) ViewUtils.find(tile, "title");
		// Up to 15 s, because the tile fills only once a suggestion has arrived.
		AppHost.runUntil(() -> title.getText().length() > 0, 15000);
		return tile;
	}

	@Test
	public void suggestionTileAddsAFriendAndShowsTheNext() throws Exception {
		SuggestionImageView tile = suggestionShown();
		TextView title = (TextView) ViewUtils.find(tile, "title");
		String suggested = title.getText().toString();

		ViewUtils.find(tile, "add").performClick();
		// The tile's context is the Friends tab activity, whose list must come to include the
		// added person.
		AppHost.runUntil(() -> titles((ListView) ViewUtils.find((NewFriendsActivity) tile.getContext(), "friendlist")).contains(suggested), 5000);
		assertEquals(Papaya.getString("friend_add_succ"), ShadowToast.getTextOfLatestToast());
		// After the add, the tile moves on to a different person.
		AppHost.runUntil(() -> !title.getText().toString().equals(suggested), 5000);
	}

	@Test
	public void suggestionAvatarOpensThePersonShownWhileTheNextLoads() throws Exception {
		SuggestionImageView tile = suggestionShown();
		TextView title = (TextView) ViewUtils.find(tile, "title");
		String suggested = title.getText().toString();
		// Finds the suggested person's uid by nickname in the server's user table; get() throws if
		// no user matches.
		int uid = AppHost.server().users.values().stream().filter(u -> suggested.equals(u.nickname)).findFirst().get().uid;

		// the next card is still loading: the card shows, and opens, the same person
		ViewUtils.find(tile, "add").performClick();
		ViewUtils.find(tile, "avatar_image").performClick();
		assertEquals(suggested, title.getText().toString());
		// The profile is opened in WebActivity, with an init_url that carries that uid.
		assertEquals("static_user_home?uid=" + uid, Screens.started(WebActivity.class).getStringExtra("init_url"));
	}
}
