/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing), which no package
 * registry serves. It holds only what this project calls. No Amazon store client is present, so
 * every request is answered FAILED and nothing is ever bought.
 */
package com.amazon.inapp.purchasing;

import java.util.Collection;

public final class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String requestId;
	private final PurchaseUpdatesRequestStatus status;
	private final Collection<Receipt> receipts;
	private final Collection<String> revokedSkus;
	private final Offset offset;
	private final boolean more;

	PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, Collection<Receipt> receipts,
			Collection<String> revokedSkus, Offset offset, boolean more) {
		this.requestId = requestId;
		this.status = status;
		this.receipts = receipts;
		this.revokedSkus = revokedSkus;
		this.offset = offset;
		this.more = more;
	}

	public String getRequestId() {
		return requestId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public Iterable<Receipt> getReceipts() {
		return receipts;
	}

	public Iterable<String> getRevokedSkus() {
		return revokedSkus;
	}

	/** Where the next page of updates starts. */
	public Offset getOffset() {
		return offset;
	}

	/** True when more pages follow. */
	public boolean isMore() {
		return more;
	}

	@Override
	public String toString() {
		return "PurchaseUpdatesResponse(" + requestId + ", " + status + ")";
	}
}
