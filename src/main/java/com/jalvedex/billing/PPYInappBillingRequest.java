package com.jalvedex.billing;

import com.jalvedex.web.UrlRequest;

/**
 * Sends a store purchase to the app server for verification, with the session ID.
 */
public class PPYInappBillingRequest extends UrlRequest {
	private final PPYPurchases purchase;

	public PPYInappBillingRequest(PPYPurchases purchase) {
		super(purchase.getURL(), false);
		this.purchase = purchase;
		setRequireSid(true);
	}

	public PPYPurchases getPurchase() {
		return purchase;
	}
}
