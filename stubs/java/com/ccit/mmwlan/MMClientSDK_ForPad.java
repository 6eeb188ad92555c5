/*
 * Stand-in for the China Mobile MM security module (com.ccit.mmwlan), which no package registry
 * serves. It holds only what the project calls. The module would apply for the app's certificate;
 * that application always fails here.
 */
package com.ccit.mmwlan;

public class MMClientSDK_ForPad {
	/** Set by a successful certificate application. */
	private static String imsi;
	private static String deviceId;

	public static String getIMSI_PAD() {
		return imsi;
	}

	public static String getDeviceID_PAD() {
		return deviceId;
	}
}
