package com.jalvedex.chat;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of friends. The friend list of the social channel fills it through addUserFromJSON.
 */
public class FriendCardList extends UserCardList {
	public boolean isFriend(int userID) {
		return findByUserID(userID) != null;
	}

	/**
	 * Each item is an object with "uid" and "name", the same fields as a suggestion item, and "cid",
	 * the friend's contact id on the server, which removing the friend (POTP 19) names. A friend
	 * the session already holds a card for keeps that card, so open chats and unread counts stay
	 * with it; a new card starts in the given state. The list is sorted afterwards.
	 */
	public void addUserFromJSON(@CheckForNull JSONArray array, int state) {
		if (array == null)
			return;
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = WebUtils.getJsonObject(array, i);
			if (json == null)
				continue;
			int uid = WebUtils.getJsonInt(json, "uid", 0);
			UserCard c = findKnownCard(uid);
			if (c == null) {
				c = new UserCard(uid, WebUtils.getJsonString(json, "name", ""));
				c.setState(state);
			}
			c.setContactID(WebUtils.getJsonInt(json, "cid", 0));
			add(c);
		}
		sort();
	}

	/**
	 * time is in seconds since the epoch, the unit UserCard.getTimeLabel reads.
	 */
	public void updateMiniblog(int userID, String text, int time) {
		UserCard c = findByUserID(userID);
		if (c != null) {
			c.setMiniblog(text);
			c.setMiniblogTime(time);
		}
	}

	private @CheckForNull UserCard findKnownCard(int uid) {
		Session session = Papaya.getSession();
		if (session == null)
			return null;
		UserCard c = session.getFriends() != this ? session.getFriends().findByUserID(uid) : null;
		if (c == null) {
			CardList<Card> all = session.getFriendsAllList();
			for (int i = 0; i < all.size(); i++) {
				Card card = all.get(i);
				if (card instanceof UserCard && ((UserCard) card).getUserID() == uid)
					return (UserCard) card;
			}
		}
		return c;
	}
}
