package com.jalvedex.billing;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfigBase;

import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as a build whose papaya.cfg names the given source. The app reads its (absent)
 * papaya.cfg while it starts, so the source is set after the first login and the next login,
 * which the app's own login scheduler makes, picks the billing back end for it.
 */
final class BillingHost {
	private BillingHost() {
	}

	static EntryActivity launchAs(String source) throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		PapayaConfigBase.SOURCE = source;
		reset();
		Papaya.webDispatcher.tryLogin();
		AppHost.runUntil(() -> ReflectionHelpers.getStaticField(PPYBillingManager.class, "billing") != null
				&& Papaya.getSession().isLoggedIn(), 20000);
		return a;
	}

	/** Drops the back end picked for the source, so later starts pick their own. */
	static void reset() {
		ReflectionHelpers.setStaticField(PPYBillingManager.class, "billing", null);
	}
}
