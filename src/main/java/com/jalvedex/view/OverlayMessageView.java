package com.jalvedex.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.utils.ViewUtils;

/**
 * Body of an overlay message: a 32x32 image, the text, and an arrow on the right that callers
 * show when a click leads somewhere.
 */
public class OverlayMessageView<IV extends ImageView> extends LinearLayout {
    private IV imageView;
    private TextView textView;
    private ImageView accessoryView;

    public OverlayMessageView(Context context, IV imageView) {
        super(context);
        this.imageView = imageView;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumWidth(ViewUtils.rp(200));
        setBackgroundDrawable(Papaya.getDrawable("dialogue_bg"));
        setPadding(ViewUtils.rp(6), ViewUtils.rp(4), ViewUtils.rp(6), ViewUtils.rp(4));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams lp = new LayoutParams(ViewUtils.rp(32), ViewUtils.rp(32));
        lp.rightMargin = ViewUtils.rp(6);
        addView(imageView, lp);
        textView = new TextView(context);
        textView.setTextColor(0xff000000);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(14);
        textView.setMaxWidth(ViewUtils.rp(240));
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        accessoryView = new ImageView(context);
        accessoryView.setImageDrawable(Papaya.getDrawable("more_game_arrow"));
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = ViewUtils.rp(6);
        addView(accessoryView, lp);
    }

    public IV getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    public ImageView getAccessoryView() {
        return accessoryView;
    }
}
