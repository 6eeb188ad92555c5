package com.jalvedex.billing;

/**
 * Values of the store's in-app billing service.
 */
public class Consts {
	/** Answer of the billing service to a request. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}

	/** State of a purchase, as numbered by the billing service and the app server. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * The state numbered index, or null for a number out of range.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			return (index < 0 || index >= values.length) ? null : values[index];
		}
	}
}
