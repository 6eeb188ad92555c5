package com.jalvedex.checkin;

import android.content.Context;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialConfigBase;

/**
 * Settings of the check-in parts, taken from the app's configuration (PapayaConfigBase and
 * SocialConfigBase) when this class loads and again on setup.
 */
public class CheckinConfig {
	/** Name of the login credential file in the files folder. */
	public static String FILE_CREDENTIAL;
	/** Base URL of the web server, ending in "/". */
	public static String DEFAULT_WEB_HOST;
	public static String VERSION;
	public static String SOURCE;

	static {
		load();
	}

	public static boolean isInitialized() {
		return DEFAULT_WEB_HOST != null;
	}

	/**
	 * Sets up the app's configuration first if that has not run yet.
	 */
	public static void setup(Context ctx) {
		if (PapayaConfigBase.DEFAULT_WEB_HOST == null)
			PapayaConfigBase.setup(ctx);
		load();
	}

	private static void load() {
		FILE_CREDENTIAL = SocialConfigBase.FILE_CREDENTIAL;
		DEFAULT_WEB_HOST = PapayaConfigBase.DEFAULT_WEB_HOST;
		VERSION = String.valueOf(PapayaConfigBase.VERSION);
		SOURCE = PapayaConfigBase.SOURCE;
	}
}
