package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

/**
 * A private chat with a chat-room user, addressed by the user's room session ID.
 */
public class PrivateChatUserCard extends Card {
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
