package com.jalvedex.ads;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.utils.LogUtils;

/**
 * Pay-per-action reports. No offer-wall library is part of the build, so a completed action is
 * handed to the log.
 */
public class TapjoyWrapperBase implements PPYKeepClass {

	protected TapjoyWrapperBase() {
	}

	/**
	 * The server tells (POTP 831) that the user uid has completed the action actionId.
	 */
	public static void actionComplete(String uid, String actionId) {
		LogUtils.i("pay-per-action complete: uid %s, action %s", uid, actionId);
	}
}
