/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.d;

import android.content.Context;

/** The app's channel identifier. */
public class a {
	/**
	 * Null: the identifier comes from the channel file that the operator issues with a registered
	 * app, and this stand-in has none.
	 */
	public static String a(Context ctx) {
		return null;
	}
}
