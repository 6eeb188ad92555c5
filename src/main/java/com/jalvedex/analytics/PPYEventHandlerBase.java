package com.jalvedex.analytics;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

/**
 * Receives the SDK's session events; a build may put its own PPYEventHandler in its place. This
 * one logs them, with the time a login took.
 */
public class PPYEventHandlerBase implements PPYKeepClass {
	private static PPYEventHandlerBase instance;

	public static synchronized PPYEventHandlerBase getInstance() {
		if (instance == null) {
			instance = (PPYEventHandlerBase) LangUtils.newSubClassInstance("com.jalvedex.analytics.PPYEventHandler",
					"com.jalvedex.analytics.PPYEventHandlerBase");
		}
		return instance;
	}

	private long loginStartTime;

	public void onEvent(String name, Object data) {
		LogUtils.i("event %s: %s", name, data);
	}

	public synchronized void loginStart(String uid) {
		loginStartTime = System.currentTimeMillis();
		LogUtils.i("event login start, uid %s", uid);
	}

	public synchronized void loginSuccess(long time) {
		if (loginStartTime > 0) {
			LogUtils.i("event login success after %d ms", time - loginStartTime);
		} else {
			LogUtils.i("event login success");
		}
	}
}
