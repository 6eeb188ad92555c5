/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.j;

import android.util.Log;

/** The SDK's log. */
public class d {
	public static void a() {
		Log.i("mm.purchasesdk", "purchase SDK stand-in: licence checks refuse, no order is placed");
	}

	public static void a(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void a(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void c(String tag, String msg) {
		Log.e(tag, msg);
	}
}
