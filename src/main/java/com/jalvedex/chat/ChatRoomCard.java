package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A public chat room. Its state is online while this user is in the room.
 */
public class ChatRoomCard extends NamedCard {
	public int roomID;
	public int activeUserCount;
	public int capacity;
	public int attribute;
	public boolean admin;
	public String rule;
	public boolean allowPrivateChat;
	public List<ChatRoomUserCard> users = new ArrayList<ChatRoomUserCard>();

	/**
	 * A user already in the room is replaced by the new card.
	 */
	public synchronized void addUser(ChatRoomUserCard user) {
		removeUser(user.userID);
		users.add(user);
	}

	public synchronized void removeUser(int userID) {
		ChatRoomUserCard u = findUser(userID);
		if (u != null)
			users.remove(u);
	}

	public synchronized @CheckForNull ChatRoomUserCard findUser(int userID) {
		for (ChatRoomUserCard u : users) {
			if (u.userID == userID)
				return u;
		}
		return null;
	}

	/**
	 * Leaving the room, or being put out of it, empties the user list.
	 */
	public synchronized void logout() {
		users.clear();
		setState(STATE_OFFLINE);
	}

	@Override
	public boolean isGrayScaled() {
		return state == STATE_OFFLINE;
	}

	@Override
	public Drawable getDefaultDrawable() {
		return Papaya.getDrawable("chatroom_default");
	}
}
