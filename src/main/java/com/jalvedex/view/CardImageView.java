/*
 * Shows a Card's image and, for user-type cards, resolves the avatar through the shared
 * ImageVersion registry from CacheManagerBase. refreshWithCard installs the card's default
 * drawable, image URL, state badge and grayscale, then calls setUserID for user cards. setUserID
 * asks the registry for a version: a positive version gives a versioned avatar URL, zero gives a
 * bundled unknown-avatar drawable, and -1 registers this view as a delegate so onImageUpdated
 * applies the version when it arrives. The type and id fields hold the key the view is subscribed
 * under, and removeDelegate releases it whenever the card changes.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.ImageVersion;
import com.jalvedex.chat.Card;
import com.jalvedex.chat.ChatGroupCard;
import com.jalvedex.chat.ChatGroupUserCard;
import com.jalvedex.chat.ChatRoomUserCard;
import com.jalvedex.chat.PrivateChatUserCard;
import com.jalvedex.chat.UserCard;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class CardImageView extends LazyImageView implements ImageVersion.Delegate {
	private Card card;
	private Drawable stateDrawable;
	/**
	 * Registry key of the current ImageVersion subscription, where -1 means none; setUserID uses
	 * type 2 and setChatGroupID uses type 4.
	 */
	private int type = -1, id = -1;
	private boolean drawOnline = false;
	
	public CardImageView(Context context) {
		super(context);
	}
    public CardImageView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    public CardImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
    
    public boolean isDrawOnline() {
		return drawOnline;
	}
    public void setDrawOnline(boolean drawOnline) {
		this.drawOnline = drawOnline;
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stateDrawable != null) {
        	int width = getWidth(), height = getHeight();
        	// The badge side is rp(16) capped at a third of the width, so if rp(16) exceeds 10, a
        	// 30-wide view gets a 10-wide badge, set rp(3) in from the right and bottom edges.
        	int stateWidth = Math.min(ViewUtils.rp(16), width / 3);
        	int stateMargin = ViewUtils.rp(3);
        	stateDrawable.setBounds(width - stateWidth - stateMargin, height - stateWidth - stateMargin, width - stateMargin, height - stateMargin);
        	stateDrawable.draw(canvas);
        }
    }    
	public void refreshWithCard(@CheckForNull Card card) {
		refreshWithCard(card, true);
	}
	public void refreshWithCard(@CheckForNull Card card, boolean refreshImage) {
		// For the same instance, including null twice in a row, only the badge and grayscale are
		// refreshed, so a changed state shows without reloading the image or touching the
		// subscription.
		if (card == this.card) {
			setStateDrawable(card == null ? 1 : card.getState());
			setGrayScaled(card == null ? false : card.isGrayScaled());
			return;
		}
		this.card = card;
		ImageVersion imageVersion = CacheManagerBase.getImageVersion();
		if (card == null) {
			setDefaultDrawable(null);
			setImageDrawable(null);
			setGrayScaled(false);
			// A null card is given state 1, which shows the badge when drawOnline is set.
			setStateDrawable(1);
			imageVersion.removeDelegate(this, type, id);
		} else {
			setDefaultDrawable(card.getDefaultDrawable());
			setImageUrl(card.getImageUrl());
			setStateDrawable(card.getState());
			// Unsubscribe under the previous card's key before clearing it; resetting type and id
			// first would leave the old delegate registered.
			imageVersion.removeDelegate(this, type, id);
			type = id = -1;
			// refreshImage gates only the UserCard branch, and a userID of 0 keeps the card's own
			// image URL.
			if (card instanceof UserCard && refreshImage) {
				UserCard userCard = (UserCard)card;
				if (userCard.getUserID() != 0)
					setUserID(userCard.getUserID());
			} else if (card instanceof ChatRoomUserCard) {
				final ChatRoomUserCard chatRoomUserCard = (ChatRoomUserCard)card;
				setUserID(chatRoomUserCard.userID);
			} else if (card instanceof PrivateChatUserCard) {
				final PrivateChatUserCard privateChatUserCard = (PrivateChatUserCard)card;
				setUserID(privateChatUserCard.userID);
			} else if(card instanceof ChatGroupUserCard){
				final ChatGroupUserCard chatUserCard = (ChatGroupUserCard)card;
				setUserID(chatUserCard.userID);
			}else if(card instanceof ChatGroupCard){
			} 
			setGrayScaled(card.isGrayScaled());
		}
	}
	
	public void setGroupAvatar(Drawable newDrawable){
		if(getDrawable() instanceof GroupAvatarDrawable)
			setImageDrawable(newDrawable);
		else{		
			setAnimationDrawable(newDrawable);
			postInvalidate();
		}
	}
	
	@Override
	public boolean onImageUpdated(int type, int id, int version) {
		// Updates for any other key are ignored, and only type 2 is handled, so updates for type 4
		// change nothing here.
		if (this.type == type && this.id == id) {
			switch (type) {
			case 2:
				if (version > 0)
					setImageUrl(LangUtils.format("getavatarhead?uid=%d&amp;v=%d", id, version));
				else
					setDefaultDrawable(Papaya.getBitmapDrawable("avatar_unknown"));
				break;
			}
		}
		return true;	
	}	
	protected void setStateDrawable(int state) {
		stateDrawable = null;
		// drawOnline is read here, so changing it takes effect on the next refresh rather than at
		// once.
		if (state != 0 && drawOnline) {
			stateDrawable = Papaya.getDrawable("state_1");
		}
	}
	public void setUserID(int userID) {		
		type = 2;
		id = userID;
		ImageVersion imageVersion = CacheManagerBase.getImageVersion();
		int imageVersionNumber = imageVersion.getVersion(type, id);
		// Values below -1 leave the image as refreshWithCard set it.
		if (imageVersionNumber > 0)
			setImageUrl(LangUtils.format("getavatarhead?uid=%d&amp;v=%d", userID, imageVersionNumber));
		else if (imageVersionNumber == 0)
			setDefaultDrawable(Papaya.getBitmapDrawable("avatar_unknown"));
		else if (imageVersionNumber == -1)
			imageVersion.addDelegate(this, type, id);
	}
	protected void setChatGroupID(int groupID) {
		type = 4;
		id = groupID;
		ImageVersion imageVersion = CacheManagerBase.getImageVersion();
		int imageVersionNumber = imageVersion.getVersion(type, id);
		// Unlike setUserID, a version of 0 installs no fallback drawable.
		if (imageVersionNumber > 0)
			setImageUrl(LangUtils.format("getgroupicon?cid=%d&amp;v=%d", groupID, imageVersionNumber));
		else if (imageVersionNumber == -1)
			imageVersion.addDelegate(this, type, id);
	}
}
