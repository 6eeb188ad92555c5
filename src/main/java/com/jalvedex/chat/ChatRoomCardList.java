package com.jalvedex.chat;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class ChatRoomCardList extends CardList<ChatRoomCard> {
	public synchronized @CheckForNull ChatRoomCard findByRoomID(int roomID) {
		for (ChatRoomCard c : cards) {
			if (c.roomID == roomID)
				return c;
		}
		return null;
	}
}
