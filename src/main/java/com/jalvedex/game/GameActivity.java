/*
 * Shows a game's launch screen: a banner background, a play button drawn from cached per-package
 * images, a notification badge, and a lower strip holding either friend suggestions or a circle ad
 * panel. On create it builds the image paths from the last segment of the package name, lays out
 * the views, and posts the MD5 of each cached image so the reply can name which images to download
 * again into the cache. A timer polls the notification count every minute, and each resume polls
 * it again and asks CircleAdManager for info. The callbacks from that request swap the lower strip
 * between the suggestion row and the ad panel, while network replies arrive through the activity
 * itself (count), UpdateDelegate (image check) and ImageDelegate (ad picture).
 */
package com.jalvedex.game;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.chat.SuggestionManager;
import com.jalvedex.game.ad.CircleAdInfo;
import com.jalvedex.game.ad.CircleAdManager;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.BadgeView;
import com.jalvedex.view.SuggestionImageView;
import com.jalvedex.web.PotpWebGameBridge;
import com.jalvedex.web.UrlRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the request delegate for the notification-count request and as the CircleAdManager info
 * delegate, which delivers friend suggestions and circle ads.
 */
public class GameActivity extends TitleActivity implements UrlRequest.RequestDelegate, CircleAdManager.InfoDelegate{

	/**
	 * Used as the event category for every trackEvent call in this class.
	 */
	public static final String GA_CATEGORY = "client_static_game_v3";
	static final String checkURL = "json_checkupdate_gamepage_pics";
	/**
	 * The %s is filled with the package-name tail, so a package "com.example.foo" gives
	 * "images/games/foo/native/btn.png"; the same path is the cache key, the bundle fallback and
	 * the download target.
	 */
	static final String GAME_BTN_PIC = "images/games/%s/native/btn.png";
	static final String GAME_BTN_DOWN_PIC = "images/games/%s/native/btn_down.png";
	static final String GAME_BANNER_PIC = "images/games/%s/native/banner.png";
	
	/**
	 * One UpdateDelegate and one ImageDelegate serve every request of their kind; imgDelegate is
	 * re-pointed to the newest ad by setAdInfo before each image request.
	 */
	UpdateDelegate delegate = new UpdateDelegate();
	ImageDelegate imgDelegate = new ImageDelegate();
	static final String noti_checkURL = "json_get_notification_num";
	private RelativeLayout layout_news;
	private RelativeLayout mainLayout;
	private RelativeLayout bannerLayout;
	private Button moregameBtn;
	private ImageButton playButton;
	private SuggestionImageView[] suggestionView;
	private BadgeView badgeView;
	/**
	 * Written by requestFinished and read later by the posted Runnable; always kept in the range 0
	 * to 99.
	 */
	private int msgnum;
	private String packageName;
	private ImageView backgroundImg;
	private String bannerPath;
	private String btnPath;
	private String btnDownPath;
	private Timer timer = new Timer();
	private LinearLayout suggestionLayout;
	private LinearLayout activityLayout;

	private TextView activityTitle;
	private ImageView activityContent;
	static final String checkBannerUrl = "games/json_snsgames_rec";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.titleView.setVisibility(View.GONE);
		packageName = this.getPackageName();
		// Keeps only the part after the last dot, so "com.jalvedex.papayaDiamond" becomes
		// "papayaDiamond". With no dot, lastIndexOf gives -1 and the whole name is kept.
		packageName = packageName.substring(packageName.lastIndexOf(".")+1);
		bannerPath = LangUtils.format(GAME_BANNER_PIC, packageName);
		btnPath = LangUtils.format(GAME_BTN_PIC, packageName);
		btnDownPath = LangUtils.format(GAME_BTN_DOWN_PIC, packageName);
		initViews();
		sendUpdateRequest();
		// Polls the notification count at once and then every 60000 ms (one minute) on the timer's
		// thread. It keeps running until finish() or onDestroy() cancels the timer.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendMsgNumRequest();
			}
		}, 0, 60000);
	}
	/**
	 * The last ad whose image was requested; compared by id to skip repeats, and cleared when
	 * suggestions replace the ad panel.
	 */
	CircleAdInfo currentInfo = null;
	/**
	 * Must run after the three image paths are set, since init_images reads them together with the
	 * views found here.
	 */
	private void initViews() {
		setContentView(RR.layoutID("game_layout"));

		this.mainLayout = (RelativeLayout) findViewById(RR
				.id("main_screen"));
		this.bannerLayout = (RelativeLayout) findViewById(RR
				.id("banner_screen"));
		this.playButton = (ImageButton) ViewUtils.find(mainLayout, "btn_play");
		this.badgeView = (BadgeView) ViewUtils.find(mainLayout, "badgeview");
		
		 this.backgroundImg= (ImageView)
		 ViewUtils.find(mainLayout,"background_img");
		this.moregameBtn = (Button) ViewUtils.find(mainLayout,
				"img_moregames");
		this.layout_news = (RelativeLayout) ViewUtils.find(mainLayout,
				"layout_news");

		this.layout_news.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PPYActivityManager.openPRIALink(GameActivity.this,"static_notification");
				GATrackWrapperBase.trackEvent(GA_CATEGORY,
						"click_notification", "", 1);
			}
		});

		backgroundImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GATrackWrapperBase.trackEvent(GA_CATEGORY,
						" click_sreenshot", "", 1);
			}
		});
		
		
		init_images();
		playButton.setFocusable(true);
		playButton.setClickable(true);
		playButton.setScaleType(ImageView.ScaleType.FIT_XY);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GATrackWrapperBase.trackEvent(GA_CATEGORY,
						" click_enter", "", 1);
				// instanceof is false for null, so the game only launches when getInstance returns
				// an object.
				if (PotpWebGameBridge.getInstance() instanceof PotpWebGameBridge) {
					ViewUtils.post(new Runnable() {

						@Override
						public void run() {
							// For one specific package the button opens a link instead of starting
							// the game by GameConfig.game_id.
							if (!getPackageName().equals("com.jalvedex.papayaDiamond"))
								PotpWebGameBridge
										.getInstance().startGame(
										Integer.valueOf(GameConfig.game_id),
										null);
							else
								PPYActivityManager.openPRIALink(GameActivity.this, "static_game_entry_1300");
						}
					});
				}
				// Block repeated taps for a few seconds
				v.setClickable(false);
				// Re-enables playButton, which is the same view as v, after 5000 ms.
				ViewUtils.postDelayed(new Runnable() {

					@Override
					public void run() {
						playButton.setClickable(true);
					}
				}, 5000);

			}
		});

		this.moregameBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PPYActivityManager.startActivity(GameActivity.this, new Intent(GameActivity.this, MoreGameActivity.class));
				GATrackWrapperBase.trackEvent(GA_CATEGORY,
						" click_hotgames", "", 1);
			}
		});
		
		suggestionLayout = (LinearLayout)ViewUtils.find(bannerLayout, "friendsuggestions");
		// Exactly three slots, bound to views "suggestion1" to "suggestion3", each tagged for
		// analytics with its 1-based index.
		suggestionView = new SuggestionImageView[3];
		GATrackWrapperBase.trackEvent(GA_CATEGORY, "display", "", 1);
		for(int i = 0; i < 3; i++){
			this.suggestionView[i] = (SuggestionImageView) ViewUtils.find(suggestionLayout, "suggestion"+(i+1));
			this.suggestionView[i].setupGA(GA_CATEGORY, new String[]{"click_addfriends", "click_portrait", ""}, ""+(i+1), 1);
		}
		activityLayout = (LinearLayout)ViewUtils.find(bannerLayout, "activitylayout");
		activityTitle = (TextView)ViewUtils.find(activityLayout, "activitytitle");
		activityContent = (ImageView)ViewUtils.find(activityLayout, "activitycontent");
	}

	/**
	 * Called from initViews and from the refresh menu item; it reads only what is cached or
	 * bundled now, so images downloaded later appear only on one of those calls.
	 */
	protected void init_images() {
		CacheFileDescriptor fd = null;
		// cacheOrBundleFD yields null when neither the cache nor the bundle has the file; the
		// background is then left unset and only logged.
		fd=CacheManagerBase.getWebCache().cacheOrBundleFD(
				WebUtils.createURL(bannerPath).toString(), bannerPath);
		if (fd != null) {
			backgroundImg.setImageBitmap(ViewUtils.bitmapFromFD(fd));
		} else {
			LogUtils.e("background image is null");
		}
		
		StateListDrawable sd = new StateListDrawable();
		
		fd=CacheManagerBase.getWebCache().cacheOrBundleFD(
				WebUtils.createURL(btnDownPath).toString(), btnDownPath);
		if (fd != null) {
			// The pressed state is added before the wildcard because StateListDrawable uses the
			// first matching entry, and WILD_CARD matches every state.
			sd.addState(new int[]{android.R.attr.state_pressed},ViewUtils.drawableFromFD(fd));
		}
		
		fd=CacheManagerBase.getWebCache().cacheOrBundleFD(
				WebUtils.createURL(btnPath).toString(), btnPath);
		if (fd != null) {
			sd.addState(StateSet.WILD_CARD, ViewUtils.drawableFromFD(fd));
		}
		
		// Size and place the play button for the screen's width and density
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		playButton.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) playButton.getLayoutParams();
		// Example: density 2 and 720 px wide gives 720 >= 720, so topMargin becomes 560 px.
		if(dm.widthPixels >= 360*dm.density && dm.density == 2){
			rlp.topMargin = (int)(280*dm.density);
		}
		if(this.getPackageName().equals("com.jalvedex.papayaDiamond"))
		{
			rlp.width=(int)(230 * dm.density);
		}
		// Screens at least 480 dp wide get a 230 dp wide button, though a later branch may
		// overwrite it.
		if(dm.widthPixels >= 480*dm.density){
			rlp.width = (int)(230*dm.density);
		}
		// Example: density 0.75 and 240 px wide is 320 dp, so topMargin is (int)135.0 = 135 and
		// width is (int)112.5 = 112.
		if(dm.widthPixels >= 320*dm.density && dm.widthPixels <= 454*dm.density&&dm.density == 0.75){
			rlp.topMargin = (int)(180*dm.density);
			rlp.width = (int)(150*dm.density);
			if(this.getPackageName().equals("com.jalvedex.papayaDiamond"))
				rlp.width=(int)(215*dm.density);
		}
		else if(dm.widthPixels >= 400*dm.density&&dm.widthPixels <= 680*dm.density&&dm.density == 1.5){
			rlp.topMargin = (int)(330*dm.density);
			rlp.width = (int)(150*dm.density);
			if(this.getPackageName().equals("com.jalvedex.papayaDiamond"))
				rlp.width=(int)(215*dm.density);
		}
		else if(dm.widthPixels >= 600*dm.density&&dm.widthPixels <= 962*dm.density&&dm.density<=1.34){
			rlp.topMargin = (int)(485*dm.density);
			rlp.width = (int)(265*dm.density);
			if(this.getPackageName().equals("com.jalvedex.papayaDiamond"))
				rlp.width=(int)(400*dm.density);
		}
		else if(dm.widthPixels >= 600*dm.density&&dm.widthPixels <= 1024*dm.density&&dm.density==1){
			rlp.topMargin = (int)(600*dm.density);
			rlp.width = (int)(265*dm.density);
			if(this.getPackageName().equals("com.jalvedex.papayaDiamond"))
				rlp.width=(int)(400*dm.density);
		}else if(dm.widthPixels == 320*dm.density&&dm.widthPixels == 499*dm.density)
		{
			
		}else if(dm.widthPixels >= 400*dm.density&&dm.widthPixels <= 680*dm.density&&dm.density == 1.5){
			rlp.topMargin = (int)(330*dm.density);
			rlp.width = (int)(150*dm.density);
			if(this.getPackageName().equals("com.jalvedex.papayaDiamond"))
				rlp.width=(int)(215*dm.density);
		}
		// Keep the button image's aspect ratio
		final int btnimageW=ViewUtils.rp(sd.getIntrinsicWidth());
		final int btnimageH=ViewUtils.rp(sd.getIntrinsicHeight());		
		// Height follows the image's ratio with integer division; width 300 and an image of 200 by
		// 80 give 300*80/200 = 120.
		rlp.height=(rlp.width*btnimageH)/btnimageW;
		// For that one package the height is never below 75 dp.
		if(rlp.height<75*dm.density&&this.getPackageName().equals("com.jalvedex.papayaDiamond"))
		{
			rlp.height=(int)(75*dm.density);
		}
		playButton.setImageDrawable(sd);
		// The edited params take effect only through this call.
		mainLayout.updateViewLayout(playButton, rlp);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Stops any fade still running on the ad panel before init may start a new one.
		this.activityLayout.clearAnimation();
		init();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void finish() {
		super.finish();
		// The timer is stopped here and again in onDestroy. A cancelled Timer cannot be
		// scheduled again.
		timer.cancel();
	}
	
	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = true;
		// Build.VERSION.SDK is a string and is parsed here; on API 11 and up in non-dev builds no
		// refresh item is added, but true is still returned.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 11 && !PapayaConfigBase.DEV_BUILD) {
			LogUtils.d("API Level is %d, abandon menu button", Integer.valueOf(Build.VERSION.SDK));
		} else {
			result = super.onPrepareOptionsMenu(menu);
			// Item id 8 is the refresh entry handled in onMenuItemSelected.
			menu.add(Menu.NONE, 8, 0, RR.stringID("base_menu_8"))
					.setIcon(RR.drawableID("menu_refresh"));
		}
		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {	
		boolean result = true;
		// The item is handled here only when the superclass did not consume it; refresh reloads
		// images from cache and polls the count and ad again.
		if (!super.onMenuItemSelected(featureId, item)) {
			switch (item.getItemId()) {
			case 8:
				init_images();
				init();
				break;
			default:
				result = false;
				break;
			}
		}
		return result;
	}
	

	/**
	 * Handles the image-check reply; failures are ignored, so the current images simply stay.
	 */
	class UpdateDelegate implements UrlRequest.RequestDelegate{

		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {
			
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			// The body is decoded as UTF-8; a null or empty result skips all parsing.
			String result = null;
			try {
				result = new String(finishedRequest.getData(),"utf-8");
			} catch (UnsupportedEncodingException e) {
				result = null;
				e.printStackTrace();
			}
			if(!LangUtils.isEmpty(result)){
				try {
					JSONObject resultObj = new JSONObject(result);
					// Only res 1 is acted on; then each of btn, btn_down and banner whose status
					// is 1 has its url downloaded over the matching cache path.
					int res = resultObj.optInt("res", 0);
					if(res==1)
					{
						JSONObject pics = resultObj.optJSONObject("pics");
						if(pics!=null)
						{
							JSONObject btn = pics.optJSONObject("btn");
							JSONObject btn_down = pics.optJSONObject("btn_down");
							JSONObject banner = pics.optJSONObject("banner");
							if(btn!=null)
							{
								if(btn.optInt("status",0)==1)
								{
									//downLoad
									startDownLoad(btnPath,btn.optString("url"));
								}
							}
							if(btn_down!=null)
							{
								if(btn_down.optInt("status",0)==1)
								{
									//downLoad
									startDownLoad(btnDownPath,btn_down.optString("url"));
								}
							}
							if(banner!=null)
							{
								if(banner.optInt("status",0)==1)
								{
									//downLoad
									startDownLoad(bannerPath,banner.optString("url"));
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		
	}
	
	private void sendUpdateRequest(){
		UrlRequest request = new UrlRequest(WebUtils.createURL(checkURL), false);
		// This local shadows the field, so the full package name is sent, not the trimmed tail.
		String packageName = this.getPackageName();
		request.addPostParam("pname", packageName);
		request.addPostParam("banner", getMD5ForPath(bannerPath));
		request.addPostParam("btn", getMD5ForPath(btnPath));
		request.addPostParam("btn_down", getMD5ForPath(btnDownPath));
		request.setDelegate(delegate);
		request.start(false);
	}
	
	/**
	 * Returns "" when the image is in neither cache nor bundle, so the server gets an empty hash
	 * for it.
	 */
	private String getMD5ForPath(String path){
		String md5 = "";
		CacheFileDescriptor fd = null;
		fd=CacheManagerBase.getWebCache().cacheOrBundleFD(
				WebUtils.createURL(path).toString(), path);
		if (fd != null) {
			md5 = IOUtils.md5(IOUtils.dataFromStream(fd.openInput()));
		}
		return md5;
	}
	
	//photo btn btn_down banner
	private void startDownLoad(String savePath,String url){
		// The download has no delegate, so nothing here learns whether it finished; the file goes
		// to the same cache entry that cacheOrBundleFD reads by this path's URL.
		if(LangUtils.isEmpty(savePath)||LangUtils.isEmpty(url))
			return;
		UrlRequest picRequest = new UrlRequest(WebUtils.createURL(url), false);
		picRequest.setSaveFile(CacheManagerBase.getWebCache().cachedFile(WebUtils.createURL(savePath).toString(), false));
		picRequest.start(false);
	}
	
	/**
	 * Runs on every resume and on refresh: one count poll plus one ad info request answered
	 * through the InfoDelegate callbacks.
	 */
	private void init(){
		sendMsgNumRequest();
		CircleAdManager.getInstance().getInfo(this);
	}
	
	/**
	 * Called both from the timer's thread and from init; every reply goes to this activity's
	 * requestFinished.
	 */
	private void sendMsgNumRequest(){
		UrlRequest request =  new UrlRequest(WebUtils.createURL(noti_checkURL), false);
		request.setDelegate(this);
		request.start(false);
	}

	@Override
	public void requestFailed(UrlRequest failRequest, int statusCode) {
		
	}

	@Override
	public void requestFinished(UrlRequest finishedRequest) {
		// Six counters are summed and capped, so 40 requests plus 70 mails show as 99; a total of
		// 0 clears the badge.
		String result = LangUtils.stringValue(finishedRequest.getData());
		JSONObject json = WebUtils.parseJsonObject(result);
		msgnum = 0;
		msgnum = msgnum + json.optInt("request", 0);
		msgnum = msgnum + json.optInt("pmail", 0);
		msgnum = msgnum + json.optInt("request_chatgroup", 0);
		msgnum = msgnum + json.optInt("notification", 0);
		msgnum = msgnum + json.optInt("request_circle", 0);
		msgnum = msgnum + json.optInt("request_friend", 0);
		if (msgnum > 99) msgnum = 99;		
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				// The badge and the "home" tab label always show the same value.
				badgeView.setBadgeValue(msgnum > 0 ? ""+msgnum : "");
				Papaya.getTabBadgeValues().setLabel("home", msgnum > 0? ""+msgnum:"");
				Papaya.getTabBadgeValues().fireDataStateChanged();
			}
		});
	}

	@Override
	public void onFriendRecommendFinish(UrlRequest finishedRequest,
			final List<SuggestionManager.SuggestionCard> suggestionCards) {
		GATrackWrapperBase.trackEvent(GA_CATEGORY, "display_friends", "", 1);
		// Showing suggestions clears currentInfo so the next ad, even with the same id, is loaded
		// again, and fades out the ad panel if it is visible.
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				currentInfo = null;
				if(activityLayout.getVisibility() == View.VISIBLE){
					Animation anim = new AlphaAnimation(1f, 0f);
					anim.setDuration(800L);
					anim.setFillAfter(false);
					activityLayout.startAnimation(anim);
					activityLayout.setVisibility(View.GONE);
				}
				suggestionLayout.setVisibility(View.VISIBLE);
				// At most three cards are shown; with two cards the third slot keeps whatever it
				// showed before.
				int len = suggestionCards.size() > 3 ? 3 : suggestionCards.size();
				for(int i = 0; i < len; i++){
					SuggestionManager.SuggestionCard suggestionCard = suggestionCards.get(i);					
					suggestionView[i].setSuggetsion(suggestionCard,null);
					
				}
				SuggestionManager.getInstance().getSuggetsion();
			}
		});
	}

	@Override
	public void onFriendRecommendFail(UrlRequest failedRequest, int statusCode) {
	}

	
	/**
	 * Holds the ad only through a SoftReference, so every use checks that it is still there.
	 */
	class ImageDelegate implements UrlRequest.RequestDelegate{
		private SoftReference<CircleAdInfo> info;
		/**
		 * Returns this so the call can be passed straight to setDelegate.
		 */
		public ImageDelegate setAdInfo(CircleAdInfo info){
			this.info = new SoftReference<CircleAdInfo>(info);
			return this;
		}
		
		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {
			
		}

		@Override
		public void requestFinished(final UrlRequest finishedRequest) {
			ViewUtils.runInHandlerThread(new Runnable() {
				
				@Override
				public void run() {
					if(info != null && info.get() != null){
						activityTitle.setText(info.get().title);
						activityContent.setImageBitmap(finishedRequest.getBitmap());
						activityContent.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									GATrackWrapperBase.trackEvent(GA_CATEGORY,"click_snsevent" , "", 1);
									if(info != null && info.get() != null && !LangUtils.isEmpty(info.get().link)){
										// A click marks the ad as clicked, opens its link, and
										// sends a log request with the ad id and no delegate.
										info.get().clicked = true;
										PPYActivityManager.openPRIALink(GameActivity.this, info.get().link);
										UrlRequest request = new UrlRequest(WebUtils.createURL("games/json_snscir_rec_addvlog?id="+info.get().id), false);
										request.start(false);
									}
								}
							});
						// Swaps the strip to the ad panel and fades it in over 800 ms;
						// clearAnimation drops any fade still running first.
						suggestionLayout.setVisibility(View.GONE);
						Animation anim = new AlphaAnimation(0f, 1f);
						anim.setDuration(800L);
						anim.setFillAfter(false);
						activityLayout.setVisibility(View.VISIBLE);
						activityLayout.clearAnimation();
						activityLayout.startAnimation(anim);
					}
				}
			});
			
		}

	}

	@Override
	public void onCircleAdRecommendFinish(UrlRequest finishedRequest,
			CircleAdInfo info) {
		// An ad with the same id as currentInfo is skipped, so its image is not fetched twice.
		if(info != null && (currentInfo == null || currentInfo.id != info.id)){
			GATrackWrapperBase.trackEvent(GA_CATEGORY,"display_snsevent" , "", 1);
			currentInfo = info;
			UrlRequest imgRequest = new UrlRequest(WebUtils.createURL(info.imgsrc), true);
			imgRequest.setDelegate(imgDelegate.setAdInfo(info));
			imgRequest.start(false);
		}
	}

	@Override
	public void onCircleAdFail(UrlRequest failedRequest, int statusCode,
			String response) {

	}

	@Override
	public void infoRequestFailed(UrlRequest failedRequest, int statusCode) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When hosted inside EntryActivity, the back key is reported as unhandled here rather
			// than passed to TitleActivity.
			if (getParent() instanceof EntryActivity) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
