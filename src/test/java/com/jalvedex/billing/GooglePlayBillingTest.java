/*
 * Tests the Google Play billing path under the "market" source. One test gets no billing support
 * and must record nothing. The other plays the store itself by calling the observer and
 * verifyPurchases directly, then checks that the backend verified the order and charged the
 * payment. Listener keeps every callback as a string, in the order they arrive.
 */
package com.jalvedex.billing;

import static org.junit.Assert.*;

import backend.BackendServer;
import backend.BillingBackend;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
	/** Hears the store purchase (BillingDelegate) and the payment it settles (PPYPaymentDelegate). */
	static class Listener implements PPYBilling.BillingDelegate, PPYPaymentDelegate {
		/**
		 * One entry per callback: "success pid tid" for a store purchase, "paid" plus the
		 * transaction ID, or "failed" plus the code.
		 */
		final List<String> heard = new ArrayList<String>();

		public void onBillingFinished(boolean success, String pid, String tid) {
			heard.add(success + " " + pid + " " + tid);
		}

		public void onPaymentFinished(PPYPayment p) {
			heard.add("paid " + p.getTransactionID());
		}

		public void onPaymentFailed(PPYPayment p, int code, String msg) {
			heard.add("failed " + code);
		}
	}

	@After
	public void tearDown() {
		BillingHost.reset();
	}

	@Test
	public void purchaseWithoutBillingServiceTellsUserAndRecordsNothing() throws Exception {
		EntryActivity a = BillingHost.launchAs("market");
		PPYBilling15 billing = PPYBillingManager.getBilling();
		// The service answered "subs" unsupported, then "inapp" unsupported.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(e -> e.msg.contains("on billing support : false, inapp")));
		// Both checks failed, so billingSupported is false, the purchase stops at the toast, and
		// neither the database nor the listener gets anything.
		assertFalse(billing.billingSupported());
		Listener l = new Listener();
		billing.purchase(a, l, "papayas_100");
		AppHost.idle(100);
		assertEquals("You are not allowed to make payments!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new PPYBillingDatabase(Papaya.getSession().getUserID()).getPurchaseList().length);
		assertTrue(l.heard.isEmpty());
	}

	@Test
	public void purchasePaidByTheStoreIsRecordedThenVerified() throws Exception {
		EntryActivity a = BillingHost.launchAs("market");
		int uid = Papaya.getSession().getUserID();
		PPYBilling15 billing = PPYBillingManager.getBilling();
		// The mapping from a local ID to a store SKU arrives from the server, so the test waits
		// for it before buying.
		AppHost.runUntil(() -> billing.getItemId("papayas_100") != null, 5000);
		assertEquals("papayas.100", billing.getItemId("papayas_100"));
		// From here the test is the store: billing is supported, and it charges the order.
		billing.getObserver().onBillingSupported(true, "subs");
		Listener l = new Listener();
		billing.setPurchaseDetail("papayas.100", new PPYPayment("sword", 30, 2, l));
		billing.purchase(a, l, "papayas_100");
		String orderId = "order-" + uid;
		BillingBackend.PLAY_ORDERS.put(orderId, "papayas.100");
		JSONObject order = new JSONObject().put("orderId", orderId).put("productId", "papayas.100")
				.put("purchaseState", 0).put("purchaseToken", "token-" + uid);
		// The signed data is a JSON object with the UID as nonce and one order in state 0. Its
		// order ID is entered in PLAY_ORDERS first, so the backend accepts it.
		String signedData = new JSONObject().put("nonce", uid).put("orders", new JSONArray().put(order)).toString();
		billing.verifyPurchases(signedData, "signature", new ArrayList<String>(List.of("papayas.100")));

		// Exactly two callbacks are expected in this order: the store purchase, then the settled
		// payment. The bought 100 papayas minus the 60 spent leave a balance of 40.
		AppHost.runUntil(() -> l.heard.size() == 2, 10000);
		assertEquals("true papayas.100 " + orderId, l.heard.get(0));
		assertTrue(l.heard.get(1).startsWith("paid t"));
		assertEquals(0, new PPYBillingDatabase(uid).getPurchaseList().length);
		assertEquals(100 - 60, BillingBackend.balance(BackendServer.get().users.get(uid)));
	}
}
