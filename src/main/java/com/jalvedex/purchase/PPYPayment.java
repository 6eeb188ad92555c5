/*
 * A plain holder for one purchase. The constructor fixes the item, price, quantity and delegate.
 * The transaction ID and the receipt start as null and are filled in later through their setters.
 */
package com.jalvedex.purchase;

/**
 * An item the game sells for papayas: amount units at unitPrice papayas each.
 */
public class PPYPayment {
	private CharSequence name;
	private int unitPrice;
	private int amount;
	private PPYPaymentDelegate delegate;
	private String transactionID;
	private String receipt;

	public PPYPayment(CharSequence name, int unitPrice, int amount, PPYPaymentDelegate delegate) {
		this.name = name;
		this.unitPrice = unitPrice;
		this.amount = amount;
		this.delegate = delegate;
	}

	public CharSequence getName() {
		return name;
	}

	public int getUnitPrice() {
		return unitPrice;
	}

	public int getAmount() {
		return amount;
	}

	/**
	 * Computed on each call rather than stored, e.g. unitPrice 5 and amount 3 give 15. As int
	 * arithmetic, a product above Integer.MAX_VALUE wraps around.
	 */
	public int getPapayas() {
		return unitPrice * amount;
	}

	public PPYPaymentDelegate getDelegate() {
		return delegate;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}
}
