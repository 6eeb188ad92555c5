/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing), which no package
 * registry serves. It holds only what this project calls. No Amazon store client is present, so
 * every request is answered FAILED and nothing is ever bought.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

/**
 * Sends requests to the store and answers them to the registered observer on the main thread.
 * Without a store every answer is FAILED.
 */
public final class PurchasingManager {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static volatile BasePurchasingObserver observer;
	private static int lastRequestId;

	private PurchasingManager() {
	}

	/**
	 * The observer then hears onSdkAvailable, in sandbox mode: no live store takes the requests.
	 */
	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		final BasePurchasingObserver o = purchasingObserver;
		observer = o;
		if (o != null)
			MAIN.post(new Runnable() {
				public void run() {
					o.onSdkAvailable(true);
				}
			});
	}

	/**
	 * Returns the request id; the observer's onPurchaseResponse gets FAILED and no receipt.
	 */
	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		final BasePurchasingObserver o = observer;
		if (o != null)
			MAIN.post(new Runnable() {
				public void run() {
					o.onPurchaseResponse(new PurchaseResponse(requestId, null,
							PurchaseResponse.PurchaseRequestStatus.FAILED));
				}
			});
		return requestId;
	}

	/**
	 * Returns the request id; the observer's onGetUserIdResponse gets FAILED and no user id.
	 */
	public static String initiateGetUserIdRequest() {
		final String requestId = nextRequestId();
		final BasePurchasingObserver o = observer;
		if (o != null)
			MAIN.post(new Runnable() {
				public void run() {
					o.onGetUserIdResponse(new GetUserIdResponse(requestId, null,
							GetUserIdResponse.GetUserIdRequestStatus.FAILED));
				}
			});
		return requestId;
	}

	/**
	 * Returns the request id; the observer's onPurchaseUpdatesResponse gets FAILED, no receipts and
	 * the same offset.
	 */
	public static String initiatePurchaseUpdatesRequest(final Offset offset) {
		final String requestId = nextRequestId();
		final BasePurchasingObserver o = observer;
		if (o != null)
			MAIN.post(new Runnable() {
				public void run() {
					o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
							PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED,
							new java.util.ArrayList<Receipt>(), new java.util.ArrayList<String>(), offset, false));
				}
			});
		return requestId;
	}

	private static synchronized String nextRequestId() {
		return String.valueOf(++lastRequestId);
	}
}
