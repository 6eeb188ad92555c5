package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

/**
 * A chat-room user, known by nickname: sid is the user's session in the room, by which private
 * chats address the user.
 */
public abstract class ChatRoomMemberCard extends Card {
	public int userID;
	public int sid;
	public String nickname;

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
