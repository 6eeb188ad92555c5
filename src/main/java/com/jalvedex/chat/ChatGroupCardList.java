package com.jalvedex.chat;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class ChatGroupCardList extends CardList<ChatGroupCard> {
	public synchronized @CheckForNull ChatGroupCard findByGroupID(int groupID) {
		for (ChatGroupCard c : cards) {
			if (c.groupID == groupID)
				return c;
		}
		return null;
	}
}
