/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing), which no package
 * registry serves. It holds only what this project calls. No Amazon store client is present, so
 * every request is answered FAILED and nothing is ever bought.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, ALREADY_ENTITLED, INVALID_SKU
	}

	private final String requestId;
	private final Receipt receipt;
	private final PurchaseRequestStatus status;

	PurchaseResponse(String requestId, Receipt receipt, PurchaseRequestStatus status) {
		this.requestId = requestId;
		this.receipt = receipt;
		this.status = status;
	}

	public String getRequestId() {
		return requestId;
	}

	/** The receipt of a successful purchase, else null. */
	public Receipt getReceipt() {
		return receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "PurchaseResponse(" + requestId + ", " + status + ")";
	}
}
