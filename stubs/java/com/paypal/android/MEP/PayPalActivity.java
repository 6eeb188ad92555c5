/*
 * Stand-in for the PayPal Mobile Payments Library (com.paypal.android), which no package registry
 * serves. It holds only what the two PayPal view classes of this project call; no payment is made.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen of the payment flow. A failed payment ends it with RESULT_FIRST_USER and the error in
 * the extras FATAL_ERROR_MESSAGE and ERROR_MESSAGE.
 */
public class PayPalActivity extends Activity {
	private static PayPalActivity instance;

	public static PayPalActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	public void paymentFailed(String fatalErrorMessage, String shownMessage) {
		setResult(RESULT_FIRST_USER, new Intent().putExtra("FATAL_ERROR_MESSAGE", fatalErrorMessage)
				.putExtra("ERROR_MESSAGE", shownMessage));
		finish();
	}
}
