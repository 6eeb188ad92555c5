package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * A member of a chat group, and the sender of the group's messages.
 */
public class ChatGroupUserCard extends NamedCard {
	public int userID;
	public boolean admin;
	private @CheckForNull String imageUrl;

	public ChatGroupUserCard() {
	}

	public ChatGroupUserCard(int userID, String name, @CheckForNull String imageUrl) {
		this.userID = userID;
		this.name = name;
		this.imageUrl = imageUrl;
	}

	@Override
	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public boolean isGrayScaled() {
		return state == STATE_OFFLINE;
	}

	@Override
	public Drawable getDefaultDrawable() {
		return Papaya.getBitmapDrawable("avatar_unknown");
	}
}
