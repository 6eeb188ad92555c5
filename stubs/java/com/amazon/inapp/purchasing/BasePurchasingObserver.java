/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing), which no package
 * registry serves. It holds only what this project calls. No Amazon store client is present, so
 * every request is answered FAILED and nothing is ever bought.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.util.Log;

/**
 * Receives the store's answers; an app overrides the ones it handles. The others are only logged.
 */
public class BasePurchasingObserver {
	private static final String TAG = "PurchasingObserver";
	protected final Context context;

	public BasePurchasingObserver(Context context) {
		this.context = context;
	}

	public void onSdkAvailable(boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable " + isSandboxMode);
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
		Log.v(TAG, "onGetUserIdResponse " + response);
	}

	public void onItemDataResponse(ItemDataResponse response) {
		Log.v(TAG, "onItemDataResponse " + response);
	}

	public void onPurchaseResponse(PurchaseResponse response) {
		Log.v(TAG, "onPurchaseResponse " + response);
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Log.v(TAG, "onPurchaseUpdatesResponse " + response);
	}
}
