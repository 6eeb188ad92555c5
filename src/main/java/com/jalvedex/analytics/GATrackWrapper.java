package com.jalvedex.analytics;

/**
 * Analytics of the game build's own screens: their events go to the game tracker when the server
 * has set one, else to the SDK tracker.
 */
public class GATrackWrapper extends GATrackWrapperBase {

	private GATrackWrapper() {
	}

	public static void trackEvent(String category, String action, String label, int value) {
		String game = getGameTrackerId();
		if (game != null) {
			track(game, category, action, label, value);
		} else {
			GATrackWrapperBase.trackEvent(category, action, label, value);
		}
	}
}
