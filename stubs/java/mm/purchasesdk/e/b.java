/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.e;

import mm.purchasesdk.PurchaseCode;

/** The app's copyright file, which the operator issues with a registered app. */
public class b {
	private static final b instance = new b();

	/** What the copyright file says; empty without one. */
	public a b = new a();

	/**
	 * COPYRIGHT_NOTFOUND_ERR: this stand-in has no copyright file.
	 */
	public static int a() {
		return PurchaseCode.COPYRIGHT_NOTFOUND_ERR;
	}

	public static b b() {
		return instance;
	}
}
