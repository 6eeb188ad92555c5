/*
 * Robolectric tests that drive the chat screen of a logged-in app against the in-process
 * BackendServer, with Peer clients acting as the other users: room messages, a private chat opened
 * from the room's user list, kicking users, and an IM account's contacts and messages. Before each
 * test, setUp sends Robolectric logs to stdout and ends the screens earlier tests left open
 * through Screens.reset. The static helpers run in a fixed order: joined waits until the first
 * chat room is online, openRoom waits until a given user is in that room and then opens
 * ChatActivity on it, and kick walks the room's action menu, user list dialog and per-user menu by
 * list position. Waits go through AppHost.runUntil with a timeout in milliseconds, except in
 * emptyRooms, which polls with sleeps.
 */
package com.jalvedex.chat;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.ChatRoomUserListView;

import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RoomImTest {
	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		// Without this, controllers from an earlier test stay in Screens' list, and queued
		// started-activity intents could be taken by a later Screens.started call.
		Screens.reset();
	}

	/**
	 * Sets the "input" text first and then clicks the "photo" view; the tests then wait for the
	 * peer to receive that text, so this click is what sends it.
	 */
	static void say(ChatActivity chat, String text) {
		((EditText) ViewUtils.find(chat, "input")).setText(text);
		ViewUtils.find(chat, "photo").performClick();
	}

	@Test
	public void roomChatThenPrivateChatFromTheUserList() throws Exception {
		BackendServer server = AppHost.server();
		AppHost.launchLoggedIn();
		Session session = Papaya.getSession();
		ChatRoomCard room = joined(session);
		Peer bob = Peer.login();
		// the room is among the open chats, as the chat screen shows them
		ChatActivity chat = openRoom(room, bob.uid);
		ListView messages = (ListView) ViewUtils.find(chat, "messages");
		say(chat, "hello room");
		// Waits for bob to receive a command-26 message and compares its field at index 4 with the
		// sent text.
		assertEquals("hello room", bob.await(26).get(4));
		bob.send(22, room.roomID, "hi there");
		// The reply arrives asynchronously, so the list's texts are polled for up to 5000 ms
		// rather than asserted at once.
		AppHost.runUntil(() -> ChatTest.texts(messages).contains("hi there"), 5000);

		// the room's users (action menu), bob, "private chat"
		Screens.clickTitle(chat, "left_button");
		// Entry 0 of the action menu opens the dialog whose custom view is the room's user list.
		Screens.pick(0);
		ChatRoomUserListView users = (ChatRoomUserListView) Screens.dialog().getCustomView();
		// The rows follow the order of room.users, so bob's row is his index there; that index is
		// passed as both position and id.
		int bobRow = room.users.indexOf(room.findUser(bob.uid));
		users.performItemClick(null, bobRow, bobRow);
		// Entry 1 of bob's menu is the private chat; after it the same ChatActivity sends to bob
		// privately.
		Screens.pick(1);
		say(chat, "just us");
		// Bob's command-37 message holds the pair (-1, text) at index 4 and the app user's sid at
		// index 1, which bob then writes to.
		Vector<Object> got = bob.await(37);
		assertEquals(List.of(-1, "just us"), got.get(4));
		int mySid = (Integer) got.get(1);
		// The card is looked up by bob's sid before bob replies, and the assertSame below checks
		// that the entry in the open chats is this same object.
		PrivateChatUserCard card = session.getPrivateChats().findBySID(room.findUser(bob.uid).sid);
		bob.send(32, mySid, "yes", String.valueOf(System.currentTimeMillis()));
		// The list now shows only the private conversation, in order: the sent text, then bob's
		// reply.
		AppHost.runUntil(() -> ChatTest.texts(messages).equals(List.of("just us", "yes")), 5000);
		assertSame(card, session.getChattings().get(session.getChattings().indexOf(card)));

		// someone who was not asked is refused
		Peer carol = Peer.login();
		// Carol writes to the same sid, although the app never opened a chat with her.
		carol.send(32, mySid, "hello?", String.valueOf(System.currentTimeMillis()));
		int carolSid = sidOf(carol.uid, room);
		// Waits until the app has sent command 62 on its user's connections; after that, no
		// private-chat card may exist for carol's sid.
		AppHost.runUntil(() -> sent(server, session.getUserID(), 62), 5000);
		assertNull(session.getPrivateChats().findBySID(carolSid));
	}

	@Test
	public void roomAdminKicksAUserFromTheUserList() throws Exception {
		// Must run before launchLoggedIn, because it quits the app and would otherwise end this
		// test's own session.
		emptyRooms(AppHost.server());
		AppHost.launchLoggedIn();
		ChatRoomCard room = joined(Papaya.getSession());
		Peer bob = Peer.login();
		ChatActivity chat = openRoom(room, bob.uid);
		kick(chat, room, bob.uid);
		// Bob waits for a command-59 message before the app's room is checked for his removal.
		bob.await(59);
		AppHost.runUntil(() -> room.findUser(bob.uid) == null, 5000);
		// The kick notice is bob's name followed by the base_kickout string.
		assertTrue(ChatTest.texts((ListView) ViewUtils.find(chat, "messages")).contains(bob.name + Papaya.getString("base_kickout")));
	}

	@Test
	public void kickByANonAdminFailsAndTheKickedUserLeavesTheRoom() throws Exception {
		BackendServer server = AppHost.server();
		emptyRooms(server);
		Peer bob = Peer.login();
		bob.await(27); // bob is in the lobby first, so he is its admin
		AppHost.launchLoggedIn();
		Session session = Papaya.getSession();
		ChatRoomCard room = joined(session);
		ChatActivity chat = openRoom(room, bob.uid);
		ListView messages = (ListView) ViewUtils.find(chat, "messages");
		kick(chat, room, bob.uid);
		// The failure notice puts the chat_msg_sys_fail_kick string before bob's name, the reverse
		// of the kick notice, and bob stays in the room.
		AppHost.runUntil(() -> ChatTest.texts(messages).contains(Papaya.getString("chat_msg_sys_fail_kick") + bob.name), 5000);
		assertNotNull(room.findUser(bob.uid));

		// Bob sends command 48 with the room and the app user's id; the app answers by showing
		// base_meout, marking the room offline and emptying its user list.
		bob.send(48, room.roomID, session.getUserID());
		AppHost.runUntil(() -> ChatTest.texts(messages).contains(Papaya.getString("base_meout")), 5000);
		assertEquals(Card.STATE_OFFLINE, room.getState());
		assertTrue(room.users.isEmpty());
	}

	@Test
	public void imAccountShowsItsContactsAndMessages() throws Exception {
		AppHost.launchLoggedIn();
		Session session = Papaya.getSession();
		// The nanoTime suffixes keep these names distinct from accounts made by earlier tests on
		// the same server.
		String alice = "alice" + System.nanoTime();
		String bobName = "bob" + System.nanoTime();
		Peer bob = Peer.login();
		bob.send(4, 2, bobName, "pw");
		// Bob's command-4 request carries 2, his name and a password; the number at index 1 of the
		// command-5 answer is kept as his IM id.
		int bobIm = (Integer) bob.await(5).get(1);
		bob.send(6, bobIm, alice, "are you there?");
		bob.sync();

		session.addIMAccount(2, alice, "secret");
		IMCardList im = session.getIms().get(0);
		// Polls until the account state is 3, it lists exactly one contact and that contact's
		// messages are loaded.
		AppHost.runUntil(() -> im.getImState() == 3 && im.size() == 1 && im.get(0).messages != null, 5000);
		IMUserCard contact = im.get(0);
		assertEquals(bobName, contact.getTitle());
		assertEquals(Card.STATE_ONLINE, contact.getState());
		assertTrue(session.getChattings().contains(contact));

		ChatActivity chat = Screens.run(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra(ChatActivity.EXTRAS_INT_ACTIVE, session.getChattings().indexOf(contact)));
		ListView messages = (ListView) ViewUtils.find(chat, "messages");
		assertEquals(List.of("are you there?"), ChatTest.texts(messages));
		say(chat, "yes");
		// The answer reaches bob as a command-8 vector with his IM id, alice's name and the text.
		assertEquals(List.of(8, bobIm, alice, "yes"), bob.await(8));
	}

	/**
	 * Ends the app and the POTP connections that earlier tests left open, so the room starts empty
	 * and the stand-in makes its first member the admin.
	 */
	static void emptyRooms(BackendServer server) throws InterruptedException {
		// The app quits before the server-side connections are closed.
		Papaya.quit();
		for (BackendServer.Connection c : server.connections) {
			c.close();
		}
		// Polls every 20 ms for at most 250 rounds, about 5 seconds; the assert fails if any
		// connection remains.
		for (int i = 0; i < 250 && !server.connections.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(server.connections.isEmpty());
	}

	static ChatRoomCard joined(Session session) {
		// Only the first room is checked: it must exist and be online.
		AppHost.runUntil(() -> session.getChatRooms().size() > 0 && session.getChatRooms().get(0).getState() == Card.STATE_ONLINE, 5000);
		return session.getChatRooms().get(0);
	}

	/** The chat screen on the room, once that user is in it. */
	static ChatActivity openRoom(ChatRoomCard room, int uid) {
		// Called only for its wait; the returned sid is dropped.
		sidOf(uid, room);
		return Screens.run(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra(ChatActivity.EXTRAS_INT_ACTIVE, Papaya.getSession().getChattings().indexOf(room)));
	}

	/** The room's users (action menu), that user, "kick". */
	static void kick(ChatActivity chat, ChatRoomCard room, int uid) {
		Screens.clickTitle(chat, "left_button");
		Screens.pick(0);
		ChatRoomUserListView users = (ChatRoomUserListView) Screens.dialog().getCustomView();
		int row = room.users.indexOf(room.findUser(uid));
		users.performItemClick(null, row, row);
		// Entry 2 of the user's menu is the kick, where entry 1 is the private chat.
		Screens.pick(2);
	}

	static int sidOf(int uid, ChatRoomCard room) {
		// Waits up to 5000 ms for the user to appear; the second findUser then reads the sid.
		AppHost.runUntil(() -> room.findUser(uid) != null, 5000);
		return room.findUser(uid).sid;
	}

	/** Whether the app has sent the stand-in that command. */
	static boolean sent(BackendServer server, int uid, int cmd) {
		// Scans every message the server received on each of that user's connections; the command
		// sits at index 0 and is read as a Number, so any numeric type matches.
		for (BackendServer.Connection c : server.users.get(uid).connections) {
			for (Vector<Object> m : c.received) {
				if (((Number) m.get(0)).intValue() == cmd) {
					return true;
				}
			}
		}
		return false;
	}
}
