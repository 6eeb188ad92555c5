/*
 * Shows a floating overlay added straight to the WindowManager as a system-alert window, in one of
 * two modes: check-in mode renders a server-supplied HTML result in a reused web view, while close
 * mode offers buttons to check in, close the banner temporarily or permanently, or quit. In close
 * mode the check-in button reads a stored credential file on a background thread and either sends
 * the request through CheckinUtil or posts messages to the handler to start a login. The handler's
 * login callback parks the app name and URL in waitingAppName and waitingUrl and registers this
 * object as login and session delegate. onPotpSessionUpdated then sends the parked request, while
 * loginFailed or the 10-second timeout discards it. Close choices are written to both the content
 * provider and the "settings" shared preferences, which createCloseViews reads back in that order.
 */
package com.jalvedex.checkin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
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
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.DynamicTextView;
import com.jalvedex.view.PPYOverlayCustomDialog;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.PapayaWebContentProvider;
import com.jalvedex.web.WebViewController;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

/**
 * 
 * CheckinDialog customize dialog view
 *
 */
public class CheckinDialog extends PPYOverlayCustomDialog implements PotpSessionDelegate,
        SocialWebDispatcher.LoginDelegate {
    /**
     * Only TYPE_CHECKIN and TYPE_CHECKIN_CLOSE are accepted by setType; any other value passed to
     * the constructor leaves type at TYPE_UNKNOWN and builds no views.
     */
    public static final int TYPE_CHECKIN        =1;
    public static final int TYPE_CHECKIN_CLOSE  =2;
    public static final int TYPE_UNKNOWN        =-1;
    /**
     * ScrollView created lazily by buildCustomContent and reused for every result; its children
     * are removed again on detach.
     */
    ViewGroup checkinResultView;
    /**
     * Built once by buildCustomView; later calls return this same instance, so the pref captured
     * by its click listener is the one from the first build.
     */
    ViewGroup closeView;
    /**
     * Reused across results: buildCustomContent clears it instead of creating a new one.
     */
    PPYWebView webView;

    /*
     * url used for the checkin request
     */
    private String checkinURL = null;

    private String appName = null;

    /*
     * app name which will be used after user login
     */
    private String waitingAppName = null;

    /*
     * url which will be used after user login
     * 
     * @see waitingAppName
     */
    private String waitingUrl = null;

    /*
     * user's checkin result, store html contents to be displayed, errorCode etc.
     */
    private CheckinResult result = null;

    /*
     * indicate checkin or checkinOnClose
     */
    private int type = TYPE_UNKNOWN;

    /**
     * Temporary-disable setting read in createCloseViews; "0" selects the first-close button set
     * and the "No1" tracking label, and any other value selects "No2".
     */
    private String pref = null;

    /**
     * Package captured when the close view is built; the close buttons use it to record the banner
     * as closed in PPYCheckinEventDB.
     */
    private String pkgName ;
    
    private Context context;
    /**
     * Receives check-in results and login requests; the anonymous subclass below turns its
     * callbacks into toasts or a login flow.
     */
    private CheckinUtil.CheckinHandler handler;

    /*
     * showed when deal with login process
     */
    private CheckinBanner.ProgressDialog pd;
    
    /**
     * build Checkin dialog with type {@link CheckinDialog#TYPE_CHECKIN} 
     * or {@link CheckinDialog#TYPE_CHECKIN_CLOSE}
     * 
     * @param context   
     * @param type
     */
    public CheckinDialog(Context context, int type, final String appName) {
        // RR.setup must run before any RR id or string lookup below.
        super(context);
        RR.setup(context);
        this.context = context;
        
        // Initialised before ViewUtils.rp and ViewUtils.showToast are used by this dialog.
        ViewUtils.initialize();
        handler = new CheckinUtil.CheckinHandler(context) {
            // pd is assigned only after the handler is created, so a callback arriving before that
            // point would find it null.
            protected void dismissProgressDialog() {
                if(pd!=null)
                    pd.hide();
            }
            
            // With no network it only shows a toast and returns, leaving any earlier waiting
            // values unchanged.
            protected void login(final String appname, final String url) {
                if(!SysUtils.isNetworkAvailable()) {
                    ViewUtils.showToast(CheckinDialog.this.getContext().getString(RR.stringID("checkin_network_error")), Toast.LENGTH_LONG);
                    return;
                }
                // Kept so onPotpSessionUpdated can send the parked check-in once the session
                // changes.
                waitingAppName = appname;
                waitingUrl = url;
                // delete logout status, and set up login
                Papaya.getApplicationContext().getFileStreamPath("papayaaccountlogout").delete();
                PPYInterfaceBase.getInstance().makesurePapayaInit();
                // Timestamp read by the delayed check below; a later login call moves it forward.
                CheckinUtil.logintime = System.currentTimeMillis();
                // Delegates are registered and the progress dialog shown only when both dispatcher
                // and session exist; otherwise only the timeout below can report failure.
                if (Papaya.webDispatcher != null && Papaya.getSession() != null) {
                    pd.show();
                    Papaya.webDispatcher.setLoginDelegate(CheckinDialog.this);
                    Papaya.getSession().addSessionDelegate(CheckinDialog.this);
                }
                // 10 sec no login, suppose login failed, hide progress dialog
                ViewUtils.postDelayed(new Runnable() {
                    public void run() {
                        // Skips when a newer login started under 10 s ago: login at t=0 and again
                        // at t=4 s means the first runnable fires at t=10 s, sees 6 s, and
                        // returns, leaving the second runnable at t=14 s to decide.
                        if (System.currentTimeMillis() - CheckinUtil.logintime < 10*1000)
                            return;
                        // Reports failure only if no logged-in session exists by then.
                        if(Papaya.getSession() == null || !Papaya.getSession().isLoggedIn())
                        	CheckinDialog.this.loginFailed();
                    }
                }, 10 * 1000);
            }
            
            protected void connectionFailed() {
                Toast.makeText(CheckinDialog.this.getContext(), CheckinDialog.this.getResources().getString(RR.stringID("checkin_connection_fail")),
                        Toast.LENGTH_LONG).show();
            }
            
            protected void checkinFailed() {
                Toast.makeText(CheckinDialog.this.getContext(), CheckinDialog.this.getResources().getString(RR.stringID("checkin_fail")), Toast.LENGTH_LONG).show();
            }
            
            protected void noConnection() {
                Toast.makeText(CheckinDialog.this.getContext(), CheckinDialog.this.getResources().getString(RR.stringID("checkin_noconnection")),
                        Toast.LENGTH_LONG).show();
            }
            
            // The localized format string receives the response code and message as its two
            // arguments.
            protected void errorResponse(int code, String msg) {
                Toast.makeText(
                        CheckinDialog.this.getContext(),
                        LangUtils.format(CheckinDialog.this.getResources()
                                .getString(RR.stringID("checkin_connection_error")), code , msg),
                        Toast.LENGTH_LONG).show();
            }
            
        };
        // Runs after the handler exists; an invalid type is ignored here and the branch below
        // builds nothing.
        setType(type);
        // Created after the handler, see dismissProgressDialog above.
        pd = new CheckinBanner.ProgressDialog(context);
    	if(type==TYPE_CHECKIN||type==TYPE_CHECKIN_CLOSE) {
            // Close mode builds its whole view now; check-in mode only reserves a minimum height
            // of 200 scaled units and waits for setResult to supply content.
            if(this.type==TYPE_CHECKIN_CLOSE) {
                createCloseViews();
            } else if(this.type==TYPE_CHECKIN){
                setMinimumHeight(ViewUtils.rp(200));
            }
        }
    }

    /**
     * Used by the close-mode check-in thread both for the request and as the login URL in the
     * handler message.
     */
    public void setCheckinURL(String url) {
        checkinURL = url;
    }
    
    /**
     * A null result is ignored; a non-null one replaces the previous result and rebuilds the
     * content immediately.
     */
    public void setResult(CheckinResult res) {
        if(res!=null){
            this.result = res;
            createResultView();
        }
    }
    
    /**
     * Clears the result views and web view cache when removed from the window; the webView object
     * is kept and reused by buildCustomContent.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(checkinResultView!=null)
            checkinResultView.removeAllViews();
        if(webView!=null) {
            webView.clearView();
            webView.clearHistory();
            webView.clearCache(false);
            System.gc();
        }
    }
    
    private void setType(int type) {
        if(type == TYPE_CHECKIN || type ==TYPE_CHECKIN_CLOSE) 
            this.type = type;
    }

    public CheckinDialog(Context context, int type) {
        this(context, type, null);
    }

    /**
     * build checkin dialog
     */
    public void createResultView() {
        // Expects result to be non-null, which setResult guarantees; a result code of 1 gets the
        // HTML layout and every other code gets the error page.
        switch (result.getRes()) {
        case 1:
            // Zeroes margins and padding on the dialog's content frame so the web view spans the
            // full width.
            FrameLayout customContent = (FrameLayout) findViewById(RR.id("dialog_custom_content"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.setMargins(0, 0, 0, 0);
            customContent.setPadding(0, 0, 0, 0);
            customContent.setLayoutParams(lp);
            setView(buildCustomContent(result));
            setTitle(result.getTitle());
            
            // The close button hides the dialog and tracks whether the result carried a positive
            // score, passing the score as the event value.
            View closebtn = findViewById(RR.id("dialog_close_btn"));
            closebtn.setVisibility(VISIBLE);
            closebtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hide();
                    GATrackWrapper.trackEvent("client_checkin2_popupwindow", "click_returntogame", (result.getScore() > 0)?"score":"noscore",result.getScore());
                }
            });
            
            setCancelable(true);
            break;
        // Error page: fixed title and message with one button that only hides the dialog.
        default:
            // display error page
            setTitle(RR.stringID("checkin_checkinfailed"));
            setMessage(RR.stringID("checkin_checkinfail_msg"));
            setNegativeButton(getContext().getString(RR.stringID("checkin_returntogame")), new PPYOverlayCustomDialog.OnClickListener() {
                public void onClick(PPYOverlayCustomDialog dlg, int button) {
                    hide();
                }
            });
            setCancelable(true);
        }
    }

    /**
     * build close dialog
     */
    public void createCloseViews() {
        // The content provider is consulted first; a failure is printed and leaves pref null so
        // the fallback below applies.
        try {
            pref = PapayaWebContentProvider.queryProvider("GLOBAL_SETTING_DISABLE_TEMP");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to the "settings" shared preferences, defaulting to "0" when neither store
        // has a value.
        if(LangUtils.isEmpty(pref)){
            pref = getContext().getApplicationContext()
                    .getSharedPreferences("settings",
                            Context.MODE_WORLD_READABLE)
                    .getString("GLOBAL_SETTING_DISABLE_TEMP", "0");
        }
        // setView comes first; the message and button views looked up next are then given bold
        // text and equal weight 1 so both buttons share the row.
        setView(buildCustomView(pref));
        DynamicTextView dtv = (DynamicTextView) findViewById(RR.id("dialog_message"));
        dtv.setTypeface(Typeface.DEFAULT_BOLD);
        dtv.setTextSize(ViewUtils.rp(14));
        Button btn = (Button)findViewById(RR.id("dialog_button_positive"));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btn.getLayoutParams();
        params.weight = 1.0f;
        btn.setTextColor(Color.BLACK);
        btn.setLayoutParams(params);
        Button btn1 = (Button)findViewById(RR.id("dialog_button_negative"));
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)btn1.getLayoutParams();
        params1.weight = 1.0f;
        btn1.setTextColor(Color.BLACK);
        btn1.setLayoutParams(params1);
        // Package is captured at build time; the button handlers use this value rather than the
        // current one.
        setPkgName(CheckinBanner.getCurrentPackage());
        // A non-"0" pref means the banner was closed before, so "never check in" is offered;
        // otherwise a temporary "don't check in" is offered.
        if (! "0".equals(pref)) {
            setPositiveButton(getContext().getString(RR.stringID("checkin_nevercheckin")), getResources()
                    .getDrawable(RR.drawableID("checkin_btn_grey")), new PPYOverlayCustomDialog.OnClickListener() {
                        public void onClick(PPYOverlayCustomDialog dlg, int button) {
                            GATrackWrapper.trackEvent("client_checkin2_closewindow", "click_closeforever", "No2", 1);
                            // Permanent close: DB records it and settings are saved as disable 1,
                            // temp 2, without a date.
                            PPYCheckinEventDB.getDBInstance().bannerClosedPermanent(pkgName);
                            hide();
                            saveDisableSettings(1, 2, false);
                        }
                    });
            setNegativeButton(getContext().getString(RR.stringID("checkin_quit")), getResources()
                    .getDrawable(RR.drawableID("checkin_btn_grey")), new PPYOverlayCustomDialog.OnClickListener() {
                public void onClick(PPYOverlayCustomDialog dlg, int button) {
                    hide();
                    // Quitting from the repeat-close view resets both settings to 0.
                    saveDisableSettings(0, 0, false);
                }
            });
        } else {
            setPositiveButton(getContext().getString(RR.stringID("checkin_dontcheckin")), getResources().getDrawable(
                    RR.drawableID("checkin_btn_grey")), new PPYOverlayCustomDialog.OnClickListener() {
                public void onClick(PPYOverlayCustomDialog dlg, int button) {
                    // Temporary close: DB records it and settings are saved as disable 1, temp 1
                    // with the current date.
                    PPYCheckinEventDB.getDBInstance().bannerClosedTemporary(pkgName);
                    GATrackWrapper.trackEvent("client_checkin2_closewindow", "click_close", "No1", 1);
                    hide();
                    saveDisableSettings(1, 1, true);
                }
            });
            setNegativeButton(getContext().getString(RR.stringID("checkin_quit")), getResources().getDrawable(
                    RR.drawableID("checkin_btn_grey")), new PPYOverlayCustomDialog.OnClickListener() {
                // On first close, quitting saves nothing, so the next close view still shows the
                // first-close choices.
                public void onClick(PPYOverlayCustomDialog dlg, int button) {
                    hide();
                }
            });
        }
    }
    
    private void setPkgName(String pkg) {
        this.pkgName = pkg;
    }

    /**
     * A RelativeLayout with a horizontal row at the top (text at 65 and button at 35 of a weight
     * sum of 100) and a banner image placed below that row.
     */
    private View buildCustomView(final String pref) {
        if(closeView == null) {
            closeView = new RelativeLayout(getContext());
            LinearLayout ln = new LinearLayout(context);
            ln.setWeightSum(100f);
            ln.setOrientation(LinearLayout.HORIZONTAL);
            // The row needs an id before addRule(BELOW, ln.getId()) so the image can be positioned
            // under it.
            ln.setId("checkin".hashCode());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ImageView iv = new ImageView(getContext());
            iv.setBackgroundResource(RR.drawableID("checkin_banner_click"));
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.BELOW, ln.getId());
            closeView.addView(iv, lp);
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ln.setGravity(Gravity.CENTER_VERTICAL);
            closeView.addView(ln, lp1);
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setText(RR.stringID("checkin_description"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.rp(16));
            tv.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.weight = 65f;
            ln.addView(tv, llp);
            ImageView ib = new ImageView(getContext());
            ib.setImageResource(RR.drawableID("checkin_btn"));
            LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp1.weight = 35f;
            ln.addView(ib, llp1);
            ib.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Darkens the image while pressed and clears the tint on release; returning
                    // false lets the click listener still fire.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView)v).setColorFilter(Color.argb(50, 12, 12, 12),
                                PorterDuff.Mode.SRC_ATOP);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_UP) {
                        ((ImageView)v).clearColorFilter();
                    }
                    return false;
                }
            });
            ib.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Removes the dialog synchronously, since this already runs on the UI thread,
                    // before showing the progress dialog.
                    setSelected(true);
                    hide(false);
                    pd.show();
                	GATrackWrapper.trackEvent("client_checkin2_closewindow", "click_checkin", "0".equals(pref)?"No1":"No2", 1);
                    // The credential file is read off the UI thread; any read error is swallowed
                    // and leaves credential null, which counts as not logged in.
                    new Thread(new Runnable() {
                        public void run() {
                            String credential = null;
                            File f = new File(Papaya.getApplicationContext().getFilesDir(),
                                    CheckinConfig.FILE_CREDENTIAL);
                            if (f.exists() && f.length() > 0) {
                                try {
                                    credential = LangUtils.utf8String(
                                            IOUtils.dataFromFile(f),
                                    null);
                                } catch (Exception e) {}
                            }
                            if (!LangUtils.isEmpty(credential)){
                                // The logged-in path sends the request directly for the current
                                // package.
                                CheckinUtil.sendCheckinRequest(credential, CheckinBanner
                                        .getCurrentPackage(), checkinURL, context, handler);
                            }
                            else {
                                // if not login, do not send checkin request 
                                handler.sendEmptyMessage(1);

                                Message msg = handler
                                        .obtainMessage(3);
                                Bundle bundle = new Bundle();
                                bundle.putString("appname", CheckinUtil.resolveAppName(
                                        getContext(), CheckinBanner
                                                .getCurrentPackage()));
                                bundle.putString("package", CheckinBanner
                                        .getCurrentPackage());
                                msg.setData(bundle);
                                // if not login, then get login url for login
                                msg.obj = checkinURL;
                                handler.sendMessage(msg);
                            }

                        }
                    }).start();
                }
            });
        }
        return closeView;
    }
    
    /*
     * update checkin result page
     */
    protected View buildCustomContent(CheckinResult result) {
        // The scroll view is created once and emptied on every call before the web view is added
        // back.
        if(checkinResultView==null){
            checkinResultView = new ScrollView(getContext());
        }
        checkinResultView.removeAllViews();
        // An existing web view is wiped of content, cache, history and form data; a new one gets a
        // transparent background, a 60-unit minimum height and a controller delegate.
        if(webView!=null) {
            webView.clearView();
            webView.clearCache(false);
            webView.clearHistory();
            webView.clearFormData();
        } else {
            webView = new PPYWebView(getContext());
            webView.setBackgroundColor(0x00000000);
            webView.setMinimumHeight(ViewUtils.rp(60));
            webView.setDelegate(new WebViewController(getContext(), ""));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            webView.setLayoutParams(lp);
        }
        checkinResultView.addView(webView);
        try {
            // url-encode the html, with spaces as %20 rather than +
            webView.loadData(URLEncoder.encode(result.getHtml(), "utf-8").replace("+", "%20"), "text/html;charset=UTF-8",
                    "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return checkinResultView;
    }

    /**
     * Hook that subclasses can override; this class always returns VISIBLE.
     */
    protected int getPreferredVisibility() {
        return VISIBLE;
    }

    @Override
    protected void onAttachedToWindow() {
        setVisibility(getPreferredVisibility());
        // Build.VERSION.SDK is parsed as a string; on API levels below 14 the window layout params
        // are reapplied after attaching.
        if(Integer.valueOf(Build.VERSION.SDK).intValue()<14)
            wm.updateViewLayout(this, getWindowManagerLayoutParams());
        // With a result, records the banner as shown for the result's package and tracks the
        // display; a close dialog tracks its own display with the "No1" or "No2" label.
        if(result!=null) {
            LogUtils.i("checkin score:%s",result.getScore());
            PPYCheckinEventDB.getDBInstance().loginUserBannerShown(result.getPackageName());
            GATrackWrapper.trackEvent("client_checkin2_popupwindow", "display", (result.getScore() > 0)?"score":"noscore",result.getScore());
        } else if(type == TYPE_CHECKIN_CLOSE) {
            GATrackWrapper.trackEvent("client_checkin2_closewindow", "display", !"0".equals(pref)?"No2":"No1", 1);
        }
    }

    /**
     * Wrap-content window with the superclass gravity and alpha, a translucent format and the
     * content behind dimmed to 0.4.
     */
    private WindowManager.LayoutParams getWindowManagerLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = gravity;
        lp.windowAnimations = android.R.style.Animation_Dialog;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.4f;
        lp.alpha = alpha;
        return lp;
    }
    
    /**
     * Adds the view as a TYPE_SYSTEM_ALERT window; the WindowManager is fetched lazily, and
     * nothing is added when there is no context.
     */
    @Override
    public void show() {
        updateVisibility();
        setVisibility(VISIBLE);
        if(getParent() != null)
            hide();
        if(getContext()!=null){
            if(wm == null)
                wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams param = getWindowManagerLayoutParams();
            param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            wm.addView(this, param);
        }
    }
    
    /**
     * With needPost the removal is queued through post(), so it runs on the view's message thread;
     * without it, removal happens at once. The getParent check skips views that are not attached.
     */
    private synchronized void hide(boolean needPost) {
        if(needPost) {
            post(new Runnable() {
                @Override
                public void run() {
                    if(wm==null)
                        wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                    if(getParent()!=null)
                        wm.removeView(CheckinDialog.this);
                }
            });
        } else {
            if(wm==null)
                wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if(getParent()!=null)
                wm.removeView(this);
        }
    }
    
    /**
     * The public hide always takes the posted path.
     */
    @Override
    public synchronized void hide() {
        hide(true);
    }
    
    /**
     * Writes only when disable is 0 or 1 and disable_temp is 0 to 2, otherwise does nothing. The
     * same keys go to the provider and the "settings" preferences, each in its own try, so one
     * failing store does not block the other.
     */
    private void saveDisableSettings(final int disable, final int disable_temp,final boolean needDate) {
        if ((disable == 1 || disable == 0) && disable_temp <=2 && disable_temp >=0) {
            try {
                PapayaWebContentProvider.savePorvider("global_cache_checkin2_pop_closed", String.valueOf(disable));
                PapayaWebContentProvider.savePorvider("GLOBAL_SETTING_DISABLE_TEMP", String
                        .valueOf(disable_temp));
                if (needDate)
                    PapayaWebContentProvider.savePorvider("GLOBAL_SETTING_DISABLE_TEMP_DATE", new Date().toGMTString());
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.w("failed to save pref to provider!");
            }
            try {
                SharedPreferences prefs = getContext().getApplicationContext().getSharedPreferences("settings",
                        Context.MODE_WORLD_READABLE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("global_cache_checkin2_pop_closed", String.valueOf(disable));
                editor.putString("GLOBAL_SETTING_DISABLE_TEMP", String.valueOf(disable_temp));
                if (needDate)
                    editor.putString("GLOBAL_SETTING_DISABLE_TEMP_DATE", new Date().toGMTString());
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.w("failed to save pref to setting!");
            }
        }
    }

    /**
     * Clears the parked app name and URL so a later session update sends nothing, then unregisters
     * both delegates; the 10-second timeout in login calls it.
     */
    public void loginFailed() {
        pd.hide();
        ViewUtils.showToast(Papaya.getString("checkin_failure"), Toast.LENGTH_LONG);
        waitingUrl = null;
        waitingAppName = null;

        if(Papaya.webDispatcher != null)
            Papaya.webDispatcher.unsetLoginDelegate();
        
        if(Papaya.getSession() != null)
        	Papaya.getSession().removeSessionDelegate(this);
    }

    /**
     * Unregisters from the session first, so each login registration sends at most one parked
     * request.
     */
    public void onPotpSessionUpdated(String oldSession, String newSession) {
        

        if (Papaya.getSession() != null)
            Papaya.getSession().removeSessionDelegate(this);

        // Nothing is sent unless a login parked an app name.
        if (!LangUtils.isEmpty(waitingAppName)) {
            String credential = null;
            try {
	            File f = new File(Papaya.getApplicationContext().getFilesDir(),
	                    CheckinConfig.FILE_CREDENTIAL);
	            if (f.exists() && f.length() > 0) {
	                credential = LangUtils.utf8String(
	                        IOUtils.dataFromFile(f), null);
	            }
            }catch(NullPointerException e) {
                // A NullPointerException while reading returns early and keeps the waiting values;
                // other read errors are ignored and leave credential null.
                return;
            }catch (Exception e) {
            }

            // With no credential the waiting values stay set; they are cleared only after a
            // request has been sent.
            if (!LangUtils.isEmpty(credential)) {
                CheckinUtil.sendCheckinRequest(credential, waitingAppName, waitingUrl, context, handler);
                waitingUrl = null;
                waitingAppName = null;
            }
        }
    }

}
