/*
 * Stand-in for the China Mobile MM in-app purchase SDK (mm.purchasesdk), whose internals no package
 * registry serves. It holds only what the project's mm.purchasesdk classes call. Its licence and
 * authorisation checks refuse, so no order is ever placed.
 */
package mm.purchasesdk;

import java.util.HashMap;

/**
 * Receives the results of Purchase's init, order and query, with the codes of PurchaseCode.
 */
public interface OnPurchaseListener {
	void onAfterApply();

	void onAfterDownload();

	void onBeforeApply();

	void onBeforeDownload();

	/** result holds Paycode, OrderId, LeftDay and TradeID of a successful order. */
	void onBillingFinish(int code, HashMap result);

	void onInitFinish(int code);

	void onQueryFinish(int code, HashMap result);
}
