/*
 * Checks that in-app purchase attempts end with no stored purchase. One test picks the purchase
 * item from a dev build's menu and expects the initialization-failure toast. The other calls the
 * purchase SDK's order directly and expects the SDK's refusal reason as a toast.
 */
package com.jalvedex.mmbilling;

import static org.junit.Assert.*;

import android.app.Activity;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfigBase;

import mm.purchasesdk.Purchase;
import mm.purchasesdk.PurchaseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MMBillingTest {
	@Test
	public void devMenuPurchaseFindsInitRefusedAndOrdersNothing() throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		// The MM items are in the menu of a dev build with MM enabled.
		PapayaConfigBase.DEV_BUILD = true;
		// Both static flags are reset in finally, so a failed assertion doesn't leave them set for
		// later tests.
		PapayaConfigBase.ENABLE_MMIAP = true;
		try {
			Activity home = AppHost.child(a);
			RoboMenu menu = new RoboMenu(home);
			home.onPrepareOptionsMenu(menu);
			assertEquals("mmbilling", menu.findItem(10).getTitle());
			// Menu item 10 is the one titled mmbilling.
			home.onMenuItemSelected(0, menu.findItem(10));
			AppHost.idle(100);
			assertEquals(Papaya.getString("mmiap_initializ_fail"), ShadowToast.getTextOfLatestToast());
			assertTrue(MMBillingDataBase.getInstance().getPurchaseFromDB().isEmpty());
		} finally {
			PapayaConfigBase.DEV_BUILD = false;
			PapayaConfigBase.ENABLE_MMIAP = false;
		}
	}

	@Test
	public void orderReachingTheSdkIsRefusedByItsRegistrationCheck() throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		Purchase.getInstance().order(a, 1, new MMIAPListener(1));
		AppHost.idle(100);
		// The toast text is the SDK's own reason for the LOADCHANNEL_ERR code.
		assertEquals(Purchase.getReason(PurchaseCode.LOADCHANNEL_ERR), ShadowToast.getTextOfLatestToast());
		assertTrue(MMBillingDataBase.getInstance().getPurchaseFromDB().isEmpty());
	}
}
