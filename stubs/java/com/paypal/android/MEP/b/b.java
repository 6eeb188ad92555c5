/*
 * Stand-in for the PayPal Mobile Payments Library (com.paypal.android), which no package registry
 * serves. It holds only what the two PayPal view classes of this project call; no payment is made.
 */
package com.paypal.android.MEP.b;

import android.content.Context;

import com.paypal.android.c.f;

/** A section of the payment screen, expanded or not at first. */
public class b extends f {
	public b(Context context, boolean expanded) {
		super(context);
		a(expanded ? 1 : 0);
	}
}
