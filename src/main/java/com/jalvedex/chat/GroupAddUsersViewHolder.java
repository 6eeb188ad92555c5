/*
 * Holds the avatar, title and checkbox views of one friend row. setData fills the title and the
 * avatar card and keeps the user id. setImage loads the avatar from that id as a separate step, so
 * the adapter can skip it. Tapping the avatar or the title opens that user's home page and sends
 * an analytics event that names which of the two was tapped.
 */
package com.jalvedex.chat;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CardImageView;

public class GroupAddUsersViewHolder implements View.OnClickListener{
	public CardImageView avatarImage;
	public TextView titleView;
	public CheckBox checkBox;
	
	public String avatarUrl;

	/**
	 * User id of the last card given to setData; setImage and onClick read it, and it keeps the
	 * earlier value when setData receives null.
	 */
	private int id;
	public GroupAddUsersViewHolder(View childView){
		avatarImage = (CardImageView)ViewUtils.find(childView,"avatar");
		avatarImage.setMaxAnimationCount(0);
		titleView = (TextView)ViewUtils.find(childView,"title");
		checkBox = (CheckBox)ViewUtils.find(childView,"check"); 
		checkBox.setClickable(true);
		avatarImage.setDefaultDrawable(Papaya.getDrawable("avatar_unknown"));
	}
	
	public void setData(UserCard card){
		if (card == null){
			LogUtils.w("card is null in FriendsFriend");
			return;
		}
		titleView.setText(card.getTitle());
		id = card.getUserID();
		avatarImage.setDrawOnline(true);
		avatarImage.refreshWithCard(card, false);
		avatarImage.setImageUrl(null);
		avatarImage.setOnClickListener(this);
		titleView.setOnClickListener(this);
	}
	
	public void setRoundedCorner(int rcSize){
		avatarImage.setRcSize(rcSize);
	}
	
	/**
	 * Depends on setData having run first for this row, since it uses the stored id.
	 */
	public void setImage(){
			avatarImage.setUserID(id);
	}
	
	public void onClick(View v) {
		if(v == avatarImage || v == titleView){
				PPYActivityManager.openPRIALink(Papaya.getApplicationContext(), "static_user_home?uid=" + id);
				// The tracked event label tells a tap on the portrait apart from a tap on the
				// name.
				if(v == avatarImage)
					GATrackWrapperBase.trackEvent("page_static_friends", "click_person_protrait", "client", 0);
				else
					GATrackWrapperBase.trackEvent("page_static_friends", "click_person_middle", "client", 0);
		}
	}

}
