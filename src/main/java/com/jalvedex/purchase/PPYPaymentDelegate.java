/*
 * Reports how a PPYPayment ended: finished, or failed with a code and message.
 */
package com.jalvedex.purchase;

public interface PPYPaymentDelegate {
	void onPaymentFinished(PPYPayment payment);

	void onPaymentFailed(PPYPayment payment, int code, String message);
}
