/*
 * A button-like layout inflated from the title_button resource, holding an image and a caption
 * that ViewUtils.find locates by the names image and text. Setting either one also makes that
 * child visible. Every constructor runs the same setup.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

public class PPYTextImageButton extends LinearLayout {

    private ImageView imageView;
    private TextView textView;

    public PPYTextImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews(context);
    }

    public PPYTextImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public PPYTextImageButton(Context context) {
        super(context);
        setupViews(context);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    public void setImage(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
    }

    private void setupViews(Context context) {
        // Inflates with this view as the parent, so the children looked up next belong to it and
        // are found before setText or setImage can run.
        View.inflate(context, RR.layoutID("title_button"), this);
        imageView = (ImageView) ViewUtils.find(this, "image");
        textView = (TextView) ViewUtils.find(this, "text");
    }
}
