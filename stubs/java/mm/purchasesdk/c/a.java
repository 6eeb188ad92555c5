/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.c;

import mm.purchasesdk.PurchaseCallback;
import mm.purchasesdk.PurchaseCode;

/** Registers the app with the operator's purchase server. */
public class a {
	/**
	 * RESPONSE_ERR: the operator's server is not there to answer.
	 */
	public static int a(PurchaseCallback callback) {
		mm.purchasesdk.j.d.c("Init", "no answer from the purchase server");
		return PurchaseCode.RESPONSE_ERR;
	}
}
