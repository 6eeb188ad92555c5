/*
 * A full-size, click-absorbing overlay with a translucent black background (alpha 90 of 255) that
 * shows a MaskLoadingView centred in it.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

public class TransparentMaskView extends RelativeLayout {
	private MaskLoadingView progressBar;

	public TransparentMaskView(Context context) {
		super(context);
		setBackgroundColor(Color.argb(90, 0, 0, 0));
		// Being clickable, the mask takes touches itself instead of passing them to the views
		// beneath it.
		setClickable(true);
		setupViews();
	}

	private void setupViews() {
		progressBar = new MaskLoadingView(getContext(), 1, 0);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);

		addView(progressBar, lp);
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
}
