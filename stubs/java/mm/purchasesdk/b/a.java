/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.b;

/** Asks the operator whether the user may use what the app sells. */
public class a {
	private String parameter;

	/** What is asked for (see mm.purchasesdk.j.c.t()). */
	public void a(String param) {
		parameter = param;
	}

	@Override
	public String toString() {
		return "auth(" + parameter + ")";
	}
}
