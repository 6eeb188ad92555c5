/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.f;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** The app's SDK configuration and the phone's identity. */
public class d {
	/**
	 * Text of the configuration file mmiap.xml in the app's assets, or "" when there is none.
	 */
	public static String a() {
		Context ctx = mm.purchasesdk.j.c.c();
		if (ctx == null)
			return "";
		try {
			InputStream in = ctx.getAssets().open("mmiap.xml");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			mm.purchasesdk.j.d.a("SDKConfig", "no mmiap.xml", e);
			return "";
		}
	}

	/**
	 * The SIM's subscriber id (IMSI), or null when there is no SIM or it may not be read.
	 */
	public static String a(Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}
}
