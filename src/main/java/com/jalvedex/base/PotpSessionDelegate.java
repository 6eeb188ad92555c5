package com.jalvedex.base;

/**
 * Told when the POTP session id changes (reply to login 600).
 */
public interface PotpSessionDelegate {
	void onPotpSessionUpdated(String oldSession, String newSession);
}
