/*
 * Stand-in for the PayPal Mobile Payments Library (com.paypal.android), which no package registry
 * serves. It holds only what the two PayPal view classes of this project call; no payment is made.
 */
package com.paypal.android.c;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/** A heading. */
public class g extends TextView {
	public g(String text, Context context) {
		super(context);
		setText(text);
		setTypeface(Typeface.DEFAULT_BOLD);
	}
}
