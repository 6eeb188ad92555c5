/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.b;

import android.os.Bundle;

import mm.purchasesdk.PurchaseCode;

/** Reads the answer to an order. */
public class b {
	/**
	 * AUTH_FORBIDDEN: no order answer can come from the operator, so the order is never confirmed.
	 */
	public static int a(a authManager, Bundle data) {
		mm.purchasesdk.j.d.c("Order", "order not confirmed for " + authManager);
		return PurchaseCode.AUTH_FORBIDDEN;
	}
}
