/*
 * Stand-in for the PayPal Mobile Payments Library (com.paypal.android), which no package registry
 * serves. It holds only what the two PayPal view classes of this project call; no payment is made.
 */
package com.paypal.android.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

/** Layout helpers. */
public class c {
	public static LinearLayout a(Context context, int width, int height) {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		return layout;
	}

	/** Background of a content panel: white with rounded corners. */
	public static Drawable a() {
		GradientDrawable d = new GradientDrawable();
		d.setColor(Color.WHITE);
		d.setCornerRadius(8);
		return d;
	}
}
