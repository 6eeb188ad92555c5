package com.jalvedex.analytics;

import android.content.res.Configuration;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.utils.LogUtils;

/**
 * The SDK's analytics events. No analytics library is part of the build, so each event is
 * written to the log under the current tracker id.
 */
public class GATrackWrapperBase {
	private static String trackerId = SocialConfigBase.TRACKER_KEY;
	private static String gameTrackerId;

	protected GATrackWrapperBase() {
	}

	/**
	 * Switches the SDK tracker to the id the server gives.
	 */
	public static synchronized void resetTracker(String id) {
		trackerId = id;
		LogUtils.i("GA tracker %s", id);
	}

	/**
	 * Switches the tracker of the game's own events.
	 */
	public static synchronized void resetGameTracker(String id) {
		gameTrackerId = id;
		LogUtils.i("GA game tracker %s", id);
	}

	public static void trackPageView(String page) {
		LogUtils.i("GA [%s] page %s", trackerId, page);
	}

	public static void trackEvent(String category, String action, String label, int value) {
		track(trackerId, category, action, label, value);
	}

	/**
	 * A tap on a tab of the tab bar, labelled with the screen orientation.
	 */
	public static void trackEventMenuSelect(int orientation, String tab) {
		trackEvent(EntryActivity.TAB_CATEGORY, tab,
				orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait", 1);
	}

	protected static String getGameTrackerId() {
		return gameTrackerId;
	}

	protected static void track(String tracker, String category, String action, String label, int value) {
		LogUtils.i("GA [%s] event %s / %s / %s / %d", tracker, category, action, label, value);
	}
}
