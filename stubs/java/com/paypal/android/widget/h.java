/*
 * Stand-in for the PayPal Mobile Payments Library (com.paypal.android), which no package registry
 * serves. It holds only what the two PayPal view classes of this project call; no payment is made.
 */
package com.paypal.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/** An alert message. */
public class h extends TextView {
	public enum a {
		RED_ALERT
	}

	public h(Context context) {
		super(context);
	}

	public void a(a kind) {
		if (kind == a.RED_ALERT)
			setTextColor(Color.RED);
	}

	public void a(String text) {
		setText(text);
	}
}
