package com.jalvedex.chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.BadgeView;
import com.jalvedex.view.CardImageView;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.GroupAvatarDrawable;
import com.jalvedex.web.UrlRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views of one friends-list row, which shows either a single user or a chat group. It
 * also handles the row's clicks and touches, and receives the group member-list request.
 */
public class FriendsFriendViewHolder implements View.OnClickListener, View.OnTouchListener, UrlRequest.RequestDelegate{
	public CardImageView avatarImage;
	public TextView titleView;
	public BadgeView unreadView;
	public ImageButton deleteView;
	public ImageButton chatButton;
	public View bottomLine;
	public String avatarUrl;
	private Context context;
	private Card card;
	public boolean isSingle = true;
	private int id;
	RelativeLayout innerlayout;
	ProgressDialog pd;
	RelativeLayout chatRL;
	public FriendsFriendViewHolder(View childView){
		context = childView.getContext();
		avatarImage = (CardImageView)ViewUtils.find(childView,"avatar");
		titleView = (TextView)ViewUtils.find(childView,"title");
		unreadView = (BadgeView)ViewUtils.find(childView,"badge");
		chatRL = (RelativeLayout) ViewUtils.find(childView,"chat_layout");
		deleteView = (ImageButton)ViewUtils.find(childView,"delete");
		chatButton = (ImageButton)ViewUtils.find(childView,"chat");
		bottomLine = ViewUtils.find(childView,"bottomline");
		innerlayout = (RelativeLayout) ViewUtils.find(childView,"innerlayout");
		if (childView.getContext().getResources().getDisplayMetrics().density < 1.0f) {
			RelativeLayout.LayoutParams ly = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, ViewUtils.rp(2));
			ly.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomLine.setLayoutParams(ly);
		}
	}
	
	/**
	 * A null card returns early and the row keeps its previous data. isSingle and id come from the
	 * card type; any other Card subclass leaves them as they were.
	 */
	public void setData(Card card){
		if (card == null){
			LogUtils.w("card is null in FriendsFriend");
			return;
		}
		
		this.card = card;
		titleView.setText(card.getTitle());
		if (card instanceof UserCard){
			isSingle = true;
			id = ((UserCard)card).getUserID();
			avatarImage.setDrawOnline(true);
		}else if (card instanceof ChatGroupCard){
			isSingle = false;
			id = ((ChatGroupCard)card).groupID;
			avatarImage.setDrawOnline(false);
		}
		avatarImage.refreshWithCard(card, false);
		avatarImage.setImageUrl(null);
		// Clearing the badge first stops a recycled row from keeping the previous count when this
		// card has no messages.
		unreadView.setBadgeValue("");
		if (card.messages!=null){
			// The count is capped at two digits, so 150 unread shows "99". Zero shows no badge at
			// all.
			int unread =  (card.messages.getUnread() > 99) ? 99 : card.messages.getUnread();
			unreadView.setBadgeValue(unread  > 0 ? String.valueOf(unread) : "");
		}
		chatButton.setOnClickListener(this);
		deleteView.setOnClickListener(this);
		avatarImage.setOnClickListener(this);
		avatarImage.setOnTouchListener(this);
		titleView.setOnClickListener(this);
		titleView.setOnTouchListener(this);
	}
	
	public void setRoundedCorner(int rcSize){
		avatarImage.setRcSize(rcSize);
	}
	
	/**
	 * Uses the id and card set by setData, so call it after setData. A group avatar is a composite
	 * of its members' avatars, with the same corner size as the row avatar.
	 */
	public void setImage(){
		avatarImage.setMaxAnimationCount(1);
		if (card instanceof UserCard){
			avatarImage.setUserID(id);
		}else if (card instanceof ChatGroupCard){
			GroupAvatarDrawable d = new GroupAvatarDrawable();
			d.setRoundedCorner(avatarImage.getRcSize());
			d.setAvatarList(((ChatGroupCard)card).getAvatarList());
			avatarImage.setGroupAvatar(d);
		}
	}
	
	public void onClick(View v) {
		if(v == chatButton){
			if (isSingle){
				// A one-to-one chat starts directly only once the user's own chat color is chosen.
				// Otherwise the color picker opens first with the target user id.
				if (Session.SELF_CARD.isSelectedColor()){
					Papaya.getSession().startChat(id,  (card.isBlocked())?1:0,  (card.isBlockedMe())?1:0);
				}else{
					Intent intent = new Intent(v.getContext(), ChatColorActivity.class);
					intent.putExtra("userId", id);
					PPYActivityManager.startActivity(intent);
				}
				GATrackWrapperBase.trackEvent("page_static_friends", "click_person_chat", "client", 0);
			}else {
		    	Papaya.getSession().startGroupChat(id, "");
		    	GATrackWrapperBase.trackEvent("page_static_friends", "click_group_chat", "client", 0);
			}
		}else if(v == deleteView){
			String button;
			String text;
			if (isSingle){
				button = Papaya.getString("btn_remove");
				text= LangUtils.format(Papaya.getString("alert_remove_friend"), card.getTitle());
				GATrackWrapperBase.trackEvent("page_static_friends", "click_person_delete", "client", 0);
			}else{
				button = Papaya.getString("btn_leave");
				text = LangUtils.format(Papaya.getString("alert_chatgroup_leave_confirm"), card.getTitle());
				GATrackWrapperBase.trackEvent("page_static_friends", "click_group_delete", "client", 0);
			}
			new CustomDialog.Builder(v.getContext()).
			setMessage(text).
			setPositiveButton(button, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Friend removal has no delegate, so its result is not handled here.
							// Leaving a group sends message 303 with the group id.
							if (isSingle){
								UrlRequest r = new UrlRequest(WebUtils.createURL("json_deletefriend?fid="+id), false);
						    	r.start(true);
							}else{
						    	Papaya.send(303, id);
							}
						}
					}).
			setNegativeButton(Papaya.getString("btn_cancel"), null).show();
		}else if(v == avatarImage || v == titleView){
			if (isSingle){
				PPYActivityManager.openPRIALink(Papaya.getApplicationContext(), "static_user_home?uid=" + id);
				if(v == avatarImage)
					GATrackWrapperBase.trackEvent("page_static_friends", "click_person_protrait", "client", 0);
				else
					GATrackWrapperBase.trackEvent("page_static_friends", "click_person_middle", "client", 0);		
			}else{
				//group action
				showPd(context);
				UrlRequest r = new UrlRequest(WebUtils.createURL("json_listinvited_chtgroup?gid="+((ChatGroupCard)card).groupID), false);
				r.setDelegate(this);
		    	r.start(true);
		    	GATrackWrapperBase.trackEvent("page_static_friends", "click_group_info", "", 0);
			}
		}
	}

	/**
	 * Mirrors press state onto the whole row and clears it on the side buttons. Returning false
	 * lets the click still reach onClick.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			innerlayout.setPressed(true);
			deleteView.setPressed(false);
			chatButton.setPressed(false);
		}else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
			innerlayout.setPressed(false);
		}
		return false;
	}

	public void requestFailed(UrlRequest failRequest, int statusCode) {
		dismissPd();
		ViewUtils.showConnectionErrorAlert(context);
	}

	/**
	 * Only the group-info request uses this delegate, so the card here is a ChatGroupCard.
	 * is_admin counts as true only when it equals 1. The dialog is dismissed whether parsing
	 * succeeds or fails.
	 */
	public void requestFinished(UrlRequest finishedRequest) {
		String con = LangUtils.utf8String(finishedRequest.getData(), "");
		ChatGroupCard group = (ChatGroupCard)card;
		try {
			JSONObject json = new JSONObject(con);
			int isAdmin = WebUtils.getJsonInt(json, "is_admin", 0);
			group.isAdmin = isAdmin == 1 ? true : false;
			JSONArray arr = WebUtils.getJsonArray(json, "friends");
			group.generateFriends(arr);
			startGourpManagerActvity(context);
		} catch (JSONException e) {
			LogUtils.w("json parse error");
			ViewUtils.showConnectionErrorAlert(context);
		}
		dismissPd();
	}
	
	/**
	 * One dialog is created per holder and reused on later calls. It is indeterminate and can be
	 * cancelled by the user.
	 */
	private void showPd(Context context){
		if (pd == null){
			pd = ProgressDialog.show(context, "", Papaya.getString("web_loading"), true, true);
		}else{
			pd.show();
		}
	}
	
	private void dismissPd(){
		if (pd!=null && pd.isShowing()){
			pd.dismiss();
		}
	}
	

	
	/**
	 * The group id goes under the "userId" key, which GroupManagerActivity reads together with
	 * isSingle.
	 */
	private void startGourpManagerActvity(Context context){
        Intent intent = new Intent(context, GroupManagerActivity.class);
        intent.putExtra("isSingle", isSingle);
        intent.putExtra("userId",id);
		PPYActivityManager.startActivity(intent);
	}

}
