/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.f;

import android.content.Context;

/** The SDK's cache of order results. */
public class b {
	public void b(Context ctx) {
		mm.purchasesdk.j.c.y();
	}
}
