/*
 * Checks that the source setting decides the billing back end. With no source, the plain back end
 * only shows the bill_nopurchase toast. With "market", getBilling returns PPYBilling, and the
 * login opens a purchase database whose name starts with marketbilling, the user ID and a dot.
 */
package com.jalvedex.billing;

import static org.junit.Assert.*;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
	@After
	public void tearDown() {
		BillingHost.reset();
	}

	@Test
	public void sourcePicksTheBackEndAndLoginOpensItsPurchaseRecords() throws Exception {
		// No papaya.cfg: the plain back end, which buys nothing.
		BillingHost.reset();
		EntryActivity a = AppHost.launchLoggedIn();
		PPYBilling15 plain = PPYBillingManager.getBilling();
		assertFalse(plain instanceof PPYBilling);
		plain.purchase(a, null, "papayas_100");
		AppHost.idle(100);
		assertEquals(Papaya.getString("bill_nopurchase"), ShadowToast.getTextOfLatestToast());

		BillingHost.launchAs("market");
		assertTrue(PPYBillingManager.getBilling() instanceof PPYBilling);
		String prefix = "marketbilling." + Papaya.getSession().getUserID() + ".";
		// databaseList returns names only, so matching the prefix is enough to show the per-user
		// database was opened.
		assertTrue(Arrays.stream(Papaya.getApplicationContext().databaseList()).anyMatch(n -> n.startsWith(prefix)));
	}
}
