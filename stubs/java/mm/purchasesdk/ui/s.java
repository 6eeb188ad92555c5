/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.ui;

import android.os.Handler;

import mm.purchasesdk.PurchaseCode;
import mm.purchasesdk.PurchaseCallback;

/**
 * The order screen, where the user would confirm an order with the operator. The operator's order
 * service is not there, so no order can be confirmed.
 */
public class s {
	private static s instance;

	public static synchronized s a() {
		if (instance == null)
			instance = new s();
		return instance;
	}

	/** Prepares for a new order. */
	public void b() {
		mm.purchasesdk.j.d.a("OrderUI", "new order");
	}

	/**
	 * Would show the authorisation screen; there is none to show.
	 */
	public void a(mm.purchasesdk.b.a authManager) {
		mm.purchasesdk.j.d.c("OrderUI", "no authorisation screen available");
	}

	/**
	 * Answers the order: not ordered, and ordering is not possible.
	 */
	public void a(Handler taskHandler, Handler responseHandler, PurchaseCallback callback,
			mm.purchasesdk.b.a authManager) {
		callback.b(PurchaseCode.AUTH_FORBIDDEN, null);
	}
}
