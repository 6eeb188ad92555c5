package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LangUtils;

/**
 * A contact of an external IM account.
 */
public class IMUserCard extends Card {
	public IMCardList im;
	public String username;
	public String displayName;
	public String imStatus;

	/**
	 * The display name, or the username while the IM has sent none.
	 */
	@Override
	public String getTitle() {
		return LangUtils.isEmpty(displayName) ? username : displayName;
	}

	@Override
	public String getTimeLabel() {
		return null;
	}

	@Override
	public CharSequence getSubtitle() {
		return imStatus;
	}

	@Override
	public boolean isGrayScaled() {
		return state == STATE_OFFLINE;
	}

	@Override
	public Drawable getDefaultDrawable() {
		return im == null ? null : Papaya.getDrawable("im_" + im.protocal);
	}
}
