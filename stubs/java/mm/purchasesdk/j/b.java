/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.j;

public class b {
	private static final long START = System.currentTimeMillis();

	/** When the SDK was first used in this process, in ms. */
	public static long a() {
		return START;
	}
}
