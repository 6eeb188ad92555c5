/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.j;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/** Network settings and checks. */
public class f {
	private static int connectTimeout = 30000;
	private static int readTimeout = 30000;

	public static void a(int connectMs, int readMs) {
		connectTimeout = connectMs;
		readTimeout = readMs;
	}

	/** Connect timeout in ms. */
	public static int a() {
		return connectTimeout;
	}

	/**
	 * True when a China Mobile SIM (MCC 460, MNC 00, 02 or 07) is in the phone.
	 */
	public static boolean c(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String op = tm == null ? null : tm.getSimOperator();
		return "46000".equals(op) || "46002".equals(op) || "46007".equals(op);
	}

	/**
	 * True when a network is connected.
	 */
	public static boolean d(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
