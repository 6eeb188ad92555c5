package com.jalvedex.social;

/**
 * Papayas the game awards to the current player, with a message telling why.
 */
public class PPYSocialAward {
	private int papayas;
	private String message;

	public PPYSocialAward(int papayas, String message) {
		this.papayas = papayas;
		this.message = message;
	}

	public int getPapayas() {
		return papayas;
	}

	public String getMessage() {
		return message;
	}
}
