/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.h;

/** Looks up the user's order for the pay code. */
public class a {
	/**
	 * Finds no order: without the operator no order relation is known.
	 */
	public static void a() {
		mm.purchasesdk.j.c.h(null);
		mm.purchasesdk.j.c.g(null);
	}
}
