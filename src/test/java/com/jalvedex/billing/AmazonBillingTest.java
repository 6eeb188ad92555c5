/*
 * Tests the Amazon billing path after BillingHost switches the source to "amazon". In the first
 * test, a payment the balance can't cover opens the papaya purchase overlay. In the second, a
 * purchase stored locally is sent to the server again at the next login. tearDown clears the
 * chosen back end so each test picks its own.
 */
package com.jalvedex.billing;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BillingBackend;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.purchase.PurchasePapayasOverlayDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
	@After
	public void tearDown() {
		BillingHost.reset();
	}

	/**
	 * The overlay is added through the window manager rather than shown as a Dialog, so it is
	 * found among the views ShadowWindowManagerImpl holds. Returns null while none is shown.
	 */
	private static PurchasePapayasOverlayDialog shownDialog(Context c) {
		ShadowWindowManagerImpl wm = Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews()) {
			if (v instanceof PurchasePapayasOverlayDialog) {
				return (PurchasePapayasOverlayDialog) v;
			}
		}
		return null;
	}

	@Test
	public void packBoughtForAPaymentIsAnsweredFailedAndNothingRecorded() throws Exception {
		EntryActivity a = BillingHost.launchAs("amazon");
		int uid = Papaya.getSession().getUserID();
		GooglePlayBillingTest.Listener l = new GooglePlayBillingTest.Listener();
		PPYSocial.addPayment(a, new PPYPayment("sword", 30, 2, l));
		AppHost.runUntil(() -> shownDialog(a) != null, 5000);
		PurchasePapayasOverlayDialog dlg = shownDialog(a);
		// json_get_amazon_items offers the 100-papaya pack: the first that covers the 60 missing.
		TextView text = (TextView) ((ViewGroup) dlg.findViewById(RR.id("dialog_custom_content"))).getChildAt(0);
		assertTrue(text.getText().toString().contains(" 100 "));
		dlg.findViewById(RR.id("dialog_button_positive")).performClick();

		PPYBilling billing = (PPYBilling) PPYBillingManager.getBilling();
		// The request ID is set once the purchase request has gone out. After a further 500 ms the
		// token is still null, nothing is stored, no listener call was made, and the log shows
		// that the user ID could not be obtained.
		AppHost.runUntil(() -> billing.amazonIAPData.getRequestID() != null, 5000);
		AppHost.idle(500);
		assertNull(billing.amazonIAPData.getToken());
		assertEquals(0, new PPYPurchaseDatabase(uid).getAmazonFromDB(uid).length);
		assertTrue(l.heard.isEmpty());
		assertTrue(ShadowLog.getLogsForTag("Amazon-IAP").stream()
				.anyMatch(e -> e.msg.equals("onGetUserIdResponse: Unable to get user ID.")));
	}

	@Test
	public void purchaseLeftUnverifiedIsSentAgainAtTheNextLogin() throws Exception {
		BillingHost.launchAs("amazon");
		int uid = Papaya.getSession().getUserID();
		AmazonIAPData left = new AmazonIAPData();
		left.setRequestID("r-" + uid);
		left.setToken("token-" + uid);
		left.setSKU("papayas.100");
		// A stored purchase with a token the backend doesn't recognise yet. The login fails to
		// verify it, shows the toast and keeps the record.
		new PPYPurchaseDatabase(uid).insertPurchase(left);
		Papaya.webDispatcher.tryLogin();
		AppHost.runUntil(() -> "Failed to get papayas!".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(1, new PPYPurchaseDatabase(uid).getAmazonFromDB(uid).length);
		// once Amazon has issued the token, the next login verifies the purchase and clears it
		BillingBackend.AMAZON_TOKENS.put("token-" + uid, "papayas.100");
		Papaya.webDispatcher.tryLogin();
		AppHost.runUntil(() -> new PPYPurchaseDatabase(uid).getAmazonFromDB(uid).length == 0, 10000);
	}
}
