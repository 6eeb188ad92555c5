package com.jalvedex.chat;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * A list of user cards, looked up by user ID.
 */
public class UserCardList extends CardList<UserCard> {
	public synchronized @CheckForNull UserCard findByUserID(int userID) {
		for (UserCard c : cards) {
			if (c.getUserID() == userID)
				return c;
		}
		return null;
	}
}
