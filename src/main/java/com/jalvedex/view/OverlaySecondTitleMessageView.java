/*
 * Lays out a two-band message card: a black top band with a logo, a light grey bottom band holding
 * one line of bold text, and an image at the left spanning both bands. OverlayMessage gives this
 * view a fixed 48 rp height, the sum of the two 24 rp bands. It reaches the image and text through
 * the getters.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

public class OverlaySecondTitleMessageView<IV extends ImageView> extends RelativeLayout {

    /**
     * View ID given to the top band so the bottom band can be placed BELOW it.
     */
    private final static int ID_TOP = 101;
    private static final int HEIGHT = ViewUtils.rp(24);
    private static final int WIDTH = ViewUtils.rp(280);
    private ImageView logoImage;
    private TextView textView;
    private IV imageView;

    public OverlaySecondTitleMessageView(Context context, IV imageView, String title) {
        super(context);
        // setRcSize(9) is applied only when the supplied image view is a LazyImageView.
        if (imageView instanceof LazyImageView) {
            ((LazyImageView) imageView).setRcSize(9);
        }
        this.imageView = imageView;
        setMinimumWidth(ViewUtils.rp(200));
        setBackgroundDrawable(Papaya.getDrawable("dialogue_bg"));
        setPadding(ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4));
        RelativeLayout.LayoutParams lp;
        LinearLayout l_top = new LinearLayout(context);
        l_top.setOrientation(LinearLayout.HORIZONTAL);
        l_top.setBackgroundColor(0xff000000);
        l_top.setId(ID_TOP);
        l_top.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        logoImage = new ImageView(context);
        logoImage.setImageResource(RR.drawableID("welcomeback_logo"));
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.rp(20));
        llp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        llp.leftMargin = ViewUtils.rp(43);
        l_top.addView(logoImage, llp);
        lp = new RelativeLayout.LayoutParams(WIDTH, HEIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(l_top, lp);
        LinearLayout l_bottom = new LinearLayout(context);
        l_bottom.setBackgroundColor(0xffe7e7e7);
        l_bottom.setMinimumWidth(ViewUtils.rp(200));
        lp = new RelativeLayout.LayoutParams(WIDTH, HEIGHT);
        lp.addRule(RelativeLayout.BELOW, l_top.getId());
        addView(l_bottom, lp);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        lp = new RelativeLayout.LayoutParams(ViewUtils.rp(context, 45), ViewUtils.rp(context, 45));
        lp.leftMargin = ViewUtils.rp(6);
        lp.rightMargin = ViewUtils.rp(6);
        // Centring vertically over the 48 rp of stacked bands makes the 45 rp image straddle both
        // of them.
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(imageView, lp);
        textView = new TextView(context);
        textView.setTextColor(0xff000000);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setSingleLine(true);
        // Long text is cut in the middle with an ellipsis so it stays on one line.
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Zero width with weight 1 gives the text all the band width left after its margins.
        llp = new LinearLayout.LayoutParams(0, HEIGHT, 1);
        llp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        // The 55 rp left margin places the text to the right of the image, which covers 6 rp to 51
        // rp from the padded left edge.
        llp.leftMargin = ViewUtils.rp(55);
        llp.rightMargin = ViewUtils.rp(5);
        l_bottom.addView(textView, llp);
    }

    public IV getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }
}
