/*
 * Writes printf-style messages to the Android log under one tag. Each level method builds its text
 * with message and passes it, with an optional throwable, to the matching android.util.Log call. d
 * and dw also check the mutable flags D and DW; v, i, w and e always log.
 */
package com.jalvedex.utils;

import android.util.Log;

/**
 * printf-style logging (formatted with LangUtils.format). D, DW and I switch on the debug,
 * debug-warning and info logs that callers guard with them.
 */
public class LogUtils {
	public static final String TAG = "PPY";

	/**
	 * Public and not final, so code can switch these logs on and off at run time.
	 */
	public static boolean D = true;
	public static boolean DW = true;
	public static boolean I = true;

	private LogUtils() {
	}

	private static String message(String format, Object... args) {
		if (format == null) {
			return "null";
		}
		// Without arguments the format is logged as it is, so a literal '%' survives; with
		// arguments, LangUtils.format gives back the raw format when the format and arguments
		// don't match.
		return args == null || args.length == 0 ? format : LangUtils.format(format, args);
	}

	public static void v(String format, Object... args) {
		Log.v(TAG, message(format, args));
	}

	public static void d(String format, Object... args) {
		if (D) {
			Log.d(TAG, message(format, args));
		}
	}

	public static void d(Throwable t, String format, Object... args) {
		if (D) {
			Log.d(TAG, message(format, args), t);
		}
	}

	public static void i(String format, Object... args) {
		Log.i(TAG, message(format, args));
	}

	public static void i(Throwable t, String format, Object... args) {
		Log.i(TAG, message(format, args), t);
	}

	public static void w(String format, Object... args) {
		Log.w(TAG, message(format, args));
	}

	public static void w(Throwable t, String format, Object... args) {
		Log.w(TAG, message(format, args), t);
	}

	public static void e(String format, Object... args) {
		Log.e(TAG, message(format, args));
	}

	public static void e(Throwable t, String format, Object... args) {
		Log.e(TAG, message(format, args), t);
	}

	public static void dw(String format, Object... args) {
		if (DW) {
			Log.w(TAG, message(format, args));
		}
	}

	public static void dw(Throwable t, String format, Object... args) {
		if (DW) {
			Log.w(TAG, message(format, args), t);
		}
	}
}
