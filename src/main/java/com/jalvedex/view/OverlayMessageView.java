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
        textView = addImageAndText(context, this, imageView);
        accessoryView = addAccessory(context, this);
    }

    /**
     * Adds the 32x32 image and, after it, the text to a horizontal row; returns the text view.
     */
    static TextView addImageAndText(Context context, LinearLayout row, ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams lp = new LayoutParams(ViewUtils.rp(32), ViewUtils.rp(32));
        lp.rightMargin = ViewUtils.rp(6);
        row.addView(imageView, lp);
        TextView textView = new TextView(context);
        textView.setTextColor(0xff000000);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(14);
        textView.setMaxWidth(ViewUtils.rp(240));
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        row.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        return textView;
    }

    /**
     * Adds the arrow at the end of a horizontal row; returns it.
     */
    static ImageView addAccessory(Context context, LinearLayout row) {
        ImageView accessoryView = new ImageView(context);
        accessoryView.setImageDrawable(Papaya.getDrawable("more_game_arrow"));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = ViewUtils.rp(6);
        row.addView(accessoryView, lp);
        return accessoryView;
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
