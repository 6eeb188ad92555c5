/*
 * Stand-in for the PayPal Mobile Payments Library (com.paypal.android), which no package registry
 * serves. It holds only what the two PayPal view classes of this project call; no payment is made.
 */
package com.paypal.android.c;

import android.content.Context;

/**
 * A button: state 1 while pressed, else state 0.
 */
public class a extends c {
	public a(Context context) {
		super(context);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		setState(pressed ? 1 : 0);
	}
}
