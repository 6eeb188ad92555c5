/*
 * Runs the chat screen against the backend server, with Peer acting as a second user on its own
 * connection. The tests cover unread and notification handling, loading older messages, sending
 * text, emoticons and photos, blocking and unblocking, removing a friend, and a chat kept open
 * across a dropped connection. The helpers read the shown messages from the ListView adapter. Each
 * step waits with AppHost.runUntil, because replies arrive asynchronously.
 */
package com.jalvedex.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.EmoticonPanelView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	@Before
	public void setUp() {
		// Sends Robolectric logging to stdout, and clears the Screens state left over from an
		// earlier test.
		ShadowLog.stream = System.out;
		Screens.reset();
	}

	/**
	 * Casts every adapter item to ChatMessage, so a row of any other type throws
	 * ClassCastException.
	 */
	static List<ChatMessage> shown(ListView list) {
		List<ChatMessage> l = new ArrayList<ChatMessage>();
		for (Object o : Screens.items(list)) {
			l.add((ChatMessage) o);
		}
		return l;
	}

	/**
	 * String.valueOf turns a null message into "null" rather than throwing.
	 */
	static List<String> texts(ListView list) {
		List<String> l = new ArrayList<String>();
		for (ChatMessage m : shown(list)) {
			l.add(String.valueOf(m.getMsg()));
		}
		return l;
	}

	/**
	 * Depth-first search that matches the tag by identity, not by equals, and returns the first
	 * hit in child order or null.
	 */
	static View tagged(View v, Object tag) {
		if (v.getTag() == tag) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = tagged(((ViewGroup) v).getChildAt(i), tag);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	@Test
	public void chatShowsUnreadHistoryTextEmoticonAndPhoto() throws Exception {
		BackendServer server = AppHost.server();
		BackendServer.User me = server.newUser();
		Peer bob = Peer.login();
		bob.befriend(me.uid);
		long t = System.currentTimeMillis();
		// These two messages are sent before the app logs in. They are not counted as unread (the
		// count waits for exactly 1) and appear only after the scroll to the top loads earlier
		// messages.
		bob.send(6, -1, me.uid, "one", String.valueOf(t - 2000));
		bob.send(6, -1, me.uid, "two", String.valueOf(t - 1000));
		Screens.launchAs(me);
		Session session = Papaya.getSession();
		UserCard card = session.getFriends().findByUserID(bob.uid);

		bob.send(6, -1, me.uid, "three", String.valueOf(t));
		AppHost.runUntil(() -> card.messages != null && card.messages.getUnread() == 1, 5000);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// the notification opens the chat
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// getSavedIntent gives the Intent that the notification's PendingIntent would start, so
		// the chat opens exactly as a tap would open it.
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		ChatActivity chat = Screens.run(ChatActivity.class, open);
		// EXTRAS_INT_ACTIVE is an index into session.getChattings(), and opening the chat clears
		// the unread count.
		assertSame(card, session.getChattings().get(open.getIntExtra(ChatActivity.EXTRAS_INT_ACTIVE, -1)));
		assertEquals(0, card.messages.getUnread());
		ListView list = (ListView) ViewUtils.find(chat, "messages");
		AppHost.runUntil(() -> texts(list).equals(List.of("three")), 5000);
		// scrolling to the top loads what came before
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppHost.runUntil(() -> texts(list).equals(List.of("one", "two", "three")), 5000);
		// After both earlier messages have loaded, the card reports that its log has ended.
		assertTrue(card.isEndLog());

		ViewUtils.find(chat, "emoticon").performClick();
		EmoticonPanelView panel = (EmoticonPanelView) Screens.dialog().getCustomView();
		// Picking emoticon item 3 inserts the token "[e3]", which the asserts below expect in
		// front of the appended text.
		panel.performItemClick(null, 3, 3);
		EditText input = (EditText) ViewUtils.find(chat, "input");
		input.append(" hi");
		// The typed text becomes the fourth row, after the three loaded messages, and bob receives
		// it as field 2 of a command-3 message.
		ViewUtils.find(chat, "photo").performClick();
		assertEquals("[e3] hi", texts(list).get(3));
		assertEquals("[e3] hi", bob.await(3).get(2));

		File picture = new File(chat.getCacheDir(), "picture.png");
		// Writes a real 200×100 PNG to the cache directory, so the gallery result points to a file
		// the app can read.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", picture);
		ViewUtils.find(chat, "camera").performClick();
		// Chooses the second option of the menu that the camera button opens. That option starts
		// an activity for result, whose answer is delivered by hand below.
		Screens.pick(1);
		ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
		shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Waits for a fifth row that carries a picture ID above 0, which means the upload finished
		// and the ID was assigned.
		AppHost.runUntil(() -> shown(list).size() == 5 && shown(list).get(4).getPicId() > 0, 5000);
		ChatMessage photo = shown(list).get(4);
		Vector<Object> got = bob.await(3);
		// The picture ID bob receives in field 7 of the command-3 message matches the one shown in
		// the chat.
		assertEquals(photo.getPicId(), ((Number) got.get(7)).intValue());

		// The row is built directly from the adapter, and the clickable picture is found by its
		// tag, which is the message object itself.
		View row = list.getAdapter().getView(4, null, list);
		tagged(row, photo).performClick();
		LargeImageActivity large = Screens.follow(LargeImageActivity.class);
		AppHost.runUntil(() -> ViewUtils.find(large, "image").getVisibility() == View.VISIBLE, 5000);
	}

	@Test
	public void blockUnblockBlockedMeAndRemoveFriend() throws Exception {
		BackendServer server = AppHost.server();
		BackendServer.User me = server.newUser();
		Peer bob = Peer.login();
		Peer carol = Peer.login();
		carol.befriend(me.uid);
		Screens.launchAs(me);
		Session session = Papaya.getSession();
		bob.befriend(me.uid); // bob arrives by the 806 push
		AppHost.runUntil(() -> session.getFriends().findByUserID(bob.uid) != null, 5000);
		UserCard bobCard = session.getFriends().findByUserID(bob.uid);

		session.startChat(bob.uid, 0, 0);
		ChatActivity chat = Screens.follow(ChatActivity.class);
		// The middle title button asks to block, and the positive button confirms; the chat then
		// closes.
		Screens.clickTitle(chat, "middle_button");
		Screens.dialog().getButton(CustomDialog.BUTTON_POSITIVE).performClick();
		AppHost.runUntil(() -> bobCard.isBlocked() && chat.isFinishing(), 5000);
		// Bob is told of the block by an 807 message whose field 2 is 1.
		assertEquals(1, bob.await(807).get(2));
		bob.send(6, -1, me.uid, "while blocked", String.valueOf(System.currentTimeMillis()));
		bob.send(800, me.uid, -1L); // its reply comes after the stand-in has dropped the message above
		// Waiting for this reply makes sure the message sent while blocked has been handled before
		// the chat is opened again.
		bob.await(800);

		// opening a blocked chat offers to unblock
		session.startChat(bob.uid, 0, 0);
		ChatActivity again = Screens.follow(ChatActivity.class);
		// The positive button of the dialog shown on opening a blocked chat unblocks the friend.
		Screens.dialog().getButton(CustomDialog.BUTTON_POSITIVE).performClick();
		AppHost.runUntil(() -> !bobCard.isBlocked(), 5000);
		bob.send(6, -1, me.uid, "after", String.valueOf(System.currentTimeMillis()));
		ListView list = (ListView) ViewUtils.find(again, "messages");
		AppHost.runUntil(() -> texts(list).contains("after"), 5000);
		// The message sent during the block never reaches the chat.
		assertFalse(texts(list).contains("while blocked"));

		// removing the friend from the chat's action menu
		bob.received.clear();
		Screens.clickTitle(again, "left_button");
		Screens.pick(1);
		Screens.dialog().getButton(CustomDialog.BUTTON_POSITIVE).performClick();
		assertNull(session.getFriends().findByUserID(bob.uid));
		assertFalse(session.getFriendsAllList().contains(bobCard));
		Vector<Object> removed = bob.await(806);
		// The first four fields of the message bob receives are 806, 1, 0 and my user ID.
		assertEquals(List.of(806, 1, 0, me.uid), removed.subList(0, 4));

		// carol blocks me: her chat only says so and closes
		carol.send(801, me.uid);
		UserCard carolCard = session.getFriends().findByUserID(carol.uid);
		AppHost.runUntil(carolCard::isBlockedMe, 5000);
		session.startChat(carol.uid, 0, 0);
		ChatActivity blockedMe = Screens.follow(ChatActivity.class);
		// With carol blocking me, confirming the only dialog closes the chat.
		Screens.dialog().getButton(CustomDialog.BUTTON_POSITIVE).performClick();
		assertTrue(blockedMe.isFinishing());
	}

	@Test
	public void chatOpenOverAReconnectTakesTheNextChat() throws Exception {
		BackendServer server = AppHost.server();
		BackendServer.User me = server.newUser();
		Peer bob = Peer.login();
		Peer carol = Peer.login();
		bob.befriend(me.uid);
		carol.befriend(me.uid);
		Screens.launchAs(me);
		Session session = Papaya.getSession();
		AppHost.runUntil(() -> session.getFriends().findByUserID(bob.uid) != null, 5000);
		session.startChat(bob.uid, 0, 0);
		ChatActivity chat = Screens.follow(ChatActivity.class);
		// the connection drops with bob's chat open; the app logs in again and rejoins the lobby
		server.drop(me.uid);
		// The chat list first empties when the connection drops. It then holds one chat again
		// after the app logs back in, which can take up to 20 s.
		AppHost.runUntil(() -> session.getChattings().size() == 0, 5000);
		AppHost.runUntil(() -> session.getChattings().size() == 1, 20000);

		carol.send(6, -1, me.uid, "hello", String.valueOf(System.currentTimeMillis()));
		UserCard carolCard = session.getFriends().findByUserID(carol.uid);
		AppHost.runUntil(() -> session.getChattings().contains(carolCard), 5000);
		ListView list = (ListView) ViewUtils.find(chat, "messages");
		// The activity that stayed open now shows the first message held by chat 0, the very same
		// object, so it follows the chattings list.
		assertSame(session.getChattings().get(0).messages.iterator().next(), shown(list).get(0));
	}
}
