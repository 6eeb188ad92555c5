package com.jalvedex.billing;

import android.content.Context;

/**
 * Receives the billing service's answers about support, purchase requests and purchase states.
 */
public abstract class PurchaseObserver {
	protected final Context mContext;

	public PurchaseObserver(Context context) {
		mContext = context;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			String orderId, long purchaseTime);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
