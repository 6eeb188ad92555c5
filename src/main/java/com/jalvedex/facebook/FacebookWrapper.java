package com.jalvedex.facebook;

import com.jalvedex.utils.LogUtils;

/**
 * Facebook session of the user. No Facebook library is part of the build, so no session is ever
 * opened and logging out is only logged.
 */
public class FacebookWrapper {

	private FacebookWrapper() {
	}

	public static void logout() {
		LogUtils.i("facebook logout");
	}
}
