/*
 * Runs in-app purchases for two sources chosen by PapayaConfigBase.SOURCE. For "market" it drives
 * a BillingService whose callbacks come back through the inner Observer; for "amazon" it passes
 * the SKU to PurchasingManager. Signed purchase data enters verifyPurchases, which sends a
 * PPYInappBillingRequest to the server and stores the purchase. requestFinished decrypts the
 * reply, notifies the registered BillingDelegates and per-item PPYPayment delegates, and deletes
 * the stored record. initPurchaseDB has to run for a user first, because it opens the database and
 * resends purchases kept from earlier sessions.
 */
package com.jalvedex.billing;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPYBilling extends PPYBilling15 implements UrlRequest.RequestDelegate {
	public static interface BillingDelegate {
		public void onBillingFinished(boolean success,
				String productIdentifier, String transactionId);
	}

	/**
	 * Both flags stay false until the asynchronous reply to checkSupport reaches
	 * onBillingSupported, so a purchase tried before then is refused.
	 */
	private boolean support = false;
	private boolean supportv2 = false;
	private PPYBillingDatabase _mdb;

	/**
	 * Maps a purchase key to the store item id, filled by setItems and read by getItemId.
	 */
	private HashMap<String, String> items = new HashMap<String, String>();

	/**
	 * Delegates are held weakly, so registering does not keep them alive; cleared entries are
	 * skipped when notifying but stay in the vector until unregister finds them.
	 */
	private Vector<WeakReference<BillingDelegate>> listening = new Vector<WeakReference<BillingDelegate>>();
	/**
	 * The first key of the last list given to setItems, used by the purchase overload that takes
	 * no product id.
	 */
	private String defaultKey = null;
	/**
	 * Keyed by product id through setPurchaseDetail; an entry is removed once a server reply
	 * naming that itemId has been handled.
	 */
	private HashMap<String, PPYPayment> paymentList = new HashMap<String, PPYPayment>();

	private BillingService mBillingService;

	private Observer mObserver;

	/**
	 * Holds the billing object weakly so the observer does not keep it alive; each callback is
	 * forwarded only while the referent still exists.
	 */
	private class Observer extends PurchaseObserver {

		private WeakReference<PPYBilling> billing;

		public Observer(Context c, PPYBilling b) {
			super(c);
			billing = new WeakReference<PPYBilling>(b);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			if (billing.get() != null) {
				billing.get().onBillingSupported(supported, type);
			}

		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, String orderId, long purchaseTime) {
			if (billing.get() != null) {
				billing.get().onPurchaseStateChange(purchaseState, itemId,
						orderId, purchaseTime);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			if (LogUtils.D)
				LogUtils.d("onRequestPurchaseResponse %s, %s", request,
						responseCode);
			if (billing.get() != null) {
				billing.get().onRequestPurchaseResponse(request, responseCode);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			if (billing.get() != null) {
				billing.get().onRestoreTransactionsResponse(request,
						responseCode);
			}
		}

	}

	public PPYBilling(Context con) {
		mBillingService = new BillingService(con);
		mObserver = new Observer(con, this);
	}

	/**
	 * Nulling _mdb after closing lets a later initPurchaseDB open a fresh database.
	 */
	@Override
	public void clean() {
		listening.clear();
		paymentList.clear();
		mBillingService.unbind();
		if (_mdb != null) {
			_mdb.close();
			_mdb = null;
		}
	}

	@Override
	public boolean checkSupport() {
		// Subscriptions are probed first; onBillingSupported falls back to an "inapp" probe when
		// they are unsupported.
		return checkSupport("subs");
	}

	private boolean checkSupport(String type) {
		return mBillingService.checkBillingSupported(type);
	}

	@Override
	public boolean billingSupported() {
		return supportv2 || support;
	}

	@Override
	public boolean billingV2Supported() {
		return supportv2;
	}

	@Override
	public void purchase(Context context, BillingDelegate delegate) {
		if (defaultKey != null) {
			purchase(context, delegate, defaultKey);
		} else {
			LogUtils.w("Cannot find default purchase item.");
		}
	}

	@Override
	public void purchase(Context context, BillingDelegate delegate, String pid) {
		// The market route needs a positive support reply, while the amazon route does not; there
		// the delegate is registered after the request is started, and a new observer is
		// registered for every purchase.
		if (support && PapayaConfigBase.SOURCE.equals("market")) {
			purchase(context, delegate, pid, false);
		} else if (PapayaConfigBase.SOURCE.equals("amazon")) {
			AmazonObserver amazonObserver = new AmazonObserver(context);
			PurchasingManager.registerObserver(amazonObserver);
			PurchasingManager.initiatePurchaseRequest(pid);
			register(delegate);
		} else {
			PPYActivityManager.showInfo("You are not allowed to make payments!");
		}

	}

	@Override
	public void purchase(Context c, BillingDelegate delegate, String pid,
			boolean sub) {
		// The service is rebuilt with the caller's context for every purchase, and the old one is
		// unbound first.
		if (mBillingService != null) {
			mBillingService.unbind();
			mBillingService = null;
		}
		mBillingService = new BillingService(c);
		if (billingSupported()) {
			register(delegate);
			// The key is mapped through items when possible, otherwise the raw id goes to the
			// store. With items {"gold" -> "item.gold"}, purchase of "gold" requests "item.gold"
			// and purchase of "silver" requests "silver".
			String iid = getItemId(pid);
			String type = sub ? "subs"
					: "inapp";
			if (iid != null) {
				mBillingService.requestPurchase(iid, type);
			} else {
				mBillingService.requestPurchase(pid, type);
				LogUtils.d("start purchse with raw itemid :%s", pid);
			}
			return;
		}
		PPYActivityManager.showInfo("You are not allowed to make payments!");
	}

	public void onBillingSupported(boolean supported, String type) {
		LogUtils.i("on billing support : %s, %s", supported, type);
		// A positive "subs" reply sets both flags. A negative one triggers an "inapp" probe, whose
		// reply sets support to its answer and clears supportv2, so a store with only in-app
		// billing ends with support true and supportv2 false.
		if (type.equals("subs")) {
			if (supported) {
				// support v2
				support = supported;
				this.supportv2 = supported;
			} else {
				// standby for v1
				checkSupport("inapp");
			}
		} else {
			supportv2 = false;
			support = supported;
		}
	}

	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		// Only a user cancellation gives feedback; other failure codes are ignored here.
		if (responseCode != Consts.ResponseCode.RESULT_OK) {
			if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				this.purchaseCancel(request.mProductId);
			}
		}
	}

	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {

	}

	@Override
	public void verifyPurchases(String data, String signature, ArrayList ids) {
		// Only ids that already have a PPYPayment are attached; the rest are verified without a
		// payment delegate.
		HashMap<String, PPYPayment> pl = new HashMap<String, PPYPayment>();
		for (Iterator i = ids.iterator(); i.hasNext();) {
			String id = (String) i.next();
			if (paymentList.containsKey(id)) {
				pl.put(id, paymentList.get(id));
			}
		}
		PPYPurchases purchases = new PPYPurchases(data, signature, pl);
		PPYInappBillingRequest request = new PPYInappBillingRequest(purchases);
		request.setDelegate(this);
		request.start(true);
		// If initPurchaseDB has not opened the database, the purchase is not stored and cannot be
		// resent after a failed request.
		if (_mdb != null) {
			_mdb.insertPurchase(purchases);
		}
	}

	public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, String orderId, long purchaseTime) {
	}

	@Override
	public void requestFailed(UrlRequest request, int statusCode) {

	}

	@Override
	public void requestFinished(UrlRequest request) {
		// The reply body is read as UTF-8, decrypted and then parsed; the parsed object is used
		// without a null check.
		String encryptData = LangUtils.utf8String(request.getData(), null);
		String data = WebUtils.decrypt(encryptData);
		JSONObject json = WebUtils.parseJsonObject(data);
		// do amazon IAP if use amazon source
		if (PapayaConfigBase.SOURCE.equals("amazon")) {
			// Success in the amazon flow needs both status 1 and paystatus 5; any other pair is
			// logged and shown as a failure.
			if (json.optInt("status") == 1) {
				// Successfully get Papayas from server
				PPYInappPurchaseRequest iapRequest = (PPYInappPurchaseRequest) request;
				if (json.optInt("paystatus") == 5) {
					// confirme to delete purchase db
					this.deletePurchase();
					// finish purchase
					purchaseFinished(iapRequest.getIAP().getRequestID(),
							iapRequest.getIAP().getSKU());
					Log.i("Amazon-IAP", "Purchase success and DB deleted.");
					PPYActivityManager.showInfo("Purchase Successed!");
				} else {
					PPYActivityManager.showInfo("Failed to get papayas!");
					Log.w("Amazon-IAP", "status=" + json.optInt("status")
							+ ",paystatus=" + json.optInt("paystatus"));
				}
			} else {
				// Fail to get Papayas from server
				PPYActivityManager.showInfo("Failed to get papayas!");
				Log.w("Amazon-IAP", "status=" + json.optInt("status")
						+ ",paystatus=" + json.optInt("paystatus"));
			}
		} else {
			if (LogUtils.D)
				LogUtils.d("request purchase result: %s", json.toString());
			PPYInappBillingRequest billingRequest = (PPYInappBillingRequest) request;
			int status = json.optInt("status");
			// Any non-negative status is treated as a usable payments array. Each entry in the
			// PURCHASED state notifies the delegates, with its orderId as the transaction id.
			if (status >= 0) {
				try {
					JSONArray ps = json.getJSONArray("payments");
					for (int i = 0; i < ps.length(); i++) {
						JSONObject p = (JSONObject) ps.get(i);
						String orderid = p.optString("orderId");
						String itemid = p.optString("itemId");
						if (Consts.PurchaseState.valueOf(p.getInt("state")) == Consts.PurchaseState.PURCHASED) {
							PPYActivityManager.showInfo(Papaya.getString("bill_purchase")
									+ " " + p.optString("itemname"));
							purchaseFinished(orderid, itemid);
						}
						if (paymentList.containsKey(itemid)
								&& paymentList.get(itemid) != null) {
							// A positive per-payment status fills in the transaction id and
							// receipt before onPaymentFinished; otherwise onPaymentFailed gets
							// code 0. Either way the entry is removed, so a later reply for the
							// same itemId reaches no payment delegate.
							if (p.optInt("status") > 0) {
								PPYPayment payment = paymentList.get(itemid);
								payment.setTransactionID(p.optString("tid",
										null));
								payment.setReceipt(p
										.optString("receipt", null));
								PPYPaymentDelegate d = payment.getDelegate();
								if (d != null) {
									d.onPaymentFinished(paymentList.get(itemid));
								}
							} else {
								PPYPaymentDelegate d = paymentList.get(itemid)
										.getDelegate();
								if (d != null) {
									d.onPaymentFailed(paymentList.get(itemid),
											0, null);
								}
							}
							paymentList.remove(itemid);
						}
					}
					// The stored record is deleted by its secret only after the whole array has
					// been processed. A JSONException skips the deletion, which leaves the record
					// to be resent by the next initPurchaseDB.
					if (_mdb != null) {
						_mdb.deletePurchase(billingRequest.getPurchase()
								.getSecret());
					}
				} catch (JSONException e) {
					LogUtils.e("failed to finish purchase: %s", e);
				}
			} else {
				// A negative status shows the server's error text only when it is non-empty.
				if (json.optString("error") != null
						&& json.optString("error").length() > 0) {
					PPYActivityManager.showInfo(json.optString("error"));
				}
			}
		}
	}

	@Override
	public void sendItemsRequest() {
		// Items are requested from the server (message 502, no arguments) only while none are
		// known.
		if (items.size() == 0) {
			Papaya.send(502, new Object[0]);
		}
	}

	@Override
	public void setItems(Vector itemList) {
		// Element 0 is skipped and the following elements are read as key/item-id pairs. For [x,
		// "a", "id1", "b", "id2"] the result is items {a: id1, b: id2} with defaultKey "a". A list
		// of one element or fewer keeps the previous items.
		if (itemList.size() > 1) {
			items.clear();
			defaultKey = null;
			for (int i = 1; i < itemList.size(); i += 2) {
				LangUtils.sget(itemList, i);
				items.put((String) itemList.get(i),
						(String) itemList.get(i + 1));
				if (defaultKey == null) {
					defaultKey = (String) itemList.get(i);
					if (LogUtils.D)
						LogUtils.d("default item is " + defaultKey);
				}
			}
		}
		if (LogUtils.D)
			LogUtils.d("set items: %s", items.toString());
	}

	@Override
	public String getItemId(String key) {
		if (items.containsKey(key))
			return items.get(key);
		else
			return null;
	}

	// BillingDelegate related

	@Override
	public synchronized void register(BillingDelegate controller) {
		// Identity comparison against live referents makes a second registration of the same
		// delegate a no-op.
		for (int i = 0; i < listening.size(); i++) {
			if (listening.get(i).get() == controller) {
				return;
			}
		}
		listening.add(new WeakReference<BillingDelegate>(controller));
	}

	@Override
	public synchronized void unregister(BillingDelegate controller) {
		// Only the first matching entry is removed, which is enough because register prevents
		// duplicates.
		for (int i = 0; i < listening.size(); i++) {
			if (listening.get(i).get() == controller) {
				listening.remove(i);
				break;
			}
		}
	}

	private void purchaseFinished(String transactionid, String productIdentifier) {
		// Every live delegate gets a success callback; failures use purchaseFailed, which passes
		// an empty transaction id.
		if (listening.size() > 0) {
			for (int i = 0; i < listening.size(); i++) {
				if (listening.get(i).get() != null) {
					listening.get(i).get()
							.onBillingFinished(true, productIdentifier, transactionid);
				}
			}
		}
	}

	private void purchaseCancel(String pid) {
		PPYActivityManager.showInfo("You've cancled the payment");
	}

	private void purchaseFailed(String productIdentifier) {
		PPYActivityManager.showInfo(LangUtils.format(
				"Failded to purchase %s, please try again later.",
				productIdentifier));
		if (listening.size() > 0) {
			for (int i = 0; i < listening.size(); i++) {
				if (listening.get(i).get() != null) {
					listening.get(i).get()
							.onBillingFinished(false, productIdentifier, "");
				}
			}
		}
	}

	private void sendPurchaseRequest() {
		// For amazon, the stored records of the current session's UID are resent from _adb. For
		// market, each stored purchase is resent as a new request, so _mdb must already be open.
		if (PapayaConfigBase.SOURCE.equals("amazon")) {
			AmazonIAPData[] amz_Data = _adb.getAmazonFromDB(SocialSessionInternal
					.getInstance().getUID());
			if (amz_Data != null) {
				for (int i = 0; i < amz_Data.length; i++) {
					sendRequest(amz_Data[i]);
				}
			}
		} else {
			PPYPurchases[] ps = _mdb.getPurchaseList();
			if (LogUtils.D)
				LogUtils.d("failed purchase %d", ps.length);
			for (int i = 0; i < ps.length; i++) {
				if (LogUtils.D)
					LogUtils.d("send failed purchase %d,url: %s", ps[i].getSecret(),
							ps[i].getURL());
				PPYInappBillingRequest r = new PPYInappBillingRequest(ps[i]);
				r.setDelegate(this);
				r.start(true);
			}
		}
	}

	@Override
	public void initPurchaseDB(int uid) {
		// The market database is opened only once until clean, and support is probed at the same
		// moment. The amazon database is recreated on every call. Stored purchases are resent in
		// both cases.
		if (PapayaConfigBase.SOURCE.equals("market")) {
			if (_mdb == null) {
				checkSupport();
				_mdb = new PPYBillingDatabase(uid);
			}
		} else if (PapayaConfigBase.SOURCE.equals("amazon")) {
			_adb = new PPYPurchaseDatabase(uid);
		}
		sendPurchaseRequest();
	}

	@Override
	public PurchaseObserver getObserver() {
		return mObserver;
	}

	@Override
	public void setPurchaseDetail(String pid, PPYPayment payment) {
		paymentList.put(pid, payment);
	}

}
