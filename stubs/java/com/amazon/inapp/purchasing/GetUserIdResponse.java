/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing), which no package
 * registry serves. It holds only what this project calls. No Amazon store client is present, so
 * every request is answered FAILED and nothing is ever bought.
 */
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse {
	public enum GetUserIdRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String requestId;
	private final String userId;
	private final GetUserIdRequestStatus status;

	GetUserIdResponse(String requestId, String userId, GetUserIdRequestStatus status) {
		this.requestId = requestId;
		this.userId = userId;
		this.status = status;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "GetUserIdResponse(" + requestId + ", " + status + ")";
	}
}
