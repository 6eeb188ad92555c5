/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing), which no package
 * registry serves. It holds only what this project calls. No Amazon store client is present, so
 * every request is answered FAILED and nothing is ever bought.
 */
package com.amazon.inapp.purchasing;

/**
 * Proof of a purchase: the item, and the token the app server checks with the store.
 */
public final class Receipt {
	private final String sku;
	private final Item.ItemType itemType;
	private final String purchaseToken;
	private final SubscriptionPeriod subscriptionPeriod;

	Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod) {
		this.sku = sku;
		this.itemType = itemType;
		this.purchaseToken = purchaseToken;
		this.subscriptionPeriod = subscriptionPeriod;
	}

	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	/** The period of a subscription, else null. */
	public SubscriptionPeriod getSubscriptionPeriod() {
		return subscriptionPeriod;
	}
}
