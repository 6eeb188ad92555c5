/*
 * Stand-in for the PayPal Mobile Payments Library (com.paypal.android), which no package registry
 * serves. It holds only what the two PayPal view classes of this project call; no payment is made.
 */
package com.paypal.android.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A screen of the payment flow. Its constructor builds the content through a(Context), which a
 * screen extends.
 */
public abstract class i extends LinearLayout {
	public i(Context context) {
		super(context);
		a(context);
	}

	protected void a(Context context) {
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
