/*
 * Card view for one friend suggestion: an avatar, a name and an add button, replaced through a
 * fade-out/fade-in sequence. setSuggetsion holds the new card as pending and fetches its
 * thumbnail. When the fetch finishes, the rounded bitmap is kept and the fade-out runs. The
 * fade-out's end calls showSuggestion to make the pending card current, and the fade-in's end
 * reports success to the LoadFinishedDelegate. Pressing add sends a friend request for the current
 * card and at once starts loading the next suggestion from SuggestionManager. Both requests share
 * requestFinished and requestFailed, told apart by comparing against addRequest.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.RR;
import com.jalvedex.chat.SuggestionManager;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionImageView extends RelativeLayout implements View.OnClickListener, UrlRequest.RequestDelegate, Animation.AnimationListener{
	public static interface LoadFinishedDelegate {
		public abstract void onFinished(boolean success);
		public abstract void onStarted();
	}
	private ImageView avatarView;
	private TextView titleView;
	private Button addButton;
	private SuggestionManager.SuggestionCard card;
	private SuggestionManager.SuggestionCard pendingCard;
	private LoadFinishedDelegate loadFinishedDelegate;
	UrlRequest avatarRequest;
	UrlRequest addRequest;
	
	private Animation in, out;

	private Bitmap bitmap;
	
	private String category = "page_static_friends";
	/**
	 * Analytics action names are indexed by the clicked view: 0 for the add button, 1 for the
	 * avatar, 2 for the title. setupGA must supply at least three entries, or onClick indexes past
	 * the array.
	 */
	private String[] action = {"click_sug_person_invite","click_sug_person_photo","click_sug_person_middle"};
	private String label = "client";
	private int value = 0;
	
	public void setupGA(String cat, String[] act, String lab, int val){
		category = cat;
		action = act;
		label = lab;
		value = val;
	}
	
	public SuggestionImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setupViews(context);
	}

	public SuggestionImageView(Context context) {
		super(context);
		setupViews(context);
	}
	
	public LoadFinishedDelegate getDelegate() {
		return loadFinishedDelegate;
	}

	public void settDelegate(LoadFinishedDelegate loadFinishedDelegate) {
		this.loadFinishedDelegate = loadFinishedDelegate;
	}

	/**
	 * A null card does nothing, and a null delegate keeps the one already set. The shown card only
	 * changes after the thumbnail arrives, so a new call before then replaces the pending card and
	 * starts another request.
	 */
	public void setSuggetsion(SuggestionManager.SuggestionCard card,LoadFinishedDelegate loadFinishedDelegate) {
		if( card!=null ){
			if( loadFinishedDelegate!=null ){
				this.loadFinishedDelegate = loadFinishedDelegate;
			}
			this.pendingCard = card;
	      avatarRequest = new UrlRequest(WebUtils.createURL(this.pendingCard .getThumbUrl()), true);
	      avatarRequest.setDelegate(this);
	      avatarRequest.start(true); 
		}   
	}
	public void showSuggestion(Bitmap avatar){
		// The pending card is promoted only here, so the name and avatar switch between the two
		// fades rather than when the request completes.
		if( pendingCard!=null ){
			card = pendingCard;
			pendingCard = null;
		}
		if( card!=null ){
			titleView.setText(this.card.getName());
			// A null bitmap falls back to the avatar_unknown drawable.
			if( avatar!=null ){
				avatarView.setImageBitmap(avatar);
			} else {
				avatarView.setImageResource(RR.drawableID("avatar_unknown")); 
			}
		    // Listeners are attached only once a card is shown, so onClick can rely on card being
		    // non-null.
		    addButton.setOnClickListener(this);
		    avatarView.setOnClickListener(this);
		    titleView.setOnClickListener(this);
		} 
	}

	public SuggestionImageView(Context context, AttributeSet attributeSet,int defStyle) {
		super(context, attributeSet, defStyle);
		setupViews(context);
	}
	
	private void setInOutAnimation(Animation animation){
		if( animation!=null ){
			animation.setAnimationListener(this);
			startAnimation(animation);
		}
	}

	public void onClick(View v) {
		if( v==addButton ){
			String uids = "uids=" + card.getUserId();
			String url = "json_fuzzy_recommend_friends_sent?" + uids;
			addRequest = new UrlRequest(WebUtils.createURL(url), false);
			addRequest.setDelegate(this);
			addRequest.start(true);
			// The button stays disabled until the next card's fade-in starts (see
			// onAnimationStart).
			addButton.setEnabled(false);
			if( loadFinishedDelegate!=null ){
				loadFinishedDelegate.onStarted();
			}
			SuggestionManager manager = SuggestionManager.getInstance();
			// Loads the next suggestion right away. The null delegate argument keeps the current
			// delegate.
			setSuggetsion(manager.getSuggetsion(), null);
			
		    // GATrack
			GATrackWrapperBase.trackEvent(category, action[0], label, value);
		} else if( v==avatarView ){
			PPYActivityManager.openPRIALink(getContext(), "static_user_home?uid=" + card.getUserId());
			
		    // GATrack
			GATrackWrapperBase.trackEvent(category, action[1], label, value);
		} else {
			// on title click
		    // GATrack
			GATrackWrapperBase.trackEvent(category, action[2], label, value);
		}
	}

	public void requestFailed(UrlRequest failRequest, int statusCode) {
		LogUtils.w("suggestion friend request error code = %d",statusCode);
		// A failed add shows a toast and returns without notifying the delegate. Only a failed
		// avatar fetch reports onFinished(false), and its pending card then stays unshown.
		if( failRequest.equals(addRequest) ){
			ViewUtils.showToast(Papaya.getString("friend_add_fail"), 0);
			addRequest = null;
			return;
		} 
		if( loadFinishedDelegate!=null ){
			loadFinishedDelegate.onFinished(false);
		}
		avatarRequest = null;
	}

	public void requestFinished(UrlRequest finishedRequest) {
		byte[] bytes = finishedRequest.getData();
		if( finishedRequest.equals(addRequest) ){
			JSONObject result;

			String str = LangUtils.utf8String(bytes, "");
			try {
				result = new JSONObject(str);
				// The server signals success with res equal to 1. Any other value, or a body that
				// fails to parse, shows the failure toast.
				if( WebUtils.getJsonInt(result,"res")==1 ){
					ViewUtils.showToast(Papaya.getString("friend_add_succ"), 0);
				} else {
					ViewUtils.showToast(Papaya.getString("friend_add_fail"), 0);
				}
				addRequest = null;
			} catch (JSONException e) {
				LogUtils.e(e, "add request in suggestion json error ");
				ViewUtils.showToast(Papaya.getString("friend_add_fail"), 0);
				addRequest = null;
			}
			return;
		}
		// Any request other than addRequest is treated as the avatar fetch. The bitmap is kept in
		// a field because showSuggestion reads it later, at the end of the fade-out.
		bitmap = ViewUtils.getLeftRoundedCornerBitmap(finishedRequest.getBitmap(), ViewUtils.rp(4), 0);
		ViewUtils.runInHandlerThread(new Runnable(){

			public void run() {
				setInOutAnimation(out);
			}
			
		});
		avatarRequest = null;
	}
	
	public void onAnimationStart(Animation animation) {
		// The button is disabled when any animation starts and re-enabled only when the fade-in
		// starts, so it cannot be pressed during the fade-out.
		addButton.setEnabled(false);
		if( animation==in ){
			addButton.setEnabled(true);
		}
	}

	public void onAnimationEnd(Animation animation) {
		// The end of the fade-out swaps in the new card and starts the fade-in. The end of the
		// fade-in reports success.
		if( animation.equals(out) ){
			showSuggestion(bitmap);
			setInOutAnimation(in);
		} else {
			if( loadFinishedDelegate!=null ){
				loadFinishedDelegate.onFinished(true);
			}
		}
	}

	public void onAnimationRepeat(Animation animation) {
		
	}
	
	private void setupViews(Context context){
		inflate(context, RR.layoutID("suggestion_layout"), this);
		this.avatarView = (ImageView)this.findViewById(RR.id("avatar_image"));
		this.titleView = (TextView)this.findViewById(RR.id("title"));
		this.addButton = (Button)this.findViewById(RR.id("add"));
		in = AnimationUtils.loadAnimation(getContext(), RR.animID("fade_in"));
		// Both fades last 500 ms, so a full card swap takes about one second after the thumbnail
		// arrives.
		in.setDuration(500);
		out = AnimationUtils.loadAnimation(getContext(), RR.animID("fade_out"));
		out.setDuration(500);
	}

}
