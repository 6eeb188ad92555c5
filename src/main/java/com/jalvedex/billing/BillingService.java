package com.jalvedex.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvedex.utils.LogUtils;

/**
 * Stand-in for the client of the store's in-app billing service (Market billing, version 2). That
 * service belongs to the store, not to this project, and no store offers it any more, so this
 * client binds to nothing: billing is answered unsupported and no purchase request is sent, so
 * nothing is ever paid.
 */
public class BillingService {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public BillingService(Context context) {
	}

	/**
	 * Taken: the answer comes later, on the main thread, to the app's PurchaseObserver, as the
	 * service's answers do; without the service it is always "not supported".
	 */
	public boolean checkBillingSupported(final String type) {
		LogUtils.w("billing service unavailable, %s billing unsupported", type);
		MAIN.post(new Runnable() {
			public void run() {
				PurchaseObserver o = PPYBillingManager.getBilling().getObserver();
				if (o != null)
					o.onBillingSupported(false, type);
			}
		});
		return true;
	}

	/**
	 * False: the request cannot be sent, so the purchase is not made.
	 */
	public boolean requestPurchase(String itemId, String type) {
		LogUtils.w("billing service unavailable, purchase of %s (%s) not sent", itemId, type);
		return false;
	}

	/**
	 * Nothing is bound, so there is nothing to release.
	 */
	public void unbind() {
	}

	/** A purchase request, as answered to PurchaseObserver.onRequestPurchaseResponse. */
	public static class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	/** A request to restore the user's earlier purchases. */
	public static class RestoreTransactions {
	}
}
