/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk.j;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * State of the SDK: the app's registration and the request in progress.
 */
public class c {
	/** Type of the request in progress: 0 init, 1 query, 2 order; -1 while none runs. */
	public static int a = -1;

	private static Context context;
	private static String appId;
	private static String appKey;
	private static String payCode;
	private static String identifier;
	private static String programId;
	private static String simImsi;
	private static String certImsi;
	private static String deviceId;
	private static boolean cache = true;
	private static Boolean queryByOrderId = Boolean.FALSE;
	private static Boolean monthly = Boolean.FALSE;
	private static int count = 1;
	private static long sessionStart;
	private static int tradeSeq;
	private static String tradeId;
	private static String leftDay;
	private static String mmOrderId;

	/**
	 * Starts a request of the given type; false while another request runs.
	 */
	public static synchronized boolean a(int type) {
		if (a != -1)
			return false;
		a = type;
		return true;
	}

	public static void a(String code) {
		payCode = code;
	}

	public static void a(String id, String key) {
		appId = id;
		appKey = key;
	}

	/** Whether order results may be kept between requests. */
	public static void a(boolean enable) {
		cache = enable;
	}

	/** Whether the query is for one order id. */
	public static void a(Boolean byOrderId) {
		queryByOrderId = byOrderId;
	}

	public static void a(Context ctx) {
		context = ctx;
	}

	public static void b(int orderCount) {
		count = orderCount;
	}

	public static void b(Boolean monthlyOrder) {
		monthly = monthlyOrder;
	}

	/** The app's channel identifier. */
	public static void b(String id) {
		identifier = id;
	}

	/** Start of the SDK session; trade ids are made from it. */
	public static void b(long start) {
		sessionStart = start;
	}

	public static Context c() {
		return context;
	}

	/** The IMSI the security module registered. */
	public static void c(String imsi) {
		certImsi = imsi;
	}

	public static String d() {
		return appId;
	}

	public static void d(String id) {
		deviceId = id;
	}

	public static String e() {
		return appKey;
	}

	/** The program id of the app's copyright file. */
	public static void e(String id) {
		programId = id;
	}

	public static String f() {
		return payCode;
	}

	/** The trade id of the current order. */
	public static void f(String id) {
		tradeId = id;
	}

	public static void g(String days) {
		leftDay = days;
	}

	/** The order id given by the MM server. */
	public static void h(String id) {
		mmOrderId = id;
	}

	/** The IMSI read from the SIM. */
	public static void i(String imsi) {
		simImsi = imsi;
	}

	/**
	 * True on a GSM phone.
	 */
	public static boolean i() {
		if (context == null)
			return false;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
	}

	/**
	 * A new trade id, unique within the session.
	 */
	public static synchronized String r() {
		return sessionStart + "" + (++tradeSeq);
	}

	public static String s() {
		return tradeId;
	}

	/**
	 * What the authorisation is asked for: app, channel, pay code and count of the order.
	 */
	public static String t() {
		return "appid=" + appId + "&channel=" + identifier + "&pkg=" + e.packageName + "&paycode=" + payCode
				+ "&count=" + count + "&monthly=" + monthly;
	}

	public static String u() {
		return leftDay;
	}

	public static String v() {
		return mmOrderId;
	}

	/**
	 * Forgets the results of the previous order.
	 */
	public static void y() {
		mmOrderId = null;
		leftDay = null;
		tradeId = null;
	}
}
