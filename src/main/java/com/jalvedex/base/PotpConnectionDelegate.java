package com.jalvedex.base;

/**
 * Told when the POTP socket connects and when it is lost.
 */
public interface PotpConnectionDelegate {
	void onConnectionEstablished();

	void onConnectionLost();
}
