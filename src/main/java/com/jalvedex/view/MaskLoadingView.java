/*
 * Wraps a LoadingView in a transparent, clickable layer that a caller puts over a container, with
 * the strip at the centre, top or bottom. Showing the layer, or making it visible, schedules a
 * ten-second task that swaps the caption to a timeout message. Hiding the layer, or making it
 * invisible, cancels that task. The layer and the strip share visibility, and every visibility
 * change resets the caption to the loading text.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

public class MaskLoadingView extends RelativeLayout implements ViewControl {

    /**
     * Milliseconds before the caption changes to the timeout text.
     */
    private static final int TIMEOUT = 10000;

    public static final class Position {
        public static final int CENTER = 0;
        public static final int TOP    = 1;
        public static final int BOTTOM = 2;
    }

    public static final class Style {
        public static final int FILL = 0;
        public static final int WRAP = 1;
    }

    private LoadingView loadingView;
    private TimeoutTask timeoutTask;
    private int position;
    private int style;

    public MaskLoadingView(Context context) {
        this(context, Style.WRAP, Position.BOTTOM);
    }
    
    /**
     * Clickable, so taps on the layer are consumed instead of reaching views underneath.
     */
    public MaskLoadingView(Context context, int style, int position) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(true);
        this.position = position;
        this.style = style;
        setupViews();
    }

    public LoadingView getLoadingView() {
        return loadingView;
    }

    private void setupViews() {
        loadingView = new LoadingView(getContext());
        // Style.FILL stretches the strip across the width; any other value wraps it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                style == Style.FILL ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Any position other than CENTER or BOTTOM falls to ALIGN_PARENT_TOP. The 20 rp bottom
        // margin below is set for every position.
        if (position == Position.CENTER) {
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            lp.addRule(position == Position.BOTTOM ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        lp.setMargins(0, 0, 0, ViewUtils.rp(20));
        addView(loadingView, lp);
    }

    /**
     * Cancels any pending task first, so only the newest one can change the caption.
     */
    void startTimeoutTask() {
        cancelTimeoutTask();
        timeoutTask = new TimeoutTask();
        ViewUtils.postDelayed(timeoutTask, TIMEOUT);
    }
    
    /**
     * The posted runnable stays queued; the canceled flag makes it do nothing when it runs.
     */
    void cancelTimeoutTask() {
        if (timeoutTask != null) {
            timeoutTask.canceled = true;
            timeoutTask = null;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        loadingView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            loadingView.fixAnimationBug();
        }
        // Passes a resource ID, so the caption goes back to the loading string even after a
        // timeout or setText changed it.
        loadingView.getTextView().setText(RR.stringID("web_loading"));
        if (visibility != View.VISIBLE) {
            cancelTimeoutTask();
        } else {
            startTimeoutTask();
        }
    }

    @Override
    public void showInView(ViewGroup container, boolean animated) {
        // For AbsoluteLayout the layer fills the container from 0,0; for RelativeLayout it fills
        // it. Any other container keeps the layout params already set.
        if (container instanceof AbsoluteLayout) {
            setLayoutParams(new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,
                    0, 0));
        } else if (container instanceof RelativeLayout) {
            setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
        ViewUtils.addView(container, this, true);
        startTimeoutTask();
        loadingView.fixAnimationBug();
    }
    
    @Override
    public void hide(boolean animated) {
        ViewUtils.removeFromSuperView(this);
        cancelTimeoutTask();
    }

    public void setText(String text) {
        loadingView.getTextView().setText(text);
    }

    private class TimeoutTask implements Runnable {
        boolean canceled = false;

        @Override
        public void run() {
            if (!canceled) loadingView.getTextView().setText(RR.stringID("web_loading_timeout"));
        }
    }
}
