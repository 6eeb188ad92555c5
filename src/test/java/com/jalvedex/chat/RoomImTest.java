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
		Screens.reset();
	}

	static void say(ChatActivity chat, String text) {
		((EditText) ViewUtils.find(chat, "input")).setText(text);
		ViewUtils.find(chat, "photo").performClick();
	}

	@Test
	public void roomChatThenPrivateChatFromTheUserList() throws Exception {
		BackendServer server = AppHost.server();
		AppHost.launchLoggedIn();
		Session session = Papaya.getSession();
		AppHost.runUntil(() -> session.getChatRooms().size() > 0 && session.getChatRooms().get(0).getState() == Card.STATE_ONLINE, 5000);
		ChatRoomCard room = session.getChatRooms().get(0);
		Peer bob = Peer.login();
		AppHost.runUntil(() -> room.findUser(bob.uid) != null, 5000);

		// the room is among the open chats, as the chat screen shows them
		ChatActivity chat = Screens.run(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra(ChatActivity.EXTRAS_INT_ACTIVE, session.getChattings().indexOf(room)));
		ListView messages = (ListView) ViewUtils.find(chat, "messages");
		say(chat, "hello room");
		assertEquals("hello room", bob.await(26).get(4));
		bob.send(22, room.roomID, "hi there");
		AppHost.runUntil(() -> ChatTest.texts(messages).contains("hi there"), 5000);

		// the room's users (action menu), bob, "private chat"
		Screens.clickTitle(chat, "left_button");
		Screens.pick(0);
		ChatRoomUserListView users = (ChatRoomUserListView) Screens.dialog().getCustomView();
		int bobRow = room.users.indexOf(room.findUser(bob.uid));
		users.performItemClick(null, bobRow, bobRow);
		Screens.pick(1);
		say(chat, "just us");
		Vector<Object> got = bob.await(37);
		assertEquals(List.of(-1, "just us"), got.get(4));
		int mySid = (Integer) got.get(1);
		PrivateChatUserCard card = session.getPrivateChats().findBySID(room.findUser(bob.uid).sid);
		bob.send(32, mySid, "yes", String.valueOf(System.currentTimeMillis()));
		AppHost.runUntil(() -> ChatTest.texts(messages).equals(List.of("just us", "yes")), 5000);
		assertSame(card, session.getChattings().get(session.getChattings().indexOf(card)));

		// someone who was not asked is refused
		Peer carol = Peer.login();
		carol.send(32, mySid, "hello?", String.valueOf(System.currentTimeMillis()));
		int carolSid = sidOf(carol.uid, room);
		AppHost.runUntil(() -> sent(server, session.getUserID(), 62), 5000);
		assertNull(session.getPrivateChats().findBySID(carolSid));
	}

	@Test
	public void imAccountShowsItsContactsAndMessages() throws Exception {
		AppHost.launchLoggedIn();
		Session session = Papaya.getSession();
		String alice = "alice" + System.nanoTime();
		String bobName = "bob" + System.nanoTime();
		Peer bob = Peer.login();
		bob.send(4, 2, bobName, "pw");
		int bobIm = (Integer) bob.await(5).get(1);
		bob.send(6, bobIm, alice, "are you there?");
		bob.sync();

		session.addIMAccount(2, alice, "secret");
		IMCardList im = session.getIms().get(0);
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
		assertEquals(List.of(8, bobIm, alice, "yes"), bob.await(8));
	}

	static int sidOf(int uid, ChatRoomCard room) {
		AppHost.runUntil(() -> room.findUser(uid) != null, 5000);
		return room.findUser(uid).sid;
	}

	/** Whether the app has sent the stand-in that command. */
	static boolean sent(BackendServer server, int uid, int cmd) {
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
