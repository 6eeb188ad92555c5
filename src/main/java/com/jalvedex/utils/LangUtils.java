package com.jalvedex.utils;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

public class LangUtils {
	private static final int MAX_POOLED_BUILDER = 16 * 1024;
	private static final ThreadLocal<StringBuilder> builderPool = new ThreadLocal<StringBuilder>();

	private LangUtils() {
	}

	/**
	 * String.format with Locale.US; a format that doesn't fit its arguments gives the format back.
	 */
	public static String format(String format, Object... args) {
		if (format == null) {
			return null;
		}
		try {
			return String.format(Locale.US, format, args);
		} catch (Exception e) {
			return format;
		}
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	public static String emptyAsNull(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String nullAsEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String nonNullString(String s, String def) {
		return s != null ? s : def;
	}

	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The element at index, or null when the index is outside the list.
	 */
	public static Object sget(List<?> list, int index) {
		if (list == null || index < 0 || index >= list.size()) {
			return null;
		}
		return list.get(index);
	}

	/**
	 * The element at index, or def when it is missing, null or not of def's class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T sget(List<?> list, int index, T def) {
		Object o = sget(list, index);
		if (o == null || (def != null && !def.getClass().isInstance(o))) {
			return def;
		}
		return (T) o;
	}

	public static int sgetInt(List<?> list, int index) {
		return sgetInt(list, index, 0);
	}

	public static int sgetInt(List<?> list, int index, int def) {
		return intValue(sget(list, index), def);
	}

	public static long sgetLong(List<?> list, int index, long def) {
		return longValue(sget(list, index), def);
	}

	public static int intValue(Object o) {
		return intValue(o, 0);
	}

	/**
	 * A Number's int value, or a decimal text parsed; def for anything else.
	 */
	public static int intValue(Object o, int def) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		if (o instanceof CharSequence) {
			try {
				return Integer.parseInt(o.toString().trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public static long longValue(Object o, long def) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o instanceof CharSequence) {
			try {
				return Long.parseLong(o.toString().trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	/**
	 * byte[] is decoded as UTF-8; other objects give toString(); null gives null.
	 */
	public static String stringValue(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof byte[]) {
			return utf8String((byte[]) o, null);
		}
		return o.toString();
	}

	public static String utf8String(byte[] data, String def) {
		if (data == null) {
			return def;
		}
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return def;
		}
	}

	public static byte[] getBytes(String s) {
		if (s == null) {
			return null;
		}
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	public static boolean existClass(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static Object newInstance(String className) {
		try {
			return Class.forName(className).newInstance();
		} catch (Throwable e) {
			LogUtils.w(e, "Failed to instantiate %s", className);
			return null;
		}
	}

	/**
	 * An instance of subClassName when that class exists, else of baseClassName.
	 */
	public static Object newSubClassInstance(String subClassName, String baseClassName) {
		if (existClass(subClassName)) {
			Object o = newInstance(subClassName);
			if (o != null) {
				return o;
			}
		}
		return newInstance(baseClassName);
	}

	public static StringBuilder acquireStringBuilder(int capacity) {
		StringBuilder b = builderPool.get();
		if (b == null) {
			return new StringBuilder(capacity);
		}
		builderPool.set(null);
		b.setLength(0);
		b.ensureCapacity(capacity);
		return b;
	}

	/**
	 * Gives the builder's text and keeps a small builder for the next acquire on this thread.
	 */
	public static String releaseStringBuilder(StringBuilder b) {
		String s = b.toString();
		if (b.capacity() <= MAX_POOLED_BUILDER) {
			b.setLength(0);
			builderPool.set(b);
		}
		return s;
	}

	public static void safeSleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// ignored
		}
	}

	/**
	 * Sets bit number bit of value when on is non-zero, clears it otherwise.
	 */
	public static int bitSet(int value, int bit, int on) {
		return on != 0 ? value | (1 << bit) : value & ~(1 << bit);
	}

	public static String getDeviceID(Context ctx) {
		String id = null;
		try {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to get ANDROID_ID");
		}
		return isEmpty(id) ? "emulator" : id;
	}

	/**
	 * 999 stays "999"; 1200 gives "1.2K", 3400000 gives "3.4M".
	 */
	public static String intToUnitString(int n) {
		if (Math.abs(n) < 1000) {
			return String.valueOf(n);
		}
		if (Math.abs(n) < 999950) {
			return trimZero(format("%.1f", n / 1000.0)) + "K";
		}
		return trimZero(format("%.1f", n / 1000000.0)) + "M";
	}

	private static String trimZero(String s) {
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}
}
