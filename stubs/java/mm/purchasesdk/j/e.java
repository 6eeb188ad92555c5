/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.j;

public class e {
	static String packageName;

	/** The app's package. */
	public static void a(String pkg) {
		packageName = pkg;
	}
}
