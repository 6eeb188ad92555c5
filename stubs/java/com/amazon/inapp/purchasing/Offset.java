/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing), which no package
 * registry serves. It holds only what this project calls. No Amazon store client is present, so
 * every request is answered FAILED and nothing is ever bought.
 */
package com.amazon.inapp.purchasing;

/**
 * Position in the pages of purchase updates.
 */
public final class Offset {
	private final String value;

	Offset(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
