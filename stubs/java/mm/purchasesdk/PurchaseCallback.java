/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk;

import android.os.Handler;

import java.util.HashMap;

/**
 * Hands the result of one request to its listener. A final result ends the request, so that the
 * next one may start.
 */
public class PurchaseCallback {
	private final OnPurchaseListener listener;

	public PurchaseCallback(OnPurchaseListener listener, Handler taskHandler, Handler responseHandler) {
		this.listener = listener;
	}

	/** Result of init. */
	public void b(int code) {
		end();
		listener.onInitFinish(code);
	}

	/** Result of an order. */
	public void b(int code, HashMap result) {
		end();
		listener.onBillingFinish(code, result);
	}

	/** Result of a query. */
	public void a(int code, HashMap result) {
		end();
		listener.onQueryFinish(code, result);
	}

	/** The certificate application is over. */
	public void c() {
		listener.onAfterApply();
	}

	private static void end() {
		mm.purchasesdk.j.c.a = -1;
	}
}
