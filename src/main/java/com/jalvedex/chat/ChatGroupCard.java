package com.jalvedex.chat;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.jalvedex.Papaya;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A chat group. It keeps a cache of its members keyed by user ID, and the user IDs whose avatars
 * make up its icon.
 */
public class ChatGroupCard extends NamedCard {
	public int groupID;
	public boolean isAdmin;
	public int attribute;
	public int activeUserCount;
	public int size;
	public String description;
	/**
	 * Bit 0 set means the group is blocked (muted) for this user.
	 */
	public int memberAttribute;

	private transient SparseArray<ChatGroupUserCard> userCards;
	private Vector<Object> avatarList;

	public synchronized SparseArray<ChatGroupUserCard> getCachedUserCards() {
		if (userCards == null)
			userCards = new SparseArray<ChatGroupUserCard>();
		return userCards;
	}

	/**
	 * Refills the member cache from the "friends" array of json_listinvited_chtgroup. Each item
	 * is an object with "uid" and "name".
	 */
	public synchronized void generateFriends(@CheckForNull JSONArray friends) {
		SparseArray<ChatGroupUserCard> cache = getCachedUserCards();
		cache.clear();
		if (friends == null)
			return;
		for (int i = 0; i < friends.length(); i++) {
			JSONObject json = WebUtils.getJsonObject(friends, i);
			if (json != null) {
				int uid = WebUtils.getJsonInt(json, "uid", 0);
				cache.put(uid, new ChatGroupUserCard(uid, WebUtils.getJsonString(json, "name", ""), null));
			}
		}
	}

	/**
	 * Finds the member, or creates and caches it.
	 */
	public synchronized ChatGroupUserCard getUserCard(int userID, String name) {
		ChatGroupUserCard c = getCachedUserCards().get(userID);
		if (c == null) {
			c = new ChatGroupUserCard(userID, name, null);
			userCards.put(userID, c);
		}
		return c;
	}

	public synchronized void addUserCard(int userID, String name, @CheckForNull String imageUrl) {
		if (getCachedUserCards().get(userID) == null)
			userCards.put(userID, new ChatGroupUserCard(userID, name, imageUrl));
	}

	public synchronized void removeUserById(int userID) {
		getCachedUserCards().remove(userID);
	}

	/**
	 * The entries are Integer user IDs.
	 */
	public Vector<Object> getAvatarList() {
		return avatarList;
	}

	public void setAvatarList(Vector<Object> avatarList) {
		this.avatarList = avatarList;
	}

	@Override
	public CharSequence getSubtitle() {
		return description;
	}

	@Override
	public boolean isGrayScaled() {
		return false;
	}

	@Override
	public Drawable getDefaultDrawable() {
		return Papaya.getDrawable("chatgroup_default_1");
	}
}
