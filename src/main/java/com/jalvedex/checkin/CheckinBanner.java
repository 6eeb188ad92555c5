/*
 * A check-in banner that Android's window manager shows as a system-alert overlay in the top-right
 * corner. It slides in, and after a given time it slides out unless it is tapped. A tap swaps the
 * image and plays the exit animation, then reads a stored credential on a background thread. With
 * a credential it sends a check-in request through CheckinUtil; without one it posts message 3 to
 * the handler, whose callbacks hide the banner and either show a toast or start a login that shows
 * a progress overlay and waits for a session update. The current and previous package names are
 * static, shared by every instance, and read on attach, tap and close.
 */
package com.jalvedex.checkin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.PotpSessionDelegate;
import com.jalvedex.base.RR;
import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.social.internal.SocialWebDispatcher;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;

import java.io.File;

public class CheckinBanner extends RelativeLayout implements
		PotpSessionDelegate, SocialWebDispatcher.LoginDelegate {

	private ImageView background_img;
	private ImageView closeImage;
	private Drawable background_drawable;
	private Drawable background_drawable_clicked;
	private WindowManager wm;
	private Context context;
	/**
	 * Start time of the latest show; a timer posted by an earlier show only plays the exit
	 * animation if at least its length in milliseconds has passed since this time.
	 */
	private long time = System.currentTimeMillis();
	/**
	 * Limits handling to the first tap per attachment; onDetachedFromWindow resets it.
	 */
	private boolean touched = false;

	/**
	 * Decides what the end of the exit animation does: true shows the progress overlay, false just
	 * removes the banner; every handler callback sets it back to false.
	 */
	private boolean isChecking_in = false;

	private ProgressDialog pd;
	
	/**
	 * Request held between displayLoginDialog and the session update; onPotpSessionUpdated passes
	 * this value as the package argument of sendCheckinRequest.
	 */
	private String waitingAppName;
	private String waitingUrl;
	
	private static String prevPackage;
	private static String currentPackage;

	public CheckinBanner(Context context) {
		super(context);
		this.context = context;
		
		initViews(context);
		initAnims();
		pd = new ProgressDialog(context);
	}

	private Animation enterAnim;
	private Animation exitAnim;

	void initAnims() {

		// The animation is looked up by resource name in the host package at runtime rather than
		// through a compiled id.
		enterAnim = AnimationUtils
				.loadAnimation(
						getContext(),
						getResources().getIdentifier("ppy_checkinbanner_anim1",
								"anim", getContext().getPackageName()));

		// Keeps the banner at the animation's end position instead of snapping back.
		enterAnim.setFillAfter(true);
		enterAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The close button only becomes visible once the banner has fully entered.
				closeImage.setVisibility(View.VISIBLE);
			}
		});

		exitAnim = AnimationUtils
				.loadAnimation(
						getContext(),
						getResources().getIdentifier("ppy_checkinbanner_anim2",
								"anim", getContext().getPackageName()));

		exitAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				closeImage.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// After a tap, displayProgressBar removes the banner synchronously and adds the
				// progress overlay; after a timeout, the removal is posted.
				if (isChecking_in)
					displayProgressBar();
				else
					hide();
			}
		});

	}

	void initViews(Context context) {

		// RR must be set up before the drawableID and stringID lookups below.
		RR.setup(context);

		background_img = new ImageView(getContext());

		background_drawable = getContext().getResources().getDrawable(
				RR.drawableID("checkin_banner"));
		background_drawable_clicked = getContext().getResources().getDrawable(
				RR.drawableID("checkin_banner_click"));

		background_img.setImageDrawable(background_drawable);

		closeImage = new ImageView(getContext());
		closeImage.setImageResource(RR
				.drawableID("checkin_banner_close"));
		closeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Ids are taken from hash codes so the relative-layout rules below have something to
		// reference.
		closeImage.setId(closeImage.hashCode());

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The background sits left of and below the close button, and the negative 16 top and
		// right margins pull it up and right, so the button overlaps its top-right corner.
		lp.addRule(RelativeLayout.LEFT_OF, closeImage.getId());
		lp.addRule(RelativeLayout.BELOW, closeImage.getId());
		lp.setMargins(0, -ViewUtils.rp(16), -ViewUtils.rp(16), 0);
		background_img.setId(background_img.hashCode());
		addView(background_img, lp);
		background_img.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Press darkens the image with a translucent grey filter; release clears it; any
				// other action returns false and is not consumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					background_img.setColorFilter(Color.argb(50, 12, 12, 12),
							PorterDuff.Mode.SRC_ATOP);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					background_img.clearColorFilter();

					// Later releases in the same attachment only clear the filter.
					if (!touched) {

						PPYCheckinEventDB.getDBInstance().bannerClicked(
								currentPackage);
						touched = true;
						closeImage.setVisibility(INVISIBLE);

						GATrackWrapper.trackEvent(
								"client_checkin2_banner",
								"click_checkin",
								getCurrentPackage(), 1);

						// Must be set before the exit animation starts so that its end shows the
						// progress overlay rather than just hiding.
						isChecking_in = true;
						post(new Runnable() {
							public void run() {
								background_img
										.setImageDrawable(background_drawable_clicked);
								background_img.startAnimation(exitAnim);
							}
						});

						// The credential file read and the request run off the UI thread.
						new Thread(new Runnable() {
							public void run() {

								String queryURL = LangUtils.format(
										"static_games?",
										getCurrentPackage(),
										getPrevPackage());

								String credential = null;
								try {
									File f = new File(Papaya
											.getApplicationContext()
											.getFilesDir(),
											CheckinConfig.FILE_CREDENTIAL);

									if (f.exists()
											&& f.length() > 0) {

										credential = LangUtils.utf8String(
												IOUtils.dataFromFile(f), null);

									}
								} catch (NullPointerException e) {

									// A NullPointerException here ends the thread with no request
									// and no message to the handler; other exceptions leave the
									// credential null, so the login branch runs.
									return;
								} catch (Exception e) {

								}

								// A credential that LangUtils.isEmpty rejects, including one never
								// read, goes to the login path.
								if (!LangUtils.isEmpty(credential))
									sendCheckinRequest(credential,
											getCurrentPackage(), queryURL);
								else {

									dismissProgressBar();

									// no stored credential: ask the handler to log in first
									Message msg = handler
											.obtainMessage(3);
									Bundle bundle = new Bundle();
									bundle.putString(
											"appname",
											CheckinUtil.resolveAppName(
													getContext(),
													getCurrentPackage()));
									bundle.putString("package",
											getCurrentPackage());
									msg.setData(bundle);
									// The query URL travels in obj, while the resolved app name
									// and package travel in the bundle.
									msg.obj = queryURL;
									handler.sendMessage(msg);

								}
							}
						}).start();

					}
				} else
					return false;

				return true;
			}
		});

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.setMargins(0, 0, ViewUtils.rp(20), 0);

		addView(closeImage, lp);
		closeImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Removes the banner at once, not posted, before recording the close and opening a
				// non-cancelable confirmation dialog of type 2.
				CheckinBanner.this.hide(false);

				PPYCheckinEventDB.getDBInstance().bannerClosed(currentPackage);

				GATrackWrapper.trackEvent("client_checkin2_banner",
						"click_close", getCurrentPackage(),
						1);

				CheckinDialog exit_dialog = new CheckinDialog(getContext(), 2,
						getCurrentPackage());
				exit_dialog.setTitle(RR.stringID("checkin_confirmclose"));	
				exit_dialog.setCheckinURL(LangUtils.format(
						"static_games?", getCurrentPackage(),
						getPrevPackage()));
				exit_dialog.setCancelable(false);
				exit_dialog.show();

			}
		});

		// Hidden until the enter animation ends.
		closeImage.setVisibility(INVISIBLE);

	}

	/**
	 * Shows the banner for length milliseconds. If it is already attached, it is removed
	 * synchronously first so addView does not add it twice; with a null context nothing is added.
	 */
	public void show(final long length) {
		setVisibility(View.VISIBLE);
		if (getParent() != null) {
			hide(false);
		}

		if (context != null) {
			if (wm == null)
				wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams param = getWmParams();
			time = System.currentTimeMillis();
			param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			wm.addView(this, param);
			postDelayed(new Runnable() {

				@Override
				public void run() {
					long curtime = System.currentTimeMillis();
					if ((curtime - time) >= length) {
						background_img.startAnimation(exitAnim);
					}

				}
			}, length);

		}

	}

	/**
	 * Restores the untapped look and state so the next show starts fresh, whichever path removed
	 * the window.
	 */
	@Override
	protected void onDetachedFromWindow() {

		touched = false;
		background_img.clearColorFilter();
		background_img.clearAnimation();
		background_img.setVisibility(VISIBLE);
		background_drawable.setVisible(true, true);
		background_drawable.setAlpha(254);
		background_drawable_clicked.setVisible(true, true);
		background_img.setImageDrawable(background_drawable);
		closeImage.setVisibility(INVISIBLE);
		closeImage.setClickable(true);

		super.onDetachedFromWindow();
	}

	/**
	 * In post mode the removal runs later on the UI queue and re-checks the parent then, so a
	 * banner already removed by another path is skipped.
	 */
	private void hide(boolean postMode) {

		if (postMode)
			post(new Runnable() {

				@Override
				public void run() {
					if (wm == null)
						wm = (WindowManager) context
								.getSystemService(Context.WINDOW_SERVICE);

					if (getParent() != null)
						wm.removeView(CheckinBanner.this);
				}
			});
		else {

			if (wm == null)
				wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);

			if (getParent() != null)
				wm.removeView(CheckinBanner.this);

		}

	}

	public void hide() {
		hide(true);
	}

	/**
	 * Each attach records a display in analytics and the event database, then posts the enter
	 * animation so it starts after attachment completes; reset lets it replay on every show.
	 */
	@Override
	protected void onAttachedToWindow() {

		GATrackWrapper.trackEvent("client_checkin2_banner",
				"display", getCurrentPackage(), 1);

		PPYCheckinEventDB.getDBInstance().bannerShown(getCurrentPackage());

		super.onAttachedToWindow();

		post(new Runnable() {

			@Override
			public void run() {
				background_drawable.setAlpha(255);
				enterAnim.reset();
				background_img.startAnimation(enterAnim);

			}
		});

	}

	/**
	 * Margins are fractions of the screen: on a 1080-pixel-wide screen, 0.02 leaves about 21.6
	 * pixels from the right edge. NOT_TOUCH_MODAL passes outside touches to the windows behind,
	 * and NOT_FOCUSABLE keeps key focus away from the banner.
	 */
	WindowManager.LayoutParams getWmParams() {
		WindowManager.LayoutParams param = new WindowManager.LayoutParams();
		param.height = LayoutParams.WRAP_CONTENT;
		param.width = LayoutParams.WRAP_CONTENT;
		param.horizontalMargin = 0.02f;
		param.verticalMargin = 0.05f;
		param.gravity = Gravity.RIGHT | Gravity.TOP;
		param.format = PixelFormat.TRANSLUCENT;
		param.windowAnimations = getAnim();

		param.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		return param;
	}

	/**
	 * Used as the window animation, so removal fades out.
	 */
	private int getAnim() {
		return android.R.anim.fade_out;
	}

	public static String getCurrentPackage() {
		return currentPackage;
	}

	public static void setCurrentPackage(String currentPackage) {
		CheckinBanner.currentPackage = currentPackage;
	}

	public static String getPrevPackage() {
		return prevPackage;
	}

	public static void setPrevPackage(String prevPackage) {
		CheckinBanner.prevPackage = prevPackage;
	}

	/**
	 * Removes the banner synchronously so only the progress overlay stays on screen.
	 */
	private void displayProgressBar() {
		hide(false);
		pd.show();
	}

	private void dismissProgressBar() {
		pd.hide();		
	}

	/**
	 * A separate overlay window holding an animated image, added and removed on its own through
	 * the window manager.
	 */
	protected static class ProgressDialog extends FrameLayout {

		AnimationDrawable ad;
		private ImageView iv;
		WindowManager wm;
		Animation anim;
		Context context;

		ProgressDialog(Context context) {
			super(context);
			this.context = context;
			initViews();
		}

		void initViews() {

			iv = new ImageView(context);
			iv.setImageResource(RR.drawableID("checkin_progress"));
			addView(iv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			anim = AnimationUtils
					.loadAnimation(
							context,
							getResources().getIdentifier(
									"ppy_checkin_progress_anim", "anim",
									getContext().getPackageName()));

		}

		public void show() {

			if (context != null) {
				if (wm == null)
					wm = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
				// Removing any existing attachment first lets show be called repeatedly without
				// adding the view twice.
				if (getParent() != null) {
					wm.removeView(ProgressDialog.this);
				}

				WindowManager.LayoutParams param = getWmParams();
				param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

				wm.addView(ProgressDialog.this, param);

			}
		}

		WindowManager.LayoutParams getWmParams() {
			WindowManager.LayoutParams param = new WindowManager.LayoutParams();
			param.height = LayoutParams.WRAP_CONTENT;
			param.width = LayoutParams.WRAP_CONTENT;
			// A wider horizontal margin than the banner's 0.02, and NOT_TOUCHABLE lets all touches
			// pass through to whatever lies beneath.
			param.horizontalMargin = 0.06f;
			param.verticalMargin = 0.05f;
			param.gravity = Gravity.RIGHT | Gravity.TOP;
			param.format = PixelFormat.TRANSLUCENT;
			param.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			return param;
		}

		@Override
		protected void onAttachedToWindow() {

			super.onAttachedToWindow();
			// Posted so the animation starts after the view is attached.
			post(new Runnable() {
				public void run() {
					iv.startAnimation(anim);
				}
			});
		}

		@Override
		protected void onDetachedFromWindow() {
			post(new Runnable() {
				public void run() {
					iv.clearAnimation();
				}
			});
		}

		/**
		 * Does nothing when not attached, so callers may call it freely.
		 */
		public void hide() {
			if (wm == null)
				wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);

			if (getParent() != null)
				wm.removeView(ProgressDialog.this);
		}
	}
	
	/**
	 * With no network it only shows a toast and returns, storing nothing. Otherwise it keeps the
	 * request, deletes the file with that name from app storage, makes sure the library is
	 * initialised, and stamps the login time.
	 */
	private void displayLoginDialog(final String appName,final String url) {
		
		if (!SysUtils.isNetworkAvailable()) {
			ViewUtils.showToast(getContext()
					.getString(RR.stringID("checkin_network_error")),
					Toast.LENGTH_LONG);
			return;
		}
		
		waitingAppName=appName;
		waitingUrl=url;


		Papaya.getApplicationContext().getFileStreamPath(
				"papayaaccountlogout").delete();

		PPYInterfaceBase.getInstance().makesurePapayaInit();
		
		CheckinUtil.logintime=System.currentTimeMillis();
		
		// The progress overlay and delegate registration happen only when both a dispatcher and a
		// session exist; the timeout below runs regardless.
		if (Papaya.webDispatcher != null && Papaya.getSession() != null) {
			
			displayProgressBar();
			
			Papaya.webDispatcher.setLoginDelegate(this);
			Papaya.getSession().addSessionDelegate(this);

		}	
		
		ViewUtils.postDelayed(new Runnable() {
		    public void run() {
			// A later call moves logintime forward, so an earlier timer sees under 10000 ms and
			// does nothing; otherwise failure is reported only if there is no session or it is not
			// logged in.
			if(System.currentTimeMillis()-CheckinUtil.logintime>=10000
					&&(Papaya.getSession()==null||!Papaya.getSession().isLoggedIn()))
				loginFailed();
		    }
		}, 10000);

	}

	
	/**
	 * Passes this view's handler so the result arrives in the callbacks below.
	 */
	private void sendCheckinRequest(String credential, String pkg,
			String url) {

		CheckinUtil.sendCheckinRequest(credential, pkg, url, 
				context, handler);
	}

	/**
	 * Each callback clears isChecking_in and removes the banner synchronously before its own
	 * action; only dismissProgressDialog also removes the progress overlay.
	 */
	private CheckinUtil.CheckinHandler handler = new CheckinUtil.CheckinHandler(getContext()) {
		
		protected void dismissProgressDialog(){
			isChecking_in = false;
			hide(false);
			dismissProgressBar();
		}
		
		protected void login(String appName, String Url){
			isChecking_in = false;
			hide(false);
			displayLoginDialog(appName,Url);
		}

		protected void connectionFailed(){
			isChecking_in = false;
			hide(false);
			Toast.makeText(CheckinBanner.this.getContext(),
					RR.stringID("checkin_connection_fail"),
					Toast.LENGTH_LONG).show();
		}
		
		protected void checkinFailed(){
			isChecking_in = false;
			hide(false);
			Toast.makeText(CheckinBanner.this.getContext(),
					RR.stringID("checkin_fail"),
					Toast.LENGTH_LONG).show();
		}

		protected void noConnection(){
			isChecking_in = false;
			hide(false);
			Toast.makeText(CheckinBanner.this.getContext(),
					RR.stringID("checkin_noconnection"),
					Toast.LENGTH_LONG).show();
		}		

		protected void errorResponse(int responseCode,String responseMsg){
			isChecking_in = false;		
			hide(false);
			// The response code and message are formatted into the localized error string.
			Toast.makeText(
					CheckinBanner.this.getContext(),
					LangUtils.format(CheckinBanner.this.getContext()
							.getString(RR.stringID("checkin_connection_error")),
							responseCode,
							responseMsg),
					Toast.LENGTH_LONG).show();
			
		}		
	};
	
	/**********************PotpSessionDelegate*****************************/

	@Override
	public void onPotpSessionUpdated(String oldSession, String newSession) {

		// Unregisters first so that only one session update is handled per login attempt.
		if(Papaya.getSession()!=null)
			Papaya.getSession().removeSessionDelegate(this);
		
		if (!LangUtils.isEmpty(waitingAppName)) {
			String credential = null;
			try {

				File f = new File(Papaya
						.getApplicationContext()
						.getFilesDir(),
						CheckinConfig.FILE_CREDENTIAL);

				if (f.exists()
						&& f.length() > 0) {

					credential = LangUtils.utf8String(
							IOUtils.dataFromFile(f), null);

				}
			} catch (NullPointerException e) {

				return;
			} catch (Exception e) {

			}

			// The waiting request is cleared only once it has been sent.
			if (!LangUtils.isEmpty(credential)) {
				sendCheckinRequest(credential, waitingAppName, waitingUrl);
				waitingUrl=null;
				waitingAppName=null;
			}

		}

	}

	/**********************LoginDelegate*****************************/

	@Override
	public void loginFailed() {
		// Drops the progress overlay and the waiting request and unsets the dispatcher's login
		// delegate, so a later login does not call back here.
		dismissProgressBar();
		ViewUtils.showToast(
				Papaya.getString("checkin_failure"), Toast.LENGTH_LONG);
		waitingUrl=null;
		waitingAppName=null;
		if(Papaya.webDispatcher!=null)
		    Papaya.webDispatcher.unsetLoginDelegate();
		
		
	}
}
