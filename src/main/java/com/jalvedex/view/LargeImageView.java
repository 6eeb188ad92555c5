package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows one large picture whole, scaled to fit, inside a white frame the width of its padding.
 */
public class LargeImageView extends ImageView {

	public LargeImageView(Context context) {
		super(context);
		setup();
	}

	public LargeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public LargeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		setScaleType(ScaleType.FIT_CENTER);
		setBackgroundColor(Color.WHITE);
	}
}
