/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing), which no package
 * registry serves. It holds only what this project calls. No Amazon store client is present, so
 * every request is answered FAILED and nothing is ever bought.
 */
package com.amazon.inapp.purchasing;

import java.util.Collection;
import java.util.Map;

public final class ItemDataResponse {
	public enum ItemDataRequestStatus {
		SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS
	}

	private final String requestId;
	private final ItemDataRequestStatus status;
	private final Collection<String> unavailableSkus;
	private final Map<String, Item> itemData;

	ItemDataResponse(String requestId, ItemDataRequestStatus status, Collection<String> unavailableSkus,
			Map<String, Item> itemData) {
		this.requestId = requestId;
		this.status = status;
		this.unavailableSkus = unavailableSkus;
		this.itemData = itemData;
	}

	public String getRequestId() {
		return requestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return status;
	}

	public Iterable<String> getUnavailableSkus() {
		return unavailableSkus;
	}

	/** The available items by SKU. */
	public Map<String, Item> getItemData() {
		return itemData;
	}
}
