/*
 * Shows a horizontal strip with a frame-by-frame animated image and a loading caption over a
 * background drawable. The animation runs only while the strip is visible, because setVisibility
 * starts or stops it. Callers reach both child views through the getters.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

import java.util.ArrayList;

public class LoadingView extends LinearLayout {
    
    private GIFView progressBar;
    private TextView textView;

    public LoadingView(Context context) {
        super(context);
        setupViews(context);
    }

    /**
     * Builds the children in order: the animation first, fed eight frame names from loading_gif_0
     * to loading_gif_7, then the grey centred caption. Both are then added with their own layout
     * params.
     */
    private void setupViews(Context context) {
        progressBar = new GIFView(context);
        ArrayList<String> imageList = new ArrayList<String>();
        for (int i = 0;i < 8; i++) {
            imageList.add("loading_gif_"+i);
        }
        progressBar.setGifImage(imageList);
        progressBar.setBackgroundColor(Color.TRANSPARENT);
        textView = new TextView(context, null, android.R.attr.textAppearanceMedium);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setText(Papaya.getApplicationContext().getString(RR.stringID("web_loading")));
        textView.setTextColor(0xff9b9b9b);
        textView.setGravity(Gravity.CENTER);
        setBackgroundDrawable(Papaya.getDrawable("loading_bg"));
        LayoutParams lp;
        lp = new LayoutParams(ViewUtils.rp(28), ViewUtils.rp(22));
        lp.setMargins(ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5));
        addView(progressBar, lp);
        // -2 and -1 are WRAP_CONTENT width and MATCH_PARENT height, so the caption fills the
        // strip's height and its centre gravity lines it up with the animation.
        lp = new LayoutParams(-2, -1);
        lp.rightMargin = ViewUtils.rp(5);
        addView(textView, lp);
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            progressBar.startAnimation();
        } else {
            progressBar.stopAnimation();
        }
    }

    /**
     * Hides and then reshows the animated view, cycling its visibility without changing this
     * strip's own.
     */
    public void fixAnimationBug() {
        progressBar.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    public GIFView getProgressBar() {
        return progressBar;
    }
    
    public TextView getTextView() {
        return textView;
    }
}
