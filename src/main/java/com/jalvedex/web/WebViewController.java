package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.avatar.AvatarActivity;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.billing.PPYBilling;
import com.jalvedex.chat.ContactManagerWrapper;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.location.LocationMonitor;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.DataStateProvider;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.AdWrapperViewBase;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.MaskLoadingView;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An instance of this class manages a group of PPYWebView instances.
 */
public class WebViewController extends WeakActivityContainer<Activity> implements PPYWebView.Delegate, PhotoHelper.Delegate, PicasaHelper.Delegate, PotpConnectionDelegate, DataStateMonitor,MainThreadCallback,LocationMonitor,PPYBilling.BillingDelegate {
    /**
     * Delegate for receiving web status
     */
    public interface PageDelegate {
        /**
         * Called from onWebLoaded after the activity title has been refreshed from the loaded
         * page.
         */
        public void onWebLoaded();
        /**
         * Called from onPageStarted after the loading mask is shown and the page script's session
         * state is cleared.
         */
        public void onPageStarted();
        /**
         * Called from onReceivedError after failedUrl is stored and before the error dialog is
         * queued.
         */
        public void onReceivedError(PPYWebView view, int errorCode, String description, String failingUrl);
        /**
         * Called from onPageFinished only for web views that are not closed, after the post-load
         * JavaScript hooks have run.
         */
        public void onPageFinished();
    }

    /**
     * Created in initialize, returned by getUIHelper and cleared in close.
     */
    WebUIHelper uiHelper;
    /**
     * navigation history
     */
    protected LinkedList<WebHistory> histories = new LinkedList<WebHistory>();
    /**
     * the content view that cover the whole screen
     */
    protected RelativeLayout contentLayout;
    /**
     * the container for all web views
     */
    protected FrameLayout webContentView;
    /**
     * Full-screen mask added to contentLayout after webContentView, so it draws above the pages;
     * it starts GONE and showLoading and hideLoading toggle it.
     */
    protected MaskLoadingView loadingView;
    /**
     * May be null or a non-Activity context; only an Activity becomes the owner that dialogs and
     * activity launches need.
     */
    protected Context ctx;
    protected String initUrl;
    /**
     * Parsed form of initUrl, compared in openURL to decide whether the first opened page gets the
     * start page seeded beneath it.
     */
    protected URL initURL;
    protected PhotoHelper photoHelper;
    protected PicasaHelper picasaHelper;
    /**
     * Set by handlePapayaUrl from the slide action and read by openURL. Values 5 and 6 keep the
     * previous page hidden on the stack, 6 is also the go-back case, 7 opens without reuse, and
     * any other value replaces the top entry.
     */
    protected int pageAnimation = 0;
    /**
     * Chooses between the retry dialog and the close-only dialog in showLoadErrorInUIThread.
     */
    protected boolean supportReload = false;
    /**
     * Passed to each web view in configWebView, so it must be set before views are configured to
     * affect them.
     */
    protected boolean requireSid = true;
    /**
     * Whatever it holds is detached from its parent each time webViewPostProcess runs for a view
     * owned by this controller.
     */
    AdWrapperViewBase adView = null;
    /**
     * Held weakly so the controller does not keep the delegate alive; getPageDelegate returns null
     * once it has been collected or if none was set.
     */
    private WeakReference<PageDelegate> delegateRef;
    /** for supporting the reload of failed load page **/
    protected String failedUrl;

    protected int pressmenucnt = 0;
    protected boolean pressmenu = false;

    /**
     * In-memory databases keyed by id, created lazily by openDatabase and closed all at once in
     * close.
     */
    private HashMap<String, Database> databases = new HashMap<String, Database>();

    /**
     * Besides the containers, this color is applied to each web view openURL creates, but only
     * when it differs from white.
     */
    int backgroundColor = Color.WHITE;

    /**
     * Leaves every view field null; initialize must be called before any method that touches the
     * layouts.
     */
    public WebViewController(){

    }
    
    public WebViewController(@CheckForNull Context ctx, @CheckForNull String initUrl){
        initialize(ctx, initUrl);
    }

    /**
     * Dereferences both layouts, so it needs initialize first; the stored value also colors web
     * views opened later.
     */
    public void setBackgroundColor(int c){
        this.webContentView.setBackgroundColor(c);
        this.contentLayout.setBackgroundColor(c);
        backgroundColor = c;
    }
    
    /**
     * contentLayout must exist before setupViews runs because setupViews adds its children to it.
     * The registrations at the end let connection and data-state changes retry the start page, and
     * close undoes each of them.
     */
    public void initialize(@CheckForNull Context ctx, @CheckForNull String initUrl) {
        this.ctx = ctx;
        if(this.ctx instanceof Activity) {
            setOwnerActivity((Activity) this.ctx);
        }
        contentLayout = new RelativeLayout(ctx);
        contentLayout.setBackgroundColor(Color.WHITE);
        this.initUrl = initUrl;
        this.initURL = WebUtils.createURL(this.initUrl);
        setupViews();
        uiHelper = new WebUIHelper();
        WebViewManager.getInstance().onControllerCreated(this);
        if(Papaya.papaya != null) {
            Papaya.papaya.addConnectionDelegate(this);
        }
        Session.SELF_CARD.registerMonitor(this);
    }

    /**
     * Child order matters: webContentView is added first and loadingView second, so the mask
     * covers the pages when visible.
     */
    protected void setupViews(){
        photoHelper = new PhotoHelper(ctx);
        photoHelper.setDelegate(this);
        picasaHelper = new PicasaHelper(ctx);
        picasaHelper.setDelegate(this);
        webContentView = new FrameLayout(ctx);
        contentLayout.addView(webContentView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        loadingView = new MaskLoadingView(ctx, 1, 0);
        loadingView.setVisibility(View.GONE);
        contentLayout.addView(loadingView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    // get the WebView on top
    @CheckForNull
    public PPYWebView getTopWebView(){
        // The top entry may exist with its web view freed, for example after forceFreeWebViews, in
        // which case this still returns null.
        if(!histories.isEmpty())
            return histories.getLast().getWebView();
        return null;
    }

    public WebUIHelper getUIHelper() {
        return uiHelper;
    }

    public Context getContext() {
        return ctx;
    }

    public boolean isSupportReload() {
        return supportReload;
    }

    public void setSupportReload(boolean supportReload) {
        this.supportReload = supportReload;
    }

    public boolean isRequireSid() {
        return requireSid;
    }

    public void setRequireSid(boolean requireSid) {
        this.requireSid = requireSid;
    }

    /**
     * Returns the live list, so callers that change it change the navigation stack directly.
     */
    public LinkedList<WebHistory> getHistories() {
        return histories;
    }

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }

    public ViewGroup getWebContentView() {
        return webContentView;
    }

    public void setPageDelegate(PageDelegate delegate) {
        this.delegateRef = new WeakReference<PageDelegate>(delegate);
    }

    @CheckForNull
    public PageDelegate getPageDelegate() {
        return delegateRef != null ? delegateRef.get() : null;
    }

    public void openUrl(@CheckForNull String url) {
        openUrl(url, null);
    }

    public void openUrl(@CheckForNull String url, URL base){
        if(LangUtils.isEmpty(url)) {
            LogUtils.i("skip null url in openUrl");
        } else {
            shouldOverrideUrlLoading(null, url, base);
        }
    }

    /**
     * Open a specific url
     * @param url     the url to open
     * @param shouldReuse  whether PPYWebView should try to reuse existing WebView
     */
    protected void openURL(@CheckForNull URL url, boolean shouldReuse) {
        // An unresolvable target leaves the history untouched.
        if(url == null) {
            return;
        }

        // With pageAnimation 5 or 6 the old top stays on the stack hidden, so slideback can return
        // to it; otherwise its view is freed and the entry is replaced.
        if(!histories.isEmpty()) {
            if(pageAnimation == 5 || pageAnimation == 6) {
                histories.getLast().hideWebView();
            } else {
                histories.getLast().freeWebView();
                histories.removeLast();
            }
        } else {
            // On the first open, seeds the history with the start page when the target differs.
            // For example, initUrl a and target b give [a, b], so slideback can return to a; the
            // seeded entry has no web view until it is reopened.
            if(initURL != null) {
                if(!WebUtils.urlEquals(initURL, url)) {
                    WebHistory h = new WebHistory(initURL, null);
                    histories.addLast(h);
                }
            }
        }
        WebHistory h = new WebHistory(url, null);
        // When an existing view is reused, webViewPostProcess runs at once with loadWeb false, so
        // the page receives webappeared(false) instead of webloaded.
        boolean reuse =  h.openWebView(this, url, shouldReuse);
        histories.addLast(h);
        if(backgroundColor != Color.WHITE)
            h.getWebView().setBackgroundColor(backgroundColor);
        ViewUtils.addView(webContentView, h.getWebView(), true);
        updateActivityTitle(h.getWebView());
        if(reuse)
            webViewPostProcess(getTopWebView(), false);
    }

    /**
     * If the top entry's view was freed, it is reopened from the entry's URL; with no history at
     * all, the start page is tried. Exceptions are logged rather than thrown so the activity
     * lifecycle continues.
     */
    public void onResume() {
        try {
            if(!histories.isEmpty()) {
                WebHistory last = histories.getLast();
                PPYWebView v = last.getWebView();
                if(v != null) {
                    v.noWarnCallJS("webappeared", "webappeared(false);");
                } else {
                    last.openWebView(this, last.getURL(), true);
                }
            } else {
                openInitUrlIfPossible();
            }
            PPYLocationListener.getInstance().resume(this);
        } catch (Exception e) {
            LogUtils.e(e, "Failed in onResume");
        }
    }

    /**
     * Tells the visible page it disappeared and pauses location updates; exceptions are logged,
     * not thrown.
     */
    public void onPause() {
        try {
            if(!histories.isEmpty()) {
                WebHistory last = histories.getLast();
                PPYWebView v = last.getWebView();
                if(v != null) {
                    v.noWarnCallJS("webdisappeared", "webdisappeared();");
                }
            }
            stopLocation(false);
        } catch (Exception e) {
            LogUtils.e(e, "Failed in onPause");
        }
    }
    
    /**
     * Returns true when the back press was consumed. A left-button action in the top entry's title
     * JSON takes precedence and runs as JavaScript; otherwise a slideback is issued when there is
     * a page to go back to. With a single entry or no page it returns false, leaving the caller to
     * handle back itself.
     */
    public boolean onBackClicked() {
        PPYWebView view = getTopWebView();
        boolean ret = true;
        if(view != null) {
            String action = WebUtils.getJsonString(WebUtils.getJsonObject(histories.getLast().getTitleCtx(), "leftbtn"), "action");
            if(LangUtils.isEmpty(action)) {
                if(histories.size() > 1) {
                    shouldOverrideUrlLoading(view, "papaya://slideback");
                } else {
                    ret = false;
                }
            } else {
                view.callJS(action);
            }
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * A null message keeps whatever text the mask last showed.
     */
    protected void showLoadingInUIThread(@CheckForNull String msg) {
        try {
            if(msg != null) {
                loadingView.getLoadingView().getTextView().setText(msg);
            }
            loadingView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            LogUtils.w("show loading e:%s", e.toString());
        }
    }

    public void showLoading(){
        showLoading(null);
    }

    /**
     * Touches the view directly on the main thread and posts to the handler otherwise; hideLoading
     * follows the same pattern.
     */
    public void showLoading(@CheckForNull final String msg) {
        if(ViewUtils.isMainThread()) {
            showLoadingInUIThread(msg);
        } else {
            ViewUtils.runInHandlerThread(new Runnable(){
                @Override
                public void run() {
                    showLoadingInUIThread(msg);
                }
            });
        }
    }
    
    public void hideLoading() {
        if(ViewUtils.isMainThread()) {
            hideLoadingInUIThread();
        } else {
            ViewUtils.runInHandlerThread(new Runnable(){
                @Override
                public void run() {
                    hideLoadingInUIThread();
                }
            });
        }
    }

    protected void hideLoadingInUIThread() {
        try {
            loadingView.setVisibility(View.GONE);
        } catch (Exception e) {
            LogUtils.e(e, "Failed to hide loadingView");
        }
    }

    /**
     * Nothing is shown without an owner activity. In the reload variant, Retry reloads failedUrl
     * resolved against the top view's current URL and then clears it, so a second Retry does
     * nothing until another error sets it again.
     */
    protected void showLoadErrorInUIThread() {
        Activity activity = getOwnerActivity();
        if(activity != null) {
            if(supportReload) {
                new CustomDialog.Builder(activity)
                 .setTitle(RR.stringID("error"))
                 .setMessage(RR.stringID("fail_load_page"))
                 .setCancelable(false)
                 .setNegativeButton(RR.stringID("close"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(RR.stringID("retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(failedUrl != null) {
                            PPYWebView view = getTopWebView();
                            if(view != null) {
                                view.loadPapayaURL(WebUtils.createURL(failedUrl, view.getPapayaURL()));
                            }
                            failedUrl = null;
                        }
                        
                    }
                }).show();
            } else {
                new CustomDialog.Builder(activity)
                 .setMessage(RR.stringID("fail_load_page"))
                 .setNegativeButton(RR.stringID("close"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    /**
     * Goes through ViewUtils.runInHandlerThread without the main-thread check that the loading
     * methods use.
     */
    protected void showLoadError() {
        ViewUtils.runInHandlerThread(new Runnable() {
            
            @Override
            public void run() {
                showLoadErrorInUIThread();
            }
        });
    }
   
    /**
     * the actions perform after page loading is over,
     * including:
     * 1) stop location updates
     * 2) remove loading mask
     * 3) notify javascript webloaded and webappeared functions
     */
    protected void webViewPostProcess(@CheckForNull PPYWebView view, boolean loadWeb) {
        // Location updates are paused and the mask hidden before the JavaScript hooks fire.
        stopLocation(true);
        hideLoading();
        if(view != null) {
            // The view's own controller is used here, which need not be this instance.
            WebViewController c = view.getController();
            if(c != null) {
                ViewUtils.removeFromSuperView(c.adView);
            }

            // loadWeb is true after a real page load and false when a reused page is brought back
            // to the top.
            if(loadWeb) {
                view.noWarnCallJS("webloaded", "webloaded()");
                view.noWarnCallJS("webappeared", "webappeared(true)");
            } else {
                view.noWarnCallJS("webappeared", "webappeared(false)");
            }
            if(view.getPageName() != null) {
                GATrackWrapperBase.trackPageView(view.getPageName());
            }
        }
    }

    /**
     * Dispatches on the action name; null action and URL become empty strings so the string tests
     * below never see null. Actions not matched here are offered to the web game bridge, and a
     * warning is logged only if it declines them.
     */
    protected void handlePapayaUrl(@CheckForNull PPYWebView webView, @CheckForNull String action, @CheckForNull String jsonVar, @CheckForNull String relativeUrlString, URL baseUri){
        if(action == null) {
            action = "";
        }

        if(relativeUrlString == null) {
            relativeUrlString = "";
        }

        // pageAnimation changes only for slideback or when a URL was given; otherwise the previous
        // value carries over. An unknown slide name with a URL resets it to 0, and a known name
        // with no URL leaves it unchanged.
        if(action.startsWith("slide")){
            if("slideback".equals(action) || !LangUtils.isEmpty(relativeUrlString)) {
                pageAnimation = 0;
                if(action.equals("slidetoright")){
                    pageAnimation = 1;
                }else if(action.equals("slidetoleft")){
                    pageAnimation = 2;
                }else if(action.equals("slidetotop")){
                    pageAnimation = 4;
                }else if(action.equals("slidetobottom")){
                    pageAnimation = 3;
                }else if(action.equals("slidenewpage")){
                    pageAnimation = 5;
                }else if(action.equals("slideback")){
                    pageAnimation = 6;
                }else if(action.startsWith("sliderefresh")) {
                    pageAnimation = 7;
                }else if(action.startsWith("slideno")) {
                    pageAnimation = 0;
                }
            }
            // A request from a view that is not on top must not replace the top page: refresh and
            // no-animation opens are pushed as new pages, and slideback is ignored.
            if(webView != null && getTopWebView() != null && webView != getTopWebView()) {
                if(pageAnimation == 7 || pageAnimation == 0) {
                    pageAnimation = 5;
                } else if(pageAnimation == 6) {
                    LogUtils.w("Skip slide back request: %s, %s", webView, getTopWebView());
                    return;
                }
            }
            // Every value but 6 opens the target; only the refresh case (7) asks openURL not to
            // reuse an existing view.
            if(pageAnimation != 6) {
                URL target = WebUtils.createURL(relativeUrlString, baseUri);
                openURL(target, pageAnimation != 7);
            } else if(histories.size() > 1) {
                histories.getLast().freeWebView();
                histories.removeLast();
                WebHistory h = histories.getLast();
                boolean reuse = h.openWebView(this, null, true);
                ViewUtils.addView(webContentView, h.getWebView(), true);
                updateActivityTitle(h.getWebView());
                if(reuse)
                    webViewPostProcess(getTopWebView(), false);
            } else {
                LogUtils.w("incorrect history size %d", histories.size());
            }
        } else if ("ajax".equals(action)) {
            LogUtils.e("ajax is deprecated");
            PPYActivityManager.showInfo("ajax is deprecated");
        } else if("changehp".equals(action)) {
            // Offers camera or gallery for the portrait photo; request codes 1 and 16 identify the
            // results that the owner activity receives.
            Activity a = getOwnerActivity();
            if(a != null) {
                new CustomDialog.Builder(a)
                 .setTitle(RR.stringID("web_hp_title"))
                 .setItems(new CharSequence[] {Papaya.getString(RR.stringID("web_hp_camera")),
                     Papaya.getString(RR.stringID("web_hp_pictures"))}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getOwnerActivity();
                        GATrackWrapperBase.trackEvent("client_photo", "upload_portrait_photo", which == 0 ? "camera" : "picture", 0);
                        if(which == 0) {
                            ViewUtils.startCameraActivity(activity, 1);
                        } else if(which == 1) {
                            ViewUtils.startGalleryActivity(activity, 16);
                        }
                    }
                 }).show();;
            }
        } else if("uploadphoto".equals(action)) {
            // Same choice for a circle photo, using request codes 3 and 4, with the gallery opened
            // by a direct image pick intent.
            Activity a = getOwnerActivity();
            if(a != null) {
                new CustomDialog.Builder(a)
                 .setTitle(RR.stringID("web_up_photo_title"))
                 .setItems(new CharSequence[] {Papaya.getString(RR.stringID("web_up_photo_camera")),
                         Papaya.getString(RR.stringID("web_up_photo_pictures"))}, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 Activity activity = getOwnerActivity();
                                 if(activity != null) {
                                     GATrackWrapperBase.trackEvent("client_photo", "upload_circle_photo", which == 0 ? "camera" : "picture", 0);
                                     if(which == 0) {
                                         ViewUtils.startCameraActivity(activity, 3);
                                     } else if(which == 1) {
                                         activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 4);
                                     }
                                 }
                             }
                         }).show();
            }
        } else if("savetoalbum".equals(action)) {
            // A return of 1 reports success and -1 reports failure immediately; any other value
            // sends nothing here, and onPhotoSaved also calls photosaved when the helper reports
            // back through its delegate.
            int ret = photoHelper.saveToPictures(relativeUrlString, webView.getPapayaURL(), jsonVar);
            if(ret == 1) {
                webView.callJS(LangUtils.format("photosaved(%d, %s)", 1, jsStringLiteral(jsonVar)));
            } else if(ret == -1) {
                webView.callJS(LangUtils.format("photosaved(%d, %s)", 0, jsStringLiteral(jsonVar)));
            }
        } else if("uploadtopicasa".equals(action)){
            // Same result convention as savetoalbum, with onPhotoPicasa handling the later
            // delegate report.
            int ret = picasaHelper.uploadToPicasa(relativeUrlString, webView.getPapayaURL(), jsonVar);
            if(ret == 1) {
                webView.noWarnCallJS("picasaupload", LangUtils.format("picasaupload(%d, %s)", 1, jsStringLiteral(jsonVar)));
            } else if(ret == -1) {
                webView.noWarnCallJS("picasaupload", LangUtils.format("picasaupload(%d, %s)", 0, jsStringLiteral(jsonVar)));
            }
        } else if("createselector".equals(action)) {
            LogUtils.w("createselector is deprecated");
            if(webView != null){
                // jsonVar is passed through jsonLiteral so it is embedded as a JavaScript literal
                // rather than as raw text.
                webView.callJS(LangUtils.format("window.Papaya.selectorShow_(%s)", jsonLiteral(jsonVar)));
            }
        }
        else if("createdatepicker".equals(action)) {
            LogUtils.w("createdatepicker is deprecated");
            if(webView != null){
                webView.callJS(LangUtils.format("window.Papaya.datePickerShow_(%s)", jsonLiteral(jsonVar)));
            }
        } else if("showpictures".equals(action)) {
            if(webView != null) {
                webView.callJS(LangUtils.format("window.Papaya.picturesShow_(%s)", jsonLiteral(jsonVar)));
            }
        } else if("showalert".equals(action)) {
            if(webView != null) {
                webView.callJS(LangUtils.format("window.Papaya.alertShow_(%s)", jsonLiteral(jsonVar)));
            }
        } else if("synccontactsimport".equals(action)) {
            ContactManagerWrapper.getContactManager().importContacts();
        } else if("synccontactsexport".equals(action)) {
            ContactManagerWrapper.getContactManager().exportContacts();
        } else if("synccontactsmerge".equals(action)) {
            ContactManagerWrapper.getContactManager().mergeContacts();
        } else if("startchat".equals(action)) {
            // The relative part carries the numeric user id.
            int userId = LangUtils.intValue(relativeUrlString);
            Papaya.getSession().startChat(userId, 0, 0);
        } else if("showmultiplelineinput".equals(action)) {
            if(webView != null) {
                webView.callJS(LangUtils.format("window.Papaya.multipleLineInputShow_(%s)", jsonLiteral(jsonVar)));
            }
        } else if("showaddressbook".equals(action)) {
            // ignored
        } else if("switchtab".equals(action)) {
            // Handled the same way as "go".
            PPYActivityManager.openPRIALink(getOwnerActivity(), relativeUrlString, jsonVar);
        } else if("showcountry".equals(action)) {
            Activity a = getOwnerActivity();
            if(a != null) {
                // jsonVar travels as the "action" extra, and request code 6 marks the result for
                // the owner activity.
                a.startActivityForResult(new Intent(a, CountryCodeActivity.class).putExtra("action", jsonVar), 6);
            }
        } else if("clearcache".equals(action)) {
            CacheManagerBase.clearCaches();
        } else if ("papayalogout".equals(action)) {
            Papaya.getSession().logout();
            // The quit is posted through the delayed handler rather than run inline, after the
            // session logout has been called.
            ViewUtils.runInHandlerThreadDelay(new Runnable() {
                @Override
                public void run() {
                    Papaya.quit();
                }
            });
        } else if ("showchatgroupinvite".equals(action)) {
            LogUtils.e("showchatgroupinvite is deprecated");
        } else if ("openMarket".equals(action)) {
            ViewUtils.openExternalUri(getOwnerActivity(), relativeUrlString);
        } else if ("go".equals(action)){
            PPYActivityManager.openPRIALink(getOwnerActivity(), relativeUrlString, jsonVar);
        } else if ("avatar".equals(action)) {
            if(PapayaConfigBase.ENABLE_AVATAR) {
                // The mask is shown while the avatar activity starts and hidden after 2000 ms by a
                // fixed timer, whether or not the start succeeded.
                showLoading();
                PPYActivityManager.startActivity(new Intent(getContext(), AvatarActivity.class)
                   .putExtra("relativeURL", relativeUrlString));
                ViewUtils.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        hideLoading();
                    }}, 2000L);
            }
        } else if (!Papaya.getWebGameBridge().handlePapayaUrl(this, webView, action, jsonVar, relativeUrlString, baseUri)) {
            LogUtils.w("unknown papaya uri %s %s, %s, %s", action, jsonVar, relativeUrlString, baseUri);
        }
    }

    /**
     * Parses the first JSON value and re-renders it: strings are re-quoted and other values use
     * their toString. For example, {"a":1} stays {"a":1}, while the bare text abc is read as a
     * string and becomes "abc". Malformed input is logged and yields null.
     */
    private static String jsonLiteral(String json) {
        try {
            Object value = new JSONTokener(json).nextValue();
            if(value instanceof String) {
                return JSONObject.quote((String) value);
            }
            return String.valueOf(value);
        } catch (Exception e) {
            LogUtils.w("invalid json parameter %s", json);
            return "null";
        }
    }

    private static String jsStringLiteral(String s) {
        // String.valueOf turns a null argument into the text null, so the script receives the
        // quoted string "null" rather than a JavaScript null.
        return JSONObject.quote(String.valueOf(s));
    }

    /**
     * Only the visible page is told about the orientation change.
     */
    public void onOrientationChanged(int orientation){
        PPYWebView webView = getTopWebView();
        if(webView != null) {
            webView.changeOrientation(orientation);
        }
    }

    /**
     * Update the activity title and title buttons from the top history entry
     * @param view    Web View
     */
    public void updateActivityTitle(PPYWebView view){
        Activity activity = getOwnerActivity();
        // The view argument only reaches setTitleButton; the title and buttons always come from
        // the last history entry.
        if(activity == null || histories.isEmpty())
            return;
        WebHistory h = histories.getLast();
        CharSequence title = h.getTitle();
        // Empty titles fall back to the app label. In a TitleActivity the title buttons follow the
        // top entry: a page without a button array hides those of the page before it.
        activity.setTitle(LangUtils.isEmpty(title) ? PapayaConfigBase.APP_LABEL : title);
        JSONArray arr = h.getButtonArray();
        if(activity instanceof TitleActivity){
            ((TitleActivity)activity).setTitleButton(arr, view);
            ((TitleActivity)activity).showTitle(h.isShowTitle());
        }
    }

    @Override
    public void onPhotoSaved(URL photoUri, URL baseUri, String photoId, boolean result) {
        PPYWebView webView = getTopWebView();
        if(webView != null && baseUri == webView.getPapayaURL()) {
            webView.callJS(LangUtils.format("photosaved(%d, %s)", result ? 1 : 0, jsStringLiteral(photoId)));
        }
    }
    
    @Override
    public void onPhotoPicasa(URL photoUri, URL baseUri, String photoId, boolean result) {
        PPYWebView webView = getTopWebView();
        if(webView != null && baseUri == webView.getPapayaURL()) {
            webView.callJS(LangUtils.format("picasaupload(%d, %s)", result ? 1 : 0, jsStringLiteral(photoId)));
        }
    }

    @Override
    public void onWebLoaded(PPYWebView view) {
        updateActivityTitle(view);
        if(getPageDelegate() != null) {
            getPageDelegate().onWebLoaded();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(PPYWebView view, String urlString) {
        return shouldOverrideUrlLoading(view, urlString, null);
    }
    
    public boolean shouldOverrideUrlLoading(PPYWebView view, String urlString, URL base) {
        if(LogUtils.D) {
            LogUtils.d("shouldOverrideUrlLoading %s, %s", view, urlString);
        }
        // The base for relative URLs is the source view's URL, then the given base, then
        // PapayaConfigBase.DEFAULT_WEB_URL.
        URL currentURI = null;
        if(view != null) {
            currentURI = view.getPapayaURL();
        }
        if(currentURI == null) {
            currentURI = base;
        }
        if(currentURI == null) {
            currentURI = PapayaConfigBase.DEFAULT_WEB_URL;
        }
        try {
            String action = null;
            String host = urlString;
            int index = urlString.indexOf("://");
            if(index != -1 && index + 3 < urlString.length()) {
                host = urlString.substring(index + 3);
                action = urlString.substring(0, index);
            }
            if("papaya".equals(action)) {
                String jsonVar = null;
                String relativeUrlString = null;
                // Continuing the example, the part after '?' becomes the relative URL a.html and
                // host becomes slidetoleft~{}. A trailing '?' is still cut off but leaves the
                // relative URL null.
                index = host.indexOf('?');
                if(index != -1 && index != host.length() - 1) {
                    relativeUrlString = host.substring(index + 1);
                }
                if(index != -1) {
                    host = host.substring(0, index);
                }
                // The text after '~' becomes jsonVar ({} in the example), and the text before it
                // becomes the action slidetoleft; without '~' the whole host is the action.
                index = host.indexOf('~');
                if(index != -1 && index != host.length() - 1) {
                    jsonVar = host.substring(index + 1);
                }
                if(index != -1) {
                    action = host.substring(0, index);
                } else {
                    action = host;
                }
                try {
                    handlePapayaUrl(view, action, jsonVar, relativeUrlString, currentURI);
                } catch (Exception e) {
                    LogUtils.e(e, "failed to handle papaya url %s", relativeUrlString);
                }
                return true;
            } else if(view == null || !view.isLoadFromString()) {
                handlePapayaUrl(view, "slideno", null, urlString, currentURI);
                return true;
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed in shouldOverrideUrlLoading");
            return true;
        }
        // Reached only when a view loaded from a string follows a non-papaya link, so this returns
        // false and that view loads it in place.
        return view == null || !view.isLoadFromString();
    }

    @Override
    public void onPageStarted(PPYWebView view, String url, Bitmap favicon) {
        showLoading();
        // Clears script state left by the previous page before the new one runs.
        view.getPapayaScript().clearSessionState();
        if(getPageDelegate() != null) {
            getPageDelegate().onPageStarted();
        }
    }

    @Override
    public void onPageFinished(PPYWebView webView, String url) {
        // Page-parse timing ends and ajax timing starts before the closed check, so they run even
        // for closed views.
        DurationTrackerBase.getInstance().endPageParseTrack(webView.getPageName());
        DurationTrackerBase.getInstance().startAjaxTrack(webView.getPageName());
        if(!webView.isClosed()) {
            // Only the top view is made visible; a background view that finishes loading stays
            // hidden under it.
            if(webView == getTopWebView()) {
                webView.setVisibility(View.VISIBLE);
            }
            webView.updateTitleFromHTML();
            // webloading() runs before webViewPostProcess sends webloaded and webappeared.
            webView.noWarnCallJS("webloading", "webloading()");
            webViewPostProcess(webView, true);
            // Clearing the flag means later non-papaya links from this view are routed through
            // shouldOverrideUrlLoading instead of being loaded in place.
            webView.setLoadFromString(false);
            updateActivityTitle(webView);
            if(DurationTrackerBase.isRecordPage(webView.getPageName()))
                DurationTrackerBase.getInstance().trackLoadCompleteEvent(webView.getPageName());
            if(getPageDelegate() != null) {
                getPageDelegate().onPageFinished();
            }
            DurationTrackerBase.getInstance().endAjaxTrack(webView.getPageName());
            DurationTrackerBase.getInstance().dumpAllRecord();
        }
    }

    @Override
    public void onReceivedError(PPYWebView view, int errorCode, String description, String failingUrl) {
        hideLoading();
        // Kept for the Retry button of the reload dialog.
        failedUrl = failingUrl;
        if(getPageDelegate() != null) {
            getPageDelegate().onReceivedError(view, errorCode, description, failingUrl);
        }
        showLoadError();
    }
    
    /**
     * Runs only on the top page and does nothing when there is none.
     */
    public void callJS(String js) {
        PPYWebView view = getTopWebView();
        if(view != null) {
            view.callJS(js);
        }
    }
    
    /**
     * Closes the databases, unregisters as connection delegate, detaches and frees every history
     * view, then notifies WebViewManager and unregisters the monitor that initialize registered.
     */
    public void close() {
        uiHelper.clear();
        for(Database db: databases.values()) {
            db.close();
        }
        databases.clear();

        if (Papaya.papaya != null) {
            Papaya.papaya.removeConnectionDelegate(this);
        }
        for (int i = 0; i < histories.size(); i++) {
            WebHistory h = histories.get(i);
            ViewUtils.removeFromSuperView(h.getWebView());
            h.freeWebView();
        }
        histories.clear();
        WebViewManager.getInstance().onControllerClosed(this);
        Session.SELF_CARD.unregisterMonitor(this);
    }

    /**
     * Acts only when no top view exists. If WebPageManager is not ready, the mask is shown
     * instead, and the connection and data-state callbacks call this again to retry.
     */
    public void openInitUrlIfPossible(){
        if(getTopWebView() == null && WebPageManager.getInstance().isReady()) {
            openUrl(initUrl);
        } else if(getTopWebView() == null) {
            showLoading();
        }
    }

    /**
     * Repeated calls with the same id return the same instance until close, which closes and
     * forgets all of them.
     */
    public Database openDatabase(String dbId){
        Database db = databases.get(dbId);
        if(db == null) {
            db = Database.openMemoryDatabase();
            db.setDbId(dbId);
            db.setScope(2);
            databases.put(dbId, db);
        }
        return db;
    }

    @Override
    public void onConnectionEstablished() {
        openInitUrlIfPossible();
    }

    @Override
    public void onConnectionLost() {}

    @Override
    public boolean onDataStateChanged(DataStateProvider provider) {
        openInitUrlIfPossible();
        return false;
    }

    /**
     * Adds the view to the container and wires its controller and delegate, so its page callbacks
     * reach this instance.
     */
    public void configWebView(PPYWebView view) {
        ViewUtils.addView(webContentView, view, true);
        view.setController(this);
        view.setDelegate(this);
        view.setRequireSid(requireSid);
    }

    /**
     * Compares by identity and returns -1 for a null view or a view not in the history.
     */
    public int historyIndex(@CheckForNull PPYWebView view) {
        int ret = -1;
        if(view != null){
            for(int i = 0; i < histories.size(); i++) {
                WebHistory history = histories.get(i);
                if(view == history.getWebView()) {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Mode 1 frees entries from the front until one is left or the given view's entry is reached:
     * [A,B,C,D] with C gives [C,D]. Mode 2 keeps the first entry and drops those between it and
     * the view: [A,B,C,D] with D gives [A,D]. The title is refreshed in every mode.
     */
    public void clearHistory(int mode, PPYWebView webView) {
        if(mode == 1) {
            while(histories.size() > 1) {
                WebHistory h = histories.getFirst();
                if(webView != null && webView == h.getWebView()) {
                    break;
                }
                h.freeWebView();
                histories.removeFirst();
            }
        } else if(mode == 2){
            int index = historyIndex(webView);
            if(index > 1) {
                for(int i = 1; i < index; i++) {
                    WebHistory h = histories.get(1);
                    h.freeWebView();
                    histories.remove(1);
                }
            }
        } else {
            LogUtils.e("Unknown mode for clear history %d", mode);
        }
        updateActivityTitle(webView);
    }

    /**
     * Frees recyclable web views in the history.
     * @param expectedCount  the minimum number of expected recycled webviews, negative if no specific requirement
     * @return the number of freed web views
     */
    public int forceFreeWebViews(int expectedCount, boolean keepTop) {
        // Walks from the oldest entry, skipping the top when keepTop is set. A negative
        // expectedCount means every recyclable view may be freed; for example, size 4, keepTop
        // true and expectedCount 1 check entries 0 to 2 and stop after the first free.
        int count = 0;
        int size = histories.size();
        if(expectedCount < 0) {
            expectedCount = size;
        }
        for(int i = 0; i < (keepTop ? (size - 1) : size); i++) {
            WebHistory h = histories.get(i);
            PPYWebView webView = h.getWebView();
            if(webView != null && webView.isRecylable()) {
                // Only the view is freed; the entry stays in the history, so onResume or slideback
                // can reopen it later.
                h.freeWebView();
                count ++;
            }
            if(count >= expectedCount) {
                break;
            }
        }
        if(count > 0 && LogUtils.D) {
            LogUtils.d("%s, forceFreeWebViews %d", initUrl, count);
        }
        return count;
    }

    @Override
    public void onBestLocation(final Location location) {
        // Latitude and longitude are formatted into single-quoted string arguments for the page's
        // client_updatePosition function.
        PPYWebView view = getTopWebView();
        if(view != null){
            view.noWarnCallJS("client_updatePosition", LangUtils.format("client_updatePosition(\'%s\',\'%s\')",location.getLatitude(), location.getLongitude()));
        }
    }
    
    /**
     * Map hooks do nothing here, and canStartGPS always reports false. stopLocation stops the
     * location updates that this controller's onResume started.
     */
    @Override
    public void resumeMyLocation(){
    }

    public void stopLocation(boolean unregister){
        // Pauses the shared listener for this controller; it is called from onPause and from every
        // webViewPostProcess, while onResume resumes it.
        PPYLocationListener.getInstance().pause(this);
    }

    public void hideMap() {
    }

    public void showMap(int x, int y, int w, int h) {
    }

    public Object addOverlay(int latitude, int longtitude, String userurl, int pnum) {
        return null;
    }

    public void animateTo(int la, int lon) {
    }

    public boolean canStartGPS(){
        return false;
    }
    
    @Override
    public void onBillingFinished(boolean success, String pid, String tid) {
        // Both results go to the top page through callJS: success passes the transaction id and
        // product id, and failure passes only the product id, each followed by the constant 1.
        if(success) {
            callJS(LangUtils.format("transactionFinished('%s', '%s', %d);", tid, pid, 1));
        } else {
            callJS(LangUtils.format("transactionFailed('%s', %d);", pid, 1));
        }
    }
}
