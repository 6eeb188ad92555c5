/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.fingerprint;

/** Reads the app's registration values. */
public class IdentifyApp {
	/**
	 * The value as it is: the values in mmiap.xml are encrypted with the operator's key, which this
	 * stand-in does not have, so none is decrypted and each stays encrypted.
	 */
	public static String decryptPapaya(String value) {
		return value;
	}
}
