package com.jalvedex.social.internal.purchase;

import android.content.Context;

import com.jalvedex.purchase.PPYPayment;

/**
 * The payment dialog without the button for more papayas.
 */
public class NewPaymentOverlayDialog extends PaymentOverlayDialog {

	public NewPaymentOverlayDialog(Context ctx, PPYPayment payment, int credit) {
		super(ctx, payment, credit, false);
	}
}
