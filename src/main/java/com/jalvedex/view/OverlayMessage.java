/*
 * Shows a short message in its own toast-type window through the WindowManager, then removes it
 * after a timeout or when tapped. The static factories build one of three child views from the
 * application context, copy in gravity, opacity and timeout, attach a click action when a link is
 * given, and call show(). show() adds the window and posts a HideTask, and onAttachedToWindow then
 * runs a slide-in or fade-in layout animation. With isContinue set and a second text given, the
 * first timeout swaps the child's text and reshows the window once in the fade style; a later
 * timeout hides it.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.CancelableTask;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

public class OverlayMessage extends FrameLayout implements View.OnClickListener {
    /**
     * Default for hideTimeout, in milliseconds.
     */
    public static final int DEFAULT_TIMEOUT = 5000;
    /**
     * Marker gravity: when gravity equals it, the window is placed at the top and fades in instead
     * of sliding.
     */
    private static final int FADE_GRAVITY = 0x7b;
    protected WindowManager wm;
    protected View childView;
    protected int hideTimeout = DEFAULT_TIMEOUT; // milsec
    protected int gravity = Gravity.TOP;
    protected float alpha = 0.95f;
    protected HideTask hideTask;
    protected View.OnClickListener onClickListener;
    private String textSecond;
    private String iconUri;
    /**
     * When true, the first HideTask run may reshow the window with textSecond instead of hiding
     * for good.
     */
    private boolean isContinue = false;

    public OverlayMessage(Context context, View child, boolean isContinue) {
        super(context);
        wm = ViewUtils.getWindowManager(context);
        this.isContinue = isContinue;
        childView = child; 
        LayoutParams lp;
        // A second-title child gets a fixed 48 rp height, matching its two stacked 24 rp bands;
        // other children wrap their content.
        if (childView instanceof OverlaySecondTitleMessageView) {
            lp= new LayoutParams(-2, ViewUtils.rp(48));
        } else {
            lp= new LayoutParams(-2, -2);
        }
        addView(childView, lp);
        // Clicks reach onClick through super, because this class overrides setOnClickListener so
        // that it only stores the caller's listener.
        super.setOnClickListener(this);
    }
    
    public void setTextSecond(String t) {
        textSecond = t;
    }
    
    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }
    
    /**
     * Stores the listener for onClick to call after hiding; this view stays the real click target.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
    
    public int getHideTimeout() {
        return hideTimeout;
    }

    public void setHideTimeout(int hideTimeout) {
        this.hideTimeout = hideTimeout;
    }

    public void show() {
        show(null);
    }

    public void show(Context context) {
        // Detaches the window first if it is already attached, so show() can be called again on a
        // message that is up, as HideTask does.
        try {
            if (getParent()!=null) wm.removeView(this);
        } catch (Exception e) {
            if (LogUtils.DW) {
                LogUtils.dw(e, "Failed to removeView in show");
            }
        }
        // A non-null context swaps in its WindowManager; null keeps the one from the constructor.
        if (context != null) {
            wm = ViewUtils.getWindowManager(context);
        }
        try {
            if (wm != null) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.verticalMargin = 0.08f;
                // The marker gravity is not a placement, so in that case the window sits at the
                // top.
                if(gravity == FADE_GRAVITY){
                    params.gravity = Gravity.TOP;                    
                }else{
                    params.gravity = gravity;                    
                }
                params.windowAnimations = android.R.style.Animation_Toast;
                params.format = PixelFormat.TRANSLUCENT;
                // A toast-type, non-focusable, not-touch-modal window lets touches outside it
                // reach what lies beneath, while taps on the window itself still reach onClick.
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                // alpha is a 0 to 1 fraction; the factories derive it from a percentage, so 95
                // gives 0.95.
                params.alpha = alpha;
                wm.addView(this, params);
            } else {
                LogUtils.w("wm is null");
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed to showInContext in overlay");
        }
        // Runs even if adding the window failed. Any earlier hide task is cancelled, so a reshow
        // restarts the countdown. A timeout of zero or less posts no task, and the message stays
        // up until hide() or a tap.
        CancelableTask.cancelTask(hideTask);
        if (hideTimeout > 0) {
            hideTask = new HideTask();
            ViewUtils.postDelayed(hideTask, hideTimeout);
        }
    }
    
    public void hide() {
        // Cancels the pending hide first, so a tap or a manual hide also stops the delayed
        // second-text reshow.
        CancelableTask.cancelTask(hideTask);
        try {
            // getParent() is non-null only while attached, so a second hide() call does nothing
            // beyond the cancel.
            if (wm != null && getParent() != null) wm.removeView(this);
        } catch (Exception e) {
            if (LogUtils.DW) {
                LogUtils.dw(e, "Failed to hide overlay");
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        try {
            super.onAttachedToWindow();
            // Builds the same window params as show(), without the window type, and applies them
            // only below API level 14. The animation below runs on every attach.
            if (childView != null && wm != null) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                if(gravity == FADE_GRAVITY){
                    params.gravity = Gravity.TOP;                    
                }else{
                    params.gravity = gravity;                    
                }
                params.windowAnimations = android.R.style.Animation_Toast;
                params.verticalMargin = 0.08f;
                params.format = PixelFormat.TRANSLUCENT;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                // Opacity is applied here, on attach, as well as in show().
                params.alpha = alpha;
                // Build.VERSION.SDK is a string, so it is parsed to compare the API level.
                if(Integer.valueOf(Build.VERSION.SDK).intValue() < 14){
                    wm.updateViewLayout(this, params);
                }
                Animation anim;
                // The marker gravity uses the fade_in animation resource; any other gravity uses a
                // slide built from that gravity, lasting 667 ms.
                if (gravity == FADE_GRAVITY) {
                    anim = AnimationUtils.loadAnimation(getContext(), RR.animID("fade_in"));
                } else {
                    anim = ViewUtils.makeSlideAnimation(gravity);
                    anim.setDuration(667);
                }
                // Wrapping the animation in a LayoutAnimationController applies it to the child
                // view, and the animation starts at once.
                LayoutAnimationController lac = new LayoutAnimationController(anim);
                setLayoutAnimation(lac);
                startLayoutAnimation();
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed to onAttachedToWindow"); 
        }
    }

    @Override
    public void onClick(View v) {
        try {
            hide();
            if (onClickListener != null) onClickListener.onClick(this);
        } catch (Exception e) {
            if (LogUtils.DW) {
                LogUtils.dw(e, "Failed to onClick");
            }
        }
    }

    /**
     * Fires once hideTimeout has passed. With isContinue set and textSecond non-empty, it clears
     * isContinue so this happens only once, hides, switches to the fade gravity, sets the second
     * text and calls show(). show() then posts a new HideTask with the same timeout, and that next
     * run just hides.
     */
    private class HideTask extends CancelableTask {
        @Override
        protected void runTask() {
            if(isContinue && !LangUtils.isEmpty(textSecond)){
                isContinue = false;
                hide();
                gravity = FADE_GRAVITY;
                ((OverlaySecondTitleMessageView<?>)childView).getTextView().setText(textSecond);
                show();
            }else{
                hide();
            }
        }
    }

    /**
     * Builds a title-and-text message with an icon loaded from iconUri. alpha is a percentage and
     * timeout_ms becomes hideTimeout. isContinue is true, but no second text is set here, so
     * HideTask just hides. The accessory view is shown only when clickUri is non-empty.
     */
    public static void showTitleMessage(String title_s, String iconUri, String text,
            final String clickUri, int timeout_ms, int gravity, int alpha, String second) {
        CharSequence title = title_s;
        try {
            Context c = Papaya.getApplicationContext();
            if (c != null) {
                OverlayTitleMessageView<LazyImageView> v = new OverlayTitleMessageView<LazyImageView>(c, new LazyImageView(c));
                v.getTitleView().setText(LangUtils.isEmpty(title_s) ? PapayaConfigBase.APP_LABEL : title);
                v.getTitleView().setText(PapayaConfigBase.APP_LABEL);
                v.getImageView().setImageUrl(iconUri);
                v.getTextView().setText(text);
                OverlayMessage m = new OverlayMessage(c, v, true);
                m.setGravity(gravity);
                // Casting before dividing keeps the fraction: alpha 80 gives 0.8f.
                m.alpha = (float) alpha / 100;
                m.hideTimeout = timeout_ms;
                m.setIconUri(iconUri);
                if (!LangUtils.isEmpty(clickUri)) {
                    v.getAccessoryView().setVisibility(View.VISIBLE);
                    m.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String type = null;
                            String uri = clickUri;
                            // clickUri may carry a type before the first '|'. For example, "a|b|c"
                            // gives type "a" and uri "b|c". Without a '|', type stays null and the
                            // whole string is the uri.
                            int index = clickUri.indexOf('|');
                            if (index >= 0) {
                                type = clickUri.substring(0, index);
                                uri = clickUri.substring(index+1);
                            }
                            PPYActivityManager.openPRIALink(null, uri, type, true, null);
                        }
                    });
                } else {
                    v.getAccessoryView().setVisibility(View.GONE);
                }
                m.show();
            }
        } catch (Exception e) {
            if (LogUtils.DW) {
                LogUtils.dw(e, "Failed to show titleMessage");
            }
        }
    }
    /**
     * Builds the two-band message, with APP_LABEL passed to the view as its title. second is
     * stored as textSecond, so a non-empty second makes the first timeout reshow the window with
     * that text, fading in at the top. A tap opens the link in a web activity.
     */
    public static void showSecondTitleMessage(String title_s, String iconUri, final String text,
            final String clickUri, int timeout_ms, int gravity, int alpha, String second) {
        try {
            final Context c = Papaya.getApplicationContext();
            if (c != null) {
                OverlaySecondTitleMessageView<LazyImageView> v = new OverlaySecondTitleMessageView<LazyImageView>(c, new LazyImageView(c), PapayaConfigBase.APP_LABEL.toString());
                v.getImageView().setImageUrl(iconUri); 
                v.getTextView().setText(text);
                OverlayMessage m = new OverlayMessage(c, v, true);
                m.setGravity(gravity);
                m.alpha = (float) alpha / 100;
                m.hideTimeout = timeout_ms;
                m.setIconUri(iconUri);
                m.setTextSecond(second);
                // This child has no accessory view, and the listener is attached only for a
                // non-empty clickUri; otherwise a tap just hides the message.
                if (!LangUtils.isEmpty(clickUri)) {
                    m.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String type = null;
                            String uri = clickUri;
                            int index = clickUri.indexOf('|');
                            if (index >= 0) {
                                type = clickUri.substring(0, index);
                                uri = clickUri.substring(index+1);
                            }
                            SocialInternalBase.getInstance().showWebActivity(null, uri, type, true);
                        }
                    });
                }
                m.show();
            }
        } catch (Exception e) {
            if (LogUtils.DW) {
                LogUtils.dw(e, "Failed to show titleMessage");
            }
        }
    }

    /**
     * Single-text message with isContinue false, so it hides at the first timeout. A tap hands
     * clickUri to showURL without splitting it.
     */
    public static void showMessage(String iconUri, String text, final String clickUri,
            int timeout_ms, int gravity, int alpha) {
        try {
            final Context c = Papaya.getApplicationContext();
            if (c != null) {
                OverlayMessageView<LazyImageView> v = new OverlayMessageView<LazyImageView>(c, new LazyImageView(c));
                v.getImageView().setImageUrl(iconUri);
                v.getTextView().setText(text);
                OverlayMessage m = new OverlayMessage(c, v, false);
                m.setGravity(gravity);
                m.alpha = (float) alpha / 100;
                m.hideTimeout = timeout_ms;
                if (!LangUtils.isEmpty(clickUri)) {
                    v.getAccessoryView().setVisibility(View.VISIBLE);
                    m.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SocialInternalBase.getInstance().showURL(c, clickUri);
                        }
                    });
                } else {
                    v.getAccessoryView().setVisibility(View.GONE);
                }
                m.show();
            }
        } catch (Exception e) {
            if (LogUtils.DW) {
                LogUtils.dw(e, "Failed to show message");
            }
        } 
    } 
}
