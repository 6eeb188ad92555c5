/*
 * Stand-in for the China Mobile MM security module (com.ccit.mmwlan), which no package registry
 * serves. It holds only what the project calls. The module would apply for the app's certificate;
 * that application always fails here.
 */
package com.ccit.mmwlan.phone;

import android.content.Context;

public class MMClientSDK_ForPhone {
	/** Set by a successful certificate application. */
	private static String imsi;
	private static String deviceId;

	/**
	 * 2: the app is not registered with the certificate authority, so no certificate is issued.
	 */
	public static int initialMMSDK(Context ctx, int timeoutMs) {
		return 2;
	}

	public static String getIMSI() {
		return imsi;
	}

	public static String getDeviceID() {
		return deviceId;
	}
}
