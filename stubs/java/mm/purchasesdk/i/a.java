/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.i;

import mm.purchasesdk.PurchaseInternal;

/** Checks the phone for ordering. */
public class a {
	/** 0 when the phone may order, else the code of what is missing. */
	public int a() {
		return PurchaseInternal.checkEnvironment(mm.purchasesdk.j.c.c());
	}
}
