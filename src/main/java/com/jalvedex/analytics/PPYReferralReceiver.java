package com.jalvedex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.utils.LogUtils;

/**
 * Keeps the referrer that the store passes with INSTALL_REFERRER, so the first login can send it.
 */
public class PPYReferralReceiver extends BroadcastReceiver {
	private static final String KEY_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		LogUtils.i("install referrer: %s", referrer);
		if (referrer != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PapayaConfigBase.PPY_PREFERENCE, 0).edit();
			editor.putString(KEY_REFERRER, referrer);
			editor.commit();
		}
	}

	/**
	 * The stored referrer, or "" when the app was installed without one.
	 */
	public static String getReferrer(Context ctx) {
		return ctx.getSharedPreferences(PapayaConfigBase.PPY_PREFERENCE, 0).getString(KEY_REFERRER, "");
	}
}
