/*
 * Entry point for in-app purchases through the billing SDK. The singleton's constructor, on SDK
 * levels above 3, initialises billing with an activity and resends stored unconfirmed purchases.
 * status moves from uninitialised to initialising, then to initialised on code 100 or to failed
 * otherwise. purchaseMM places an order only once initialised; otherwise it shows a toast and
 * starts or retries initialisation, and that purchase request is dropped, so the caller must ask
 * again.
 */
package com.jalvedex.mmbilling;

import android.app.Activity;
import android.os.Build;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class MMPurchase {
	private static MMPurchase instance;
	private int status = STATUS_UNINITIALIZED;

	private static final int STATUS_UNINITIALIZED = 0;
	private static final int STATUS_INITIALIZED = 1;
	private static final int STATUS_INITIALIZING = 2;
	private static final int STATUS_INITIALIZE_FAILED = 3;

	private MMPurchase() {
		// Levels 3 and below skip billing entirely, here and in startPurchaseMM.
		if(Integer.valueOf(Build.VERSION.SDK).intValue() > 3){
			// EntryActivity is preferred, falling back to whichever activity is active.
			Activity a = PPYActivityManager.findActivity(EntryActivity.class);
			if (a == null)
				a = PPYActivityManager.getActiveActivity();
			if (a != null) {
				initializePurchase(a);
			} else {
				LogUtils.e("error initializing MMPurchase");
			}
			MMBillingDataBase.getInstance().initialize();
		}
	}

	private synchronized void initializePurchase(Activity a) {
		// Repeat calls while pending or done return at once; uninitialised or failed states may
		// try again.
		if (status == STATUS_INITIALIZED || status == STATUS_INITIALIZING)
			return;
		int result = a.getPackageManager().checkPermission(
				"android.permission.SEND_SMS", a.getPackageName());
		// 0 is PackageManager.PERMISSION_GRANTED; without SEND_SMS the status is left unchanged,
		// so a later purchase tries again.
		if (result != 0) {
			LogUtils.e("mm initializing failed , no sms permission");
		} else {
			status = STATUS_INITIALIZING;
			Purchase.getInstance().init(a, new OnPurchaseListener() {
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
				public void onBillingFinish(int statusCode, HashMap arg1) {

				}

				@Override
				public void onInitFinish(int statusCode) {
					// 100 is the only code this class treats as success.
					if (statusCode == 100) {
						status = STATUS_INITIALIZED;
					} else {
						status = STATUS_INITIALIZE_FAILED;
						LogUtils.i("initializing failed , code %s",
								statusCode);
					}
				}

				@Override
				public void onQueryFinish(int code, HashMap arg1) {

				}
			});
		}
	}

	public static synchronized MMPurchase getInstance() {
		if (instance == null) {
			instance = new MMPurchase();
		}
		return instance;
	}

	/**
	 * Same lazy creation as getInstance, run just for its side effects.
	 */
	public static synchronized void initialize() {
		if (instance == null) {
			instance = new MMPurchase();
		}
	}

	public void purchaseMM(Activity a) {
		purchaseMM(a, 1);
	}

	public void purchaseMM(Activity a, int count) {
		startPurchaseMM(a, count, new MMIAPListener(count));
	}

	public void purchaseMM(Activity a, int count, OnPurchaseListener pListener) {
		// A null listener means no purchase is started at all.
		if (pListener != null) {
			startPurchaseMM(a, count, new MMIAPListener(count, pListener));
		}
	}

	private void startPurchaseMM(Activity a, int count, MMIAPListener listener) {
		if(Integer.valueOf(Build.VERSION.SDK).intValue() > 3){ 
			// Not ready: only an uninitialised state starts initialisation, since initialising is
			// already under way.
			if (status != STATUS_INITIALIZED && status != STATUS_INITIALIZE_FAILED) {
				ViewUtils.showToast(Papaya.getString("mmiap_initializing"), Toast.LENGTH_SHORT);
				if (status == STATUS_UNINITIALIZED) {
					initializePurchase(a);
				}
			} else { // ready or failed
				if (status == STATUS_INITIALIZE_FAILED) {
					ViewUtils.showToast(Papaya.getString("mmiap_initializ_fail"), Toast.LENGTH_SHORT);
					try {
						initializePurchase(a);
					} catch (Exception e) {
						LogUtils.e(e, "initializing exception");
					}
				} else {
					// A null activity is replaced only here, when the order is actually placed.
					if (a == null) {
						a = PPYActivityManager.getActiveActivity();
					}
					if (a != null) {
						Purchase.getInstance().order(a, count, listener);
					} else {
						LogUtils.e("failed to init MM billing");
					}
				}
			}
		}
	}
}
