package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

/**
 * A user in a public chat room. sid is the user's session in the room, used for private chats.
 */
public class ChatRoomUserCard extends Card {
	public int userID;
	public int sid;
	public String nickname;
	public boolean myFriend;
	public boolean admin;

	@Override
	public String getTitle() {
		return nickname;
	}

	@Override
	public String getTimeLabel() {
		return null;
	}

	@Override
	public boolean isGrayScaled() {
		return false;
	}

	@Override
	public Drawable getDefaultDrawable() {
		return Papaya.getBitmapDrawable("avatar_unknown");
	}
}
