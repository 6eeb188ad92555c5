/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.fingerprint;

/** The app's fingerprint. */
public class c {
	/**
	 * False: no fingerprint of this app is registered with the operator.
	 */
	public static boolean a() {
		return false;
	}
}
