/*
 * Stand-in for the PayPal Mobile Payments Library (com.paypal.android), which no package registry
 * serves. It holds only what the two PayPal view classes of this project call; no payment is made.
 */
package com.paypal.android.a;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/** The library's title in its fonts. */
public class i {
	public enum a {
		HELVETICA_16_BOLD
	}

	public static View b(a font, Context context) {
		TextView title = new TextView(context);
		title.setText("PayPal");
		if (font == a.HELVETICA_16_BOLD) {
			title.setTextSize(16);
			title.setTypeface(Typeface.DEFAULT_BOLD);
		}
		return title;
	}
}
