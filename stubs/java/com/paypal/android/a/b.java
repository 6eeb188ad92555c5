/*
 * Stand-in for the PayPal Mobile Payments Library (com.paypal.android), which no package registry
 * serves. It holds only what the two PayPal view classes of this project call; no payment is made.
 */
package com.paypal.android.a;

import android.graphics.drawable.Drawable;

/** The library's images, kept as one block of bytes. */
public class b {
	/**
	 * The image at offset, length bytes long; null, since the library's image block is not here.
	 */
	public static Drawable a(int offset, int length) {
		return null;
	}
}
