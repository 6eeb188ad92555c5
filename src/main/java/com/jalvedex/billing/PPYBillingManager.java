package com.jalvedex.billing;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;

/**
 * Holds the app's billing back end, chosen by the distribution source: the store billing of
 * PPYBilling for "market" and "amazon", and the plain PPYBilling15, which offers no purchases, for
 * every other source.
 */
public class PPYBillingManager {
	private static PPYBilling15 billing;

	public static synchronized PPYBilling15 getBilling() {
		if (billing == null) {
			String source = PapayaConfigBase.SOURCE;
			if ("market".equals(source) || "amazon".equals(source))
				billing = new PPYBilling(Papaya.getApplicationContext());
			else
				billing = new PPYBilling15();
		}
		return billing;
	}
}
