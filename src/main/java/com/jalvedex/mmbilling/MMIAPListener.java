/*
 * Purchase callback given to the billing SDK for one order. Every result shows a toast with the
 * SDK's reason text. On status 102 with a result map it builds an MMIAPData from the returned
 * order, trade and pay codes plus the session user id, stores it and sends it for server
 * verification, then forwards the result once to an optional caller listener and drops that
 * listener. The other callbacks do nothing.
 */
package com.jalvedex.mmbilling;

import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

class MMIAPListener implements OnPurchaseListener {
	private WeakReference<OnPurchaseListener> listener;
	private int tradeCount;

	public MMIAPListener(int t_count){
		this.tradeCount = t_count;
	}
	
	public MMIAPListener(int t_count,OnPurchaseListener pListener){
		this(t_count);
		// The caller's listener is held weakly, so it may be collected before billing finishes;
		// skipping this object stops the forward from calling itself.
		if(pListener != null && pListener != this)listener = new WeakReference<OnPurchaseListener>(pListener);
	}
	
	@Override
	public void onAfterApply() {

	}

	@Override
	public void onAfterDownload() {

	}

	@Override
	public void onBeforeApply() {

	}

	@Override
	public void onBeforeDownload() {

	}

	@Override
	public void onBillingFinish(int statusCode, HashMap returnObject) {
		ViewUtils.showToast(Purchase.getReason(statusCode), Toast.LENGTH_LONG);
		if (statusCode == 102) {
			if (returnObject != null) {
				MMIAPData data = new MMIAPData();
				data.setOrderID((String) returnObject.get("OrderId"));
				data.setTradeID((String)returnObject.get("TradeID"));
				data.setUserID(String.valueOf(Papaya.getSession().getUserID()));
				data.setPayCode( (String)returnObject.get("Paycode"));
				data.setExtras("");
				data.setTradeCount(tradeCount);
				// Storing before sending leaves a row for the finished request to delete, or for a
				// later initialize to resend if the request fails.
				MMBillingDataBase.getInstance().insertPurchase(data);
				MMBillingDataBase.getInstance().SendMMBillingRequest(data);
				// The caller hears only of status 102 with a non-null map, and at most once.
				if (listener != null && listener.get() != null) {
					listener.get().onBillingFinish(statusCode, returnObject);
					listener.clear();
					listener = null;
				}
			}
		}
	}

	@Override
	public void onInitFinish(int code) {

	}

	@Override
	public void onQueryFinish(int code, HashMap arg1) {

	}

}
