/*
 * Runs a shake-to-discover game list screen. An accelerometer shake above the threshold plays a
 * sound, vibrates, slides the header and list rows off screen and asks MoreGameManager for a fresh
 * first page. The delegate installed in setAdapter handles the replies: the first page loads the
 * featured game's screenshot, refills the adapter after the out animation and slides the featured
 * header back in, and later pages are appended when the list is scrolled to its end. isShaking,
 * time and isFirst are shared between the sensor callback, the animation listeners and the failure
 * handler to gate how often a shake can fire.
 */
package com.jalvedex.game;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.ClientTitleActivity;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.LoadingView;
import com.jalvedex.web.UrlRequest;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class MoreGameActivity extends ClientTitleActivity implements SensorEventListener, View.OnClickListener, AbsListView.OnScrollListener, View.OnTouchListener, UrlRequest.RequestDelegate {
	GameAdapter adapter;
	SensorManager sensorManager = null;
	private ProgressBar pbBg;
	LoadingView pd;
	private MediaPlayer player;
	private Vibrator vibrator;
	/**
	 * Copied from the manager in onCreate; while true the list stays hidden until the first shake
	 * loads data.
	 */
	private boolean isFirstShow = true;
	/**
	 * Set in onDestroy so that sounds queued by delayed runnables do not create a new player after
	 * the player has been released.
	 */
	private boolean destroyed = false;
	
	protected ListView listView;
	private RelativeLayout secondeLayout;
	private RelativeLayout descLayout;
	private LinearLayout changeLayout;
	private RelativeLayout defaultLayout;
	private LazyImageView topImage;
	private LazyImageView iconImage;
	private TextView titleText;
	private TextView descText;
	private Button downloadButton;
	private TextView hintText;
	private TextView shakeBgText;
	
	private MoreGameManager manager;
	/**
	 * True from a triggering shake until the in animation ends or the request fails; while true no
	 * new shake is accepted, except after the ten second timeout in onSensorChanged.
	 */
	private boolean isShaking = false;
	
	/**
	 * Milliseconds used by both slide animations and by the delay before a first page is shown, so
	 * the new data appears only after the old rows have slid out.
	 */
	public static final int DURATION = 600;
	
	/**
	 * Only consulted together with isFirstShow; it lets the very first shake skip the out
	 * animation because nothing is on screen yet.
	 */
	private boolean isFirst = true;
	/**
	 * Time of the last accepted shake, starting at 0 so the first shake always passes the one
	 * second gap; requestFinished also reports the elapsed time since it.
	 */
	private long time = 0l;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		vibrator  = (Vibrator)getSystemService(VIBRATOR_SERVICE);	
	    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    
	    pbBg = (ProgressBar) ViewUtils.find(this, "progress");
	    
	    shakeBgText = (TextView) ViewUtils.find(this, "shake_bg");
	    hintText = (TextView) ViewUtils.find(this, "shake_hint");
	    secondeLayout = (RelativeLayout) View.inflate(this, RR.layoutID("more_game_list_header"), null);
	    defaultLayout = (RelativeLayout) ViewUtils.find(secondeLayout, "default_bg");
	    topImage = (LazyImageView) ViewUtils.find(secondeLayout, "top_image");
	    topImage.setMaxAnimationCount(0);
	    // On screens wider than 480 the header keeps a 156:320 ratio to the width, e.g. a width of
	    // 720 gives 720*156/320 = 351 pixels for both the placeholder and the screenshot.
	    if(SysUtils.WIDTH > 480) {
		    int top_height = SysUtils.WIDTH*156/320;
		    defaultLayout.getLayoutParams().height = top_height;
	        ((RelativeLayout)defaultLayout.getParent()).updateViewLayout(defaultLayout, defaultLayout.getLayoutParams());
	        
	        topImage.getLayoutParams().height = top_height;
	        ((RelativeLayout)topImage.getParent()).updateViewLayout(topImage, topImage.getLayoutParams());
	    }
	    descLayout = (RelativeLayout) ViewUtils.find(secondeLayout, "bottom_layout");
	    iconImage = (LazyImageView) ViewUtils.find(secondeLayout, "icon");
	    iconImage.setMaxAnimationCount(0);
	    titleText = (TextView) ViewUtils.find(secondeLayout, "title");
	    titleText.getPaint().setFakeBoldText(true);
	    downloadButton = (Button) ViewUtils.find(secondeLayout, "download");
	    descText = (TextView) ViewUtils.find(secondeLayout, "desc");
	    listView = (ListView) ViewUtils.find(this, "gamelist");
	    listView.addHeaderView(secondeLayout);
	    listView.setOnScrollListener(this);
	    changeLayout = (LinearLayout) ViewUtils.find(this, "change");
	    String language = Locale.getDefault().getLanguage();
	    // Chinese locales get a fixed width of rp(100) for the change layout.
	    if(language.startsWith("zh")) {
	    	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) changeLayout.getLayoutParams();
	    	layoutParams.width = ViewUtils.rp(100);
	    	RelativeLayout layout =(RelativeLayout)changeLayout.getParent();
	    	layout.updateViewLayout(changeLayout, layoutParams);
	    }
	    manager = MoreGameManager.getInstance();
	    isFirstShow = manager.isFirstShow();
		// Both branches attach the adapter and delegate; only a repeat visit shows the list at
		// once with the placeholder header.
		if(!isFirstShow) {
			setVisible(listView, View.VISIBLE);
			setTopDefault();
			setAdapter();
		}else {
			setVisible(listView, View.GONE);
			setAdapter();
		}
	    setTitle(Papaya.getString("base_menu_1"));
	    
	    // This activity is the listener here, so a click on this title button reaches the final
	    // else branch of onClick.
	    button[0].setImageText(Papaya.getString("more_game_mygames"), Papaya.getDrawable("more_game_mygames"), this);
	}
	
	protected int myLayout() {
	    return RR.layoutID("more_game");
	}
	
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// Releasing here pairs with the destroyed flag checked in initMediaPlayer.
		releasMediaPlayer();
	}
		
	protected void onPause() {
		super.onPause();
		
		// Running slide animations are stopped so rows are not left mid-animation while paused.
		for (int i = 0;i < listView.getChildCount();i++) {
			listView.getChildAt(i).clearAnimation();
		}
		
		// Unregistering here pairs with the registration in onResume, so shakes are only detected
		// while the screen is in the foreground.
		sensorManager.unregisterListener(this);
	}
	
	protected void onResume() {
		GATrackWrapperBase.trackEvent("client_papayaplay_game", "display", PapayaConfigBase.MANIFEST_VERSION_NAME, 0);
		super.onResume();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL); 
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header row, so count - 1 is the last game row; reaching it with
		// the list at rest requests the next page and shows the adapter's footer progress.
		if (view.getLastVisiblePosition() == view.getCount() - 1
				&& scrollState == SCROLL_STATE_IDLE) {
			manager.startMoreRequest();
			adapter.showProgress(true);
		}
		// Images are loaded only once scrolling stops: the adapter is told scrolling ended and
		// each visible row's holder loads its image data.
		if (scrollState == SCROLL_STATE_IDLE) {
			if(adapter != null) {
				adapter.setScroll(false);
			}
		    for (int i = 0; i < view.getChildCount(); i++) {
		    	MoreGameViewHolder holder;
		    	if(view.getChildAt(i) == null) {
		    		holder = null;
		    	}else {
		    	    holder = (MoreGameViewHolder) view.getChildAt(i).getTag();
		    	}
		    	if (holder != null) {
		    		holder.setImageData();
		    	}
		    }
		    GATrackWrapperBase.trackEvent("client_papayaplay_game", "action_dragformore", "", 0);
		}
	}

	/**
	 * Every scroll callback marks the adapter as scrolling; onScrollStateChanged clears it when
	 * the list comes to rest.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (adapter != null) {
			adapter.setScroll(true);
		}
	}
	
	public void onClick(View v) {
		// The screenshot, icon and download button all open the market page for the current top
		// game's package; the description only records a tracking event.
		if(v == topImage || v == iconImage) {
			if(v == topImage) {
				GATrackWrapperBase.trackEvent("client_papayaplay_game", "click_recmd_screenshot", "", 0);
			}else {
				GATrackWrapperBase.trackEvent("client_papayaplay_game", "click_recmd_icon", "", 0);
			}
			ViewUtils.openMarketPriority(manager.getTopGame().packageName);
		}else if(v == downloadButton) {
			GATrackWrapperBase.trackEvent("client_papayaplay_game", "click_recmd_download", "", 0);
			ViewUtils.openMarketPriority(manager.getTopGame().packageName);
		}else if(v == descText) {
			GATrackWrapperBase.trackEvent("client_papayaplay_game", "click_recmd_reason", "", 0);
		}else {
			GATrackWrapperBase.trackEvent("client_papayaplay_game", "clicke_mygames", "", 0);
			PPYActivityManager.openPRIALink(this, "mygames://");
		}
		
	}
	
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		int type = event.sensor.getType();
		float[] values = event.values;
		
	    if (type == Sensor.TYPE_ACCELEROMETER) {
	    	// A shake counts when any axis exceeds 17 m/s², roughly 1.7 times gravity.
	    	if ((Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math
					.abs(values[2]) > 17)) {
	    		
	    		long now = System.currentTimeMillis();
				// A shake that never finished is unlocked after ten seconds so the screen cannot
				// stay stuck in the shaking state.
				if (now - time >= 10000 && isShaking) {
					isShaking = false;
				}
				// Accepted shakes must be at least one second apart; e.g. shakes at 0 ms and 600
				// ms trigger once, a third at 1500 ms triggers again if the previous one has
				// finished.
				if (now - time >= 1000 && !isShaking) {
					showProgress(true);
					vibrator.vibrate(500);
					initMediaPlayer("more_game_shake_audio");
					isShaking = true;
					if (isFirst && isFirstShow) {
						manager.startFirstRequest();
						// Inside this branch isFirst is always true, so this sets it to false and
						// later shakes take the else branch.
						isFirst = isFirst ? false : true;
					} else {
						// Existing header and rows slide out before the new request; their end
						// listener hides the list while isShaking is still true.
						leftScreen();
						manager.startFirstRequest();
					}
					time = now;
					GATrackWrapperBase.trackEvent("client_papayaplay_game", "action_shake", "", 0);
				}
	    	}
	    }
	}
	
	public void requestFailed(UrlRequest failRequest, int statusCode) {}
	
	public void requestFinished(UrlRequest finishedRequest) {
		// The downloaded screenshot is applied through runInHandlerThread instead of setting the
		// view directly in the callback, and the tracked value is the milliseconds since the
		// shake.
		final Bitmap bitmap = finishedRequest.getBitmap();
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if (topImage != null) {
					topImage.setImageBitmap(bitmap);
				}
			}
		});
		GATrackWrapperBase.trackEvent("client_papayaplay_game", "display", "", (int)(System.currentTimeMillis() - time));
	}
	
	/**
	 * Icon drawable cached on touch down; after the first touch the image slot is empty and the
	 * drawable lives in the background, so this field keeps it for later touches. setTopGame
	 * resets it for each new game.
	 */
	private Drawable drawable;
	
    /**
     * 4x5 color matrix that keeps each channel and adds 50 to red, green and blue, brightening the
     * pressed icon.
     */
    public final float[] BT_SELECTED = new float[] { 
		1, 0, 0, 0, 50, 
		0, 1, 0, 0, 50, 
		0, 0, 1, 0, 50, 
		0, 0, 0, 1, 0
	};      

    /**
     * Identity 4x5 color matrix that leaves colors unchanged.
     */
    public final float[] BT_NOT_SELECTED = new float[] { 
		1, 0, 0, 0, 0, 
		0, 1, 0, 0, 0, 
		0, 0, 1, 0, 0, 
		0, 0, 0, 1, 0
	};

	/**
	 * Returns false so the click listener on the same view still receives the tap after the
	 * highlight is applied.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if(v instanceof LazyImageView) {
			LazyImageView imageView = (LazyImageView) v;
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if (imageView.getDrawable() != null) {
					drawable = imageView.getDrawable();
				}
				if (drawable != null) {
					drawable.setColorFilter(new ColorMatrixColorFilter(
							BT_SELECTED));
					imageView.setImageDrawable(null);
					imageView.setBackgroundDrawable(drawable);
				}
			}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (drawable != null) {
					drawable.clearColorFilter();
					imageView.setImageDrawable(null);
					imageView.setBackgroundDrawable(drawable);
				}
			}
		}
		return false;
	}
	
	private void leftScreen() {
		// Build.VERSION.SDK is a string, so it is parsed before the comparison; slide animations
		// run only on API level 4 or above.
		if(Integer.valueOf(Build.VERSION.SDK) >= 4) {
			startOutAnimation(topImage, true);
		    startOutAnimation(descLayout, false);
		    startOutAnimation(changeLayout, false);
	    }
		
		int headderCount = 0;
		
	    // Rows alternate direction counted from the header's position; with the header at index 0,
	    // row 1 slides left and row 2 right. If the header is not among the children the count
	    // starts from 0.
	    for (int i = 0; i < listView.getChildCount(); i++) {
	    	View view = listView.getChildAt(i);
	    	if(view == secondeLayout) {
	    		headderCount = i;
	    	}else if(view != null) {
	    	    startOutAnimation(view, (i - headderCount) % 2 == 1);
	    	}
	    }
	}
	
	private void setTopGame(MoreGameManager.TopGame topGame) {
		setVisible(defaultLayout, View.GONE);
		// The placeholder is removed from its parent and set to null on the first top game, so
		// later calls skip this block and setVisible receives null.
		if(defaultLayout != null) {
			defaultLayout.removeAllViews();
			((RelativeLayout)defaultLayout.getParent()).removeView(defaultLayout);
			defaultLayout = null;
		}
		setVisible(topImage, View.VISIBLE);
		setVisible(changeLayout, View.VISIBLE);
		setVisible(descLayout, View.VISIBLE);
		setVisible(secondeLayout, View.VISIBLE);
		setVisible(listView, View.VISIBLE);
		// The value ends as false either way; passing through true first makes the flag change,
		// which makes the list lay out its rows again.
		if(!listView.isStackFromBottom()) {
			listView.setStackFromBottom(true);
        }
        listView.setStackFromBottom(false);
		adapter.setAnimation(true);
		adapter.notifyDataSetChanged();
		// Clears the cached icon drawable so onTouch does not reuse the previous game's icon.
		drawable = null;
		iconImage.setImageUrl(topGame.iconUrl);
		titleText.setText(topGame.title);
		descText.setText(topGame.reason);
		// isZero is true for strings made only of digits, including the empty string; e.g. "500"
		// leaves the label bare while "12MB" appends "(12MB)".
		downloadButton.setText(Papaya.getString("more_game_download")+(isZero(topGame.apkSize) ? "" : "("+topGame.apkSize+")"));
		downloadButton.setOnClickListener(this);
		if(Integer.valueOf(Build.VERSION.SDK) >= 4) {
			startInAnimation(topImage, true);
		    startInAnimation(descLayout, false);
		    startInAnimation(changeLayout, false);
	    }
		topImage.setOnClickListener(this);
		iconImage.setOnTouchListener(this);
		iconImage.setOnClickListener(this);
		descText.setOnClickListener(this);
	}
	
	private void setTopDefault() {
		setVisible(topImage, View.GONE);
		setVisible(changeLayout, View.GONE);
		setVisible(descLayout, View.GONE);
		setVisible(defaultLayout, View.VISIBLE);
	}
	
	private void setAdapter() {
		// The adapter is created only once; later calls only replace the manager's delegate.
		if (listView.getAdapter() == null) {
			adapter = new GameAdapter(this, MoreGameManager
					.getInstance().getGameList());
			listView.setAdapter(adapter);
		}
		
		manager.setDelegate(new MoreGameManager.RequestNotify() {
			public void onFinished(final boolean start, final JSONArray array) {
				// A first page clears the old screenshot and starts loading the new one; the list
				// refill waits DURATION ms so it runs after the out animation, and the audio plays
				// 200 ms later.
				if(start) {
				    ViewUtils.runInHandlerThread(new Runnable() {
					    public void run() {
						    topImage.setImageDrawable(null);
					    }
				    });
				    UrlRequest request = new UrlRequest(WebUtils.createURL(manager.getTopGame().shotUrl), true);
		        	request.setDelegate(MoreGameActivity.this);
		        	request.start(true);
		        	ViewUtils.postDelayed(new Runnable() {
				        public void run() {
				        	// The boolean passed to fillList matches the start flag: true on first
				        	// pages here, false on later pages below.
				        	manager.fillList(array,true);
				        	adapter.setScroll(false);
							adapter.notifyDataSetChanged();
							setTopGame(manager.getTopGame());
							showProgress(false);
				
							ViewUtils.postDelayed(new Runnable() {
			                	public void run() {
			    		            initMediaPlayer("more_game_audio");
			    		        }
			                }, 200);    
				        }
				    }, MoreGameActivity.DURATION);
				}else {
				    ViewUtils.runInHandlerThread(new Runnable() {
					    public void run() {
						    manager.fillList(array,false);
						    adapter.setScroll(false);
						    adapter.notifyDataSetChanged();
						    adapter.showProgress(false);
					    }
				    });
				}
			}
			
			
			public void onFailed(boolean first) {
				// Clearing isShaking lets the next shake try again without waiting for the ten
				// second timeout.
				isShaking = false;
				ViewUtils.runInHandlerThread(new Runnable() {
                    public void run() {
                	    adapter.setScroll(false);
					    adapter.notifyDataSetChanged();
					    showProgress(false);
                    }
                });
				ViewUtils.showConnectionErrorAlert(MoreGameActivity.this);
			}
			
		});
	}
	
	private void showProgress(boolean show) {
		// While waiting, the shake prompt is blanked and the hint switches to the waiting text;
		// the false branch restores both prompts.
		if(show) {
			pbBg.setVisibility(View.VISIBLE);
			shakeBgText.setText("");
			hintText.setText(RR.stringID("more_game_waiting"));
		}else {
			pbBg.setVisibility(View.GONE);
			shakeBgText.setText(Papaya.getString("more_game_shake_phone"));
			hintText.setText(RR.stringID("more_game_shake"));
		}
	}
	
	private void startOutAnimation(final View view, boolean isLeft) {
		int fromX = 0, endX = 0;
	    
	    // Slides from the current position one screen width left or right, e.g. from 0 to -720 on
	    // a 720 pixel wide screen.
	    if(isLeft) {
            endX = endX - SysUtils.WIDTH;
		}else {
		    endX = endX + SysUtils.WIDTH;
		}
	    
	    TranslateAnimation animation = new TranslateAnimation(fromX,endX,0,0);
	    animation.setDuration(MoreGameActivity.DURATION);
	    animation.setAnimationListener(new Animation.AnimationListener() {
	        public void onAnimationStart(Animation animation) {}
	        public void onAnimationRepeat(Animation animation) {}
		    public void onAnimationEnd(Animation animation) {
		    	view.clearAnimation();
		    	// Hides the list after the rows leave so they are not seen again before the new
		    	// page is filled in.
		    	if(isShaking) {
		    		setVisible(listView, View.GONE);
		    	}
		    }
	    });
		view.startAnimation(animation);
	}
	
	private void startInAnimation(final View view, boolean isLeft) {
		int fromX = 0, endX = 0;
	    
	    // Starts one screen width off to the left or right and ends at the view's own position.
	    if(isLeft) {
            fromX = fromX - SysUtils.WIDTH;
		}else {
		    fromX = fromX + SysUtils.WIDTH;
		}
	    
	    TranslateAnimation animation = new TranslateAnimation(fromX,endX,0,0);
	    animation.setDuration(MoreGameActivity.DURATION);
	    animation.setAnimationListener(new Animation.AnimationListener() {
	        public void onAnimationStart(Animation animation) {}
	        public void onAnimationRepeat(Animation animation) {}
		    public void onAnimationEnd(Animation animation) {
		    	view.clearAnimation();
		    	// The end of the header's in animation finishes a shake cycle, allowing the next
		    	// shake.
		    	if(isShaking) {
		    		isShaking = false;
		    	}
		    	
		    }
	    });
		view.startAnimation(animation);
	}
	
	
	/** 返回是否是数字    **/
	private boolean isZero(String t) {  
        // The star allows zero digits, so an empty string also matches.
        Pattern pattern =  Pattern.compile("[0-9]*");  
        return pattern.matcher(t).matches();   
	}
	
	private void initMediaPlayer(String name) { 
		if(destroyed) {
			return;
		}
		// A single player is kept and reset before each new source, so a new sound stops whatever
		// was playing.
		if(player == null) {
			player = new MediaPlayer();
		}
	    player.reset();
	    // The sound is looked up through RR.drawableID with the given name and opened as a raw
	    // resource descriptor.
	    AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(RR.drawableID(name));                   
	    try {                  
	        player.setDataSource(fileDescriptor.getFileDescriptor(),
	                        fileDescriptor.getStartOffset(),                        
	                        fileDescriptor.getLength());             
	        player.prepare();                 
	        player.setLooping(false);      
	    } catch (IllegalArgumentException e) {  
	    	LogUtils.e(e, "");
	    } catch (IllegalStateException e) {         
	    	LogUtils.e(e, "");
	    } catch (IOException e) {                
	    	LogUtils.e(e, "");
	    } finally {
	    	try {
	    		// The descriptor is closed in finally whether or not setup succeeded; errors are
	    		// only logged.
	    		fileDescriptor.close();
	    	} catch (IOException e) {
	    		LogUtils.e(e, "");
	    	}
	    }
	    player.start();  
  	} 
	
	private void releasMediaPlayer() {
		if(player != null) {
			player.stop();
			player.release();
			// Nulling the field makes the next initMediaPlayer call, if not destroyed, build a new
			// player.
			player = null;
		}
	}
	
	private void setVisible(View view, int visibility) {
		// Null views are ignored, which covers defaultLayout after setTopGame removes it, and
		// visibility is only set when it changes.
		if(view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}
}
