/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.a;

/** The licence check. */
public class b {
	/**
	 * False: the user holds no licence for what is asked.
	 */
	public static Boolean a(mm.purchasesdk.b.a authManager) {
		mm.purchasesdk.j.d.c("Licence", "refused " + authManager);
		return Boolean.FALSE;
	}
}
