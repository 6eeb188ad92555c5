/*
 * Covers group chats from both ends. The first test creates a group from a one-to-one chat, sends
 * and receives messages, mutes and unmutes, removes a member and leaves. The second test opens a
 * group made over HTTP from the Friends tab, adds a member, shows earlier messages and leaves
 * through the row's delete button. addOnly is shared by both tests to pick a single friend. Peers
 * confirm each step from the messages they receive.
 */
package com.jalvedex.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import backend.BackendServer;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.Session;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.ChatGroupUserListView;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.GroupAvatarDrawable;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		Screens.reset();
	}

	/** Shows the add-members screen of that intent, finds name the only friend offered, ticks it and confirms. */
	static AddGroupUsersActivity addOnly(Intent pickIntent, String name) {
		// Runs the picker from the intent that was captured, so its result can be handed to the
		// caller by hand.
		AddGroupUsersActivity pick = Screens.run(AddGroupUsersActivity.class, pickIntent);
		ListView friends = (ListView) ViewUtils.find(pick, "friendlist");
		// Exactly one friend must be offered, the one expected.
		assertEquals(List.of(name), FriendsTabTest.titles(friends));
		// A short idle lets the list lay out, so that child 0 exists before its holder is read.
		AppHost.idle(100);
		((GroupAddUsersViewHolder) friends.getChildAt(0).getTag()).checkBox.performClick();
		// The right title button confirms the selection and finishes the picker.
		Screens.clickTitle(pick, "right_button");
		return pick;
	}

	@Test
	public void createGroupChatListMembersMuteAndLeave() throws Exception {
		BackendServer server = AppHost.server();
		BackendServer.User me = server.newUser();
		Peer bob = Peer.login();
		Peer carol = Peer.login();
		bob.befriend(me.uid);
		carol.befriend(me.uid);
		Screens.launchAs(me);
		Session session = Papaya.getSession();

		// from the chat with bob: the group icon, the add tile, carol, done
		session.startChat(bob.uid, 0, 0);
		ChatActivity chat = Screens.follow(ChatActivity.class);
		Screens.clickTitle(chat, "right_button");
		GroupManagerActivity single = Screens.follow(GroupManagerActivity.class);
		// In the one-to-one chat's manager, the add tile is the view tagged 101.
		ViewUtils.find(single, "layout").findViewWithTag(101).performClick();
		Intent pickIntent = Screens.started(AddGroupUsersActivity.class);
		AddGroupUsersActivity pick = addOnly(pickIntent, carol.name);
		AppHost.runUntil(pick::isFinishing, 5000);
		// The picker's result code and intent are fed back to the manager by hand, which then
		// opens the new group chat.
		shadowOf(single).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		ChatActivity groupChat = Screens.follow(ChatActivity.class);
		ChatGroupCard group = (ChatGroupCard) session.getChattings().get(groupChat.getIntent().getIntExtra("active", -1));
		// Each member receives a 313 message whose field 1 is a vector that begins with the group
		// ID.
		assertEquals(group.groupID, ((Vector<?>) bob.await(313).get(1)).get(0));
		assertEquals(group.groupID, ((Vector<?>) carol.await(313).get(1)).get(0));

		ListView messages = (ListView) ViewUtils.find(groupChat, "messages");
		RoomImTest.say(groupChat, "hello all");
		// Carol receives a 309 message whose field 2 holds the text at index 2.
		assertEquals("hello all", ((Vector<?>) carol.await(309).get(2)).get(2));
		bob.send(308, group.groupID, "hi from bob", String.valueOf(System.currentTimeMillis()));
		// Group messages from others are shown as the sender's name, ": " and the text.
		AppHost.runUntil(() -> ChatTest.texts(messages).contains(bob.name + ": hi from bob"), 5000);

		// mute from the action menu (members, manage, mute, leave), then the member list
		Screens.clickTitle(groupChat, "left_button");
		// Entry 2 turns mute on; picking the same entry again later turns it off.
		Screens.pick(2);
		Screens.clickTitle(groupChat, "left_button");
		Screens.pick(0);
		ChatGroupUserListView members = (ChatGroupUserListView) Screens.dialog().getCustomView();
		// Three members: me, bob and carol.
		AppHost.runUntil(() -> members.getAdapter().getCount() == 3, 5000);
		bob.send(308, group.groupID, "while muted", String.valueOf(System.currentTimeMillis()));
		// sync makes sure the muted message has been handled before mute is turned off, so it
		// cannot arrive after.
		bob.sync();
		Screens.clickTitle(groupChat, "left_button");
		Screens.pick(2);
		// Cleared so that await(309) returns the reply to "unmuted" and not an older message.
		bob.received.clear();
		RoomImTest.say(groupChat, "unmuted");
		assertEquals("unmuted", ((Vector<?>) bob.await(309).get(2)).get(2));
		bob.send(308, group.groupID, "back", String.valueOf(System.currentTimeMillis()));
		AppHost.runUntil(() -> ChatTest.texts(messages).contains(bob.name + ": back"), 5000);
		// The message sent while muted is never shown.
		assertFalse(ChatTest.texts(messages).contains(bob.name + ": while muted"));

		// the admin puts carol out from the group screen: her tile, then "remove"
		Screens.clickTitle(groupChat, "right_button");
		GroupManagerActivity manager = Screens.follow(GroupManagerActivity.class);
		// Member tiles are tagged 100 plus the member's index among the cached cards.
		int carolTile = 100 + group.getCachedUserCards().indexOfKey(carol.uid);
		ViewUtils.find(manager, "layout").findViewWithTag(carolTile).performClick();
		Screens.pick(1);
		// Carol receives a 306 message whose field 1 is the group ID.
		assertEquals(group.groupID, carol.await(306).get(1));
		AppHost.runUntil(() -> group.getCachedUserCards().get(carol.uid) == null, 5000);
		Screens.back(manager);

		Screens.clickTitle(groupChat, "left_button");
		// Entry 3 leaves the group after confirmation; the group then drops out of the session's
		// list.
		Screens.pick(3);
		Screens.dialog().getButton(CustomDialog.BUTTON_POSITIVE).performClick();
		AppHost.runUntil(groupChat::isFinishing, 5000);
		assertFalse(session.getFriendsAllList().contains(group));
		bob.send(305, group.groupID, 0);
		Vector<Object> left = bob.await(305);
		assertEquals(3, left.size());
		// Bob's 305 request gets an answer of three fields, whose member vector begins with bob.
		assertEquals(bob.uid, ((Vector<?>) left.get(2)).get(0));
	}

	@Test
	public void friendsTabOpensGroupAddsMemberShowsHistoryAndLeaves() throws Exception {
		BackendServer server = AppHost.server();
		BackendServer.User me = server.newUser();
		Peer bob = Peer.login();
		Peer carol = Peer.login();
		Peer dave = Peer.login();
		for (Peer p : List.of(bob, carol, dave)) {
			p.befriend(me.uid);
		}
		// Bob and carol also become friends before bob creates a group with carol and me over
		// HTTP.
		bob.befriend(carol.uid);
		// The new group's ID is read from the "id" field of the JSON reply.
		int gid = new JSONObject(bob.http("social/json_createchatgroup?memids=[" + carol.uid + "," + me.uid + "]")).getInt("id");
		bob.send(308, gid, "earlier", String.valueOf(System.currentTimeMillis()));
		bob.sync();
		EntryActivity entry = Screens.launchAs(me);
		Session session = Papaya.getSession();
		entry.setCurrentTab(3);
		NewFriendsActivity tab = (NewFriendsActivity) entry.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) ViewUtils.find(tab, "friendlist");
		AppHost.runUntil(() -> session.getChatGroups().findByGroupID(gid) != null, 5000);
		ChatGroupCard group = session.getChatGroups().findByGroupID(gid);
		AppHost.runUntil(() -> Screens.items(list).contains(group), 5000);
		// The adapter position is the group's index plus one, skipping the search row.
		FriendsFriendViewHolder row = (FriendsFriendViewHolder) list.getAdapter()
				.getView(Screens.items(list).indexOf(group) + 1, null, list).getTag();

		// the group's picture asks to be drawn again as its members' heads arrive
		boolean[] redrawn = {false};
		// This callback records any invalidate, which shows the drawable asking to be redrawn.
		Drawable.Callback view = new Drawable.Callback() {
			public void invalidateDrawable(Drawable who) { redrawn[0] = true; }
			public void scheduleDrawable(Drawable who, Runnable what, long when) { }
			public void unscheduleDrawable(Drawable who, Runnable what) { }
		};
		GroupAvatarDrawable heads = new GroupAvatarDrawable();
		heads.setCallback(view);
		// Once the group's avatar list is set, the heads load and the drawable invalidates itself
		// through the callback.
		heads.setAvatarList(group.getAvatarList());
		AppHost.runUntil(() -> redrawn[0], 5000);

		// the group's title opens its screen; the add tile adds dave
		row.titleView.performClick();
		GroupManagerActivity manager = Screens.follow(GroupManagerActivity.class);
		// With three members at tags 100 to 102, tag 103 is the next tile, the add tile.
		ViewUtils.find(manager, "layout").findViewWithTag(103).performClick();
		Intent pickIntent = Screens.started(AddGroupUsersActivity.class);
		AddGroupUsersActivity pick = addOnly(pickIntent, dave.name);
		// The added member receives a 313 message whose field 1 begins with the group ID.
		assertEquals(gid, ((Vector<?>) dave.await(313).get(1)).get(0));
		AppHost.runUntil(() -> group.getCachedUserCards().get(dave.uid) != null, 5000);
		Screens.back(pick);
		Screens.back(manager);

		// its chat shows what was said before
		row.chatButton.performClick();
		ChatActivity chat = Screens.follow(ChatActivity.class);
		ListView messages = (ListView) ViewUtils.find(chat, "messages");
		// The chat shows only the earlier message, with bob's name in front.
		AppHost.runUntil(() -> ChatTest.texts(messages).equals(List.of(bob.name + ": earlier")), 5000);
		Screens.back(chat);

		// delete on the row leaves the group
		row.deleteView.performClick();
		Screens.dialog().getButton(CustomDialog.BUTTON_POSITIVE).performClick();
		AppHost.runUntil(() -> !Screens.items(list).contains(group), 5000);
		assertNull(session.getChatGroups().findByGroupID(gid));
	}
}
