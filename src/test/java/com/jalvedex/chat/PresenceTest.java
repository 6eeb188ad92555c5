/*
 * Checks that pushes reach friend cards, the Friends tab badge, group cards and notifications. The
 * first two tests use live Peers and server pushes. The rest feed handcrafted message vectors
 * straight into Session.handleServerResponse after seeding the friend list with
 * reupdateFriendList, so each Session rule is checked without a network.
 */
package com.jalvedex.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import backend.BackendServer;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.Session;
import com.jalvedex.view.TabBar;

import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Presence, counts and list pushes (job 7), then the Session rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		Screens.reset();
	}

	/** The badge on the Friends tab. */
	static String friendsBadge(EntryActivity entry) {
		// Tab 3 is the Friends tab; its badge text is read through the first TabBar in the window.
		return String.valueOf(tabBar(entry.getWindow().getDecorView()).getTabsView().getTabItem(3).getBadgeView().getText());
	}

	/**
	 * Depth-first search that returns the first TabBar met in child order, or null.
	 */
	static TabBar tabBar(View v) {
		if (v instanceof TabBar) {
			return (TabBar) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TabBar t = tabBar(((ViewGroup) v).getChildAt(i));
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Builds a message vector in the same shape the server sends: the command first, then its
	 * fields.
	 */
	static Vector<Object> msg(Object... o) {
		return new Vector<Object>(Arrays.asList(o));
	}

	@Test
	public void presenceCountAndGroupPushesReachTheFriendsTab() throws Exception {
		BackendServer server = AppHost.server();
		BackendServer.User me = server.newUser();
		Peer bob = Peer.login();
		// Befriends over HTTP directly, the same request that Peer.befriend makes.
		bob.http("social/json_fuzzy_recommend_friends_sent?uids=" + me.uid);
		EntryActivity entry = Screens.launchAs(me);
		Session session = Papaya.getSession();
		UserCard bobCard = session.getFriends().findByUserID(bob.uid);
		AppHost.runUntil(() -> bobCard.getState() == Card.STATE_ONLINE, 5000);
		// The badge shows 1 with bob online.
		AppHost.runUntil(() -> "1".equals(friendsBadge(entry)), 5000);

		Peer carol = Peer.login();
		carol.http("social/json_fuzzy_recommend_friends_sent?uids=" + me.uid + "," + bob.uid);
		// The badge moves to 2 after carol becomes a friend as well.
		AppHost.runUntil(() -> "2".equals(friendsBadge(entry)), 5000);
		AppHost.runUntil(() -> session.getFriends().findByUserID(carol.uid) != null
				&& session.getFriendsAllList().contains(session.getFriends().findByUserID(carol.uid)), 5000);

		// carol makes a group with bob and me: it shows among my friends
		int gid = new JSONObject(carol.http("social/json_createchatgroup?memids=[" + bob.uid + "," + me.uid + "]")).getInt("id");
		AppHost.runUntil(() -> session.getChatGroups().findByGroupID(gid) != null
				&& session.getFriendsAllList().contains(session.getChatGroups().findByGroupID(gid)), 5000);
		// a member writes: the group counts it unread and the notification opens the group
		ChatGroupCard group = session.getChatGroups().findByGroupID(gid);
		carol.send(308, gid, "news", String.valueOf(System.currentTimeMillis()));
		AppHost.runUntil(() -> group.messages != null && group.messages.getUnread() == 1, 5000);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification's saved intent points to the group's index in getChattings.
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertSame(group, session.getChattings().get(open.getIntExtra(ChatActivity.EXTRAS_INT_ACTIVE, -1)));

		// Closing bob's socket alone takes him offline on my side.
		bob.close();
		AppHost.runUntil(() -> bobCard.getState() == Card.STATE_OFFLINE, 5000);
	}

	@Test
	public void stateAndMiniblogPushesReachTheFriendCard() throws Exception {
		BackendServer server = AppHost.server();
		BackendServer.User me = server.newUser();
		Peer bob = Peer.login();
		bob.befriend(me.uid);
		Screens.launchAs(me);
		UserCard card = Papaya.getSession().getFriends().findByUserID(bob.uid);
		AppHost.runUntil(() -> card.getState() == Card.STATE_ONLINE, 5000);
		// Pushes 28, 72 and 29 naming bob set his card to idle, busy and online, in that order.
		server.push(me.uid, 28, bob.uid);
		AppHost.runUntil(() -> card.getState() == Card.STATE_IDLE, 5000);
		server.push(me.uid, 72, bob.uid);
		AppHost.runUntil(() -> card.getState() == Card.STATE_BUSY, 5000);
		server.push(me.uid, 29, bob.uid);
		AppHost.runUntil(() -> card.getState() == Card.STATE_ONLINE, 5000);

		// Seconds, the unit in which miniblog times are compared and pushed.
		long now = System.currentTimeMillis() / 1000;
		server.push(me.uid, 15, bob.uid, 0, "at work");
		AppHost.runUntil(() -> "at work".equals(card.getSubtitle()), 5000);
		assertTrue(card.getMiniblogTime() >= now);
		// A 120 s age gives "2" plus the minute and plural strings plus "ago".
		server.push(me.uid, 16, msg(bob.uid, 0, "lunch", 120));
		AppHost.runUntil(() -> "lunch".equals(card.getSubtitle()), 5000);
		assertEquals("2 " + Papaya.getString("minute") + Papaya.getString("plural") + " " + Papaya.getString("ago"), card.getTimeLabel());
		// An hour-old time gives "1" with the hour string and no plural.
		server.push(me.uid, 80, msg(bob.uid, "home", (int) now - 3600));
		AppHost.runUntil(() -> "home".equals(card.getSubtitle()), 5000);
		assertEquals("1 " + Papaya.getString("hour") + " " + Papaya.getString("ago"), card.getTimeLabel());
	}

	@Test
	public void onlinePushesReadUserIdsAfterTheCommand() throws Exception {
		AppHost.launchLoggedIn();
		Session session = Papaya.getSession();
		// Seeds two friends, uid 13 and uid 2000.
		session.reupdateFriendList(new JSONArray("[1, [{\"uid\": 13, \"name\": \"Thirteen\"}, {\"uid\": 2000, \"name\": \"Other\"}], [], [], 1, 0]"));
		UserCard thirteen = session.getFriends().findByUserID(13);
		UserCard other = session.getFriends().findByUserID(2000);
		// The user ID comes after the command: (13, 2000) sets user 2000 online, and user 13 stays
		// offline.
		session.handleServerResponse(msg(13, 2000));
		assertEquals(Card.STATE_ONLINE, other.getState());
		assertEquals(Card.STATE_OFFLINE, thirteen.getState());
		// (13, 13) sets user 13 online, and (14, 2000) sets user 2000 offline.
		session.handleServerResponse(msg(13, 13));
		session.handleServerResponse(msg(14, 2000));
		assertEquals(Card.STATE_OFFLINE, other.getState());
		assertEquals(Card.STATE_ONLINE, thirteen.getState());
	}

	@Test
	public void historyEndKeepsThePagesLoaded() throws Exception {
		AppHost.launchLoggedIn();
		Session session = Papaya.getSession();
		session.reupdateFriendList(new JSONArray("[1, [{\"uid\": 2000, \"name\": \"Ann\"}], [], [], 1, 0]"));
		UserCard ann = session.getFriends().findByUserID(2000);
		Vector<Object> page = new Vector<Object>();
		// Builds a page of 20 messages newest first, from m20 at 1020 down to m1 at 1001.
		for (int i = 20; i > 0; i--) {
			page.add(msg(1, "m" + i, String.valueOf(1000 + i), null, 0));
		}
		// A full page is not the end; the log time becomes the "1001" passed with the page.
		session.handleServerResponse(msg(800, 2000, page, "1001", 0));
		assertFalse(ann.isEndLog());
		assertEquals(1001, ann.getLogTime());
		// the next page is empty: the end, and the loaded pages stay where they are
		session.handleServerResponse(msg(800, 2000, new Vector<Object>(), "-1", 0));
		assertTrue(ann.isEndLog());
		assertEquals(1001, ann.getLogTime());
		int n = 0;
		// Iteration yields m1 to m20, oldest first, even though the page listed them newest first.
		for (ChatMessage m : ann.messages) {
			n++;
			assertEquals("m" + n, m.getMsg());
		}
		assertEquals(20, n);
		// Loaded history is never counted as unread.
		assertEquals(0, ann.messages.getUnread());

		// a short page is the end too
		session.reupdateFriendList(new JSONArray("[1, [{\"uid\": 2001, \"name\": \"Ben\"}], [], [], 1, 0]"));
		UserCard ben = session.getFriends().findByUserID(2001);
		// A one-message page is shorter than a full page, so it also ends the log; a message of
		// type 0 is stored as TYPE_SELF.
		session.handleServerResponse(msg(800, 2001, new Vector<Object>(Arrays.asList(msg(0, "mine", "500", null, 0))), "500", 0));
		assertTrue(ben.isEndLog());
		assertEquals(ChatMessage.TYPE_SELF, ben.messages.iterator().next().getType());
	}

	@Test
	public void blockFlagsFollowTheFriendListAndReplies() throws Exception {
		AppHost.launchLoggedIn();
		Session session = Papaya.getSession();
		// The block list holds triples of uid, blocked and blocked-me: ann is (2000, 1, 0) and ben
		// is (2001, 0, 1).
		session.reupdateFriendList(new JSONArray("[1, [{\"uid\": 2000, \"name\": \"Ann\"}, {\"uid\": 2001, \"name\": \"Ben\"}], [], [2000, 1, 0, 2001, 0, 1], 1, 0]"));
		UserCard ann = session.getFriends().findByUserID(2000);
		UserCard ben = session.getFriends().findByUserID(2001);
		assertTrue(ann.isBlocked() && !ann.isBlockedMe());
		assertTrue(!ben.isBlocked() && ben.isBlockedMe());

		// A reply of -1 keeps ann blocked and shows the chat_block_failed toast. A reply of 0
		// unblocks her, and 1 blocks ben.
		session.handleServerResponse(msg(801, 2000, -1));
		assertTrue(ann.isBlocked());
		assertEquals(Papaya.getString("chat_block_failed"), ShadowToast.getTextOfLatestToast());
		session.handleServerResponse(msg(801, 2000, 0));
		assertFalse(ann.isBlocked());
		session.handleServerResponse(msg(801, 2001, 1));
		assertTrue(ben.isBlocked());
		// An 807 message with 0 clears ben's blocked-me flag.
		session.handleServerResponse(msg(807, 2001, 0));
		assertFalse(ben.isBlockedMe());
	}
}
