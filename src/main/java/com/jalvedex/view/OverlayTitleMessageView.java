/*
 * Builds an overlay message card inside the dialogue_bg frame with two stacked parts: a 20dp black
 * title strip and, below it, a grey row. The row is filled by the same static helpers
 * OverlayMessageView uses, so its image, text and arrow are laid out the same way in both views.
 * The getters hand the parts to callers, which set the text, the picture and the arrow's
 * visibility.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.utils.ViewUtils;

/**
 * Overlay message with a title bar: a black bar with the title (the app label until set) over a
 * row of image, text and an arrow on the right that callers show when a click leads somewhere.
 */
public class OverlayTitleMessageView<IV extends ImageView> extends LinearLayout {
    private TextView titleView;
    private IV imageView;
    private TextView textView;
    private ImageView accessoryView;

    /**
     * The image view is passed in rather than created, so a caller can supply any ImageView
     * subclass and get it back typed as IV from getImageView.
     */
    public OverlayTitleMessageView(Context context, IV imageView) {
        super(context);
        this.imageView = imageView;
        setOrientation(VERTICAL);
        setMinimumWidth(ViewUtils.rp(200));
        setBackgroundDrawable(Papaya.getDrawable("dialogue_bg"));
        setPadding(ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4));
        titleView = new TextView(context);
        titleView.setText(PapayaConfigBase.APP_LABEL);
        titleView.setBackgroundColor(0xff000000);
        titleView.setTextColor(0xffffffff);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(12);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titleView.setPadding(ViewUtils.rp(6), 0, ViewUtils.rp(6), 0);
        // The title strip has a fixed 20dp height, and with one line and end ellipsis a long title
        // is cut off with an ellipsis instead of growing the strip.
        addView(titleView, new LayoutParams(LayoutParams.FILL_PARENT, ViewUtils.rp(20)));
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(0xffe7e7e7);
        row.setPadding(ViewUtils.rp(6), ViewUtils.rp(4), ViewUtils.rp(6), ViewUtils.rp(4));
        // addImageAndText adds the image and then the text, and addAccessory appends after
        // whatever is already in the row, so these two calls must stay in this order to keep the
        // arrow last.
        textView = OverlayMessageView.addImageAndText(context, row, imageView);
        accessoryView = OverlayMessageView.addAccessory(context, row);
        addView(row, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getTitleView() {
        return titleView;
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
