package com.jalvedex.chat;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * Private chats started from chat rooms, looked up by the room session ID of the other user.
 */
public class PrivateChatCardList extends CardList<PrivateChatUserCard> {
	public synchronized @CheckForNull PrivateChatUserCard findBySID(int sid) {
		for (PrivateChatUserCard c : cards) {
			if (c.sid == sid)
				return c;
		}
		return null;
	}
}
