/*
 * Stand-in for the PayPal Mobile Payments Library (com.paypal.android), which no package registry
 * serves. It holds only what the two PayPal view classes of this project call; no payment is made.
 */
package com.paypal.android.a;

/** The library's texts. */
public class e {
	/**
	 * The text for key; the library's text table is not here, so the key itself stands for it.
	 */
	public static String a(String key) {
		return key;
	}
}
