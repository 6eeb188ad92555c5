/*
 * Fetches either the whole achievement list or a single achievement from the server and reports
 * the outcome to a PPYAchievementDelegate. The aid field doubles as the mode. getAchievementList
 * resets it to -1 and loadAchievement stores the requested id, so the callbacks, which get only
 * the raw reply, know which delegate pair to call. The instance is its own request delegate, and a
 * later call overwrites the mode left by an earlier one.
 */
package com.jalvedex.social.internal.achievement;

import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the app's achievement list (a JSON array) or one achievement (a JSON object) and hands
 * it to the delegate, on the main thread.
 */
public class PPYUrlAchievementRequest extends UrlRequest implements UrlRequest.RequestDelegate, MainThreadCallback {
	private PPYAchievementDelegate delegate;
	private int aid = -1;

	public PPYUrlAchievementRequest(PPYAchievementDelegate delegate) {
		this.delegate = delegate;
		setDelegate(this);
	}

	public void getAchievementList() {
		aid = -1;
		setUrl(WebUtils.createURL("json_achievementlist"));
		start(false);
	}

	public void loadAchievement(int aid) {
		this.aid = aid;
		setUrl(WebUtils.createURL("json_loadachievement?aid=" + aid));
		start(false);
	}

	@Override
	public void requestFinished(UrlRequest request) {
		String json = LangUtils.utf8String(getData(), null);
		// A negative aid means a list request, and a reply that does not parse as an array becomes
		// onListFailed rather than an exception.
		if (aid < 0) {
			JSONArray list = null;
			try {
				list = new JSONArray(json);
			} catch (Exception e) {
				LogUtils.w(e, "Invalid achievement list: %s", json);
			}
			if (delegate != null) {
				if (list != null) {
					delegate.onListSuccess(list);
				} else {
					delegate.onListFailed();
				}
			}
		} else {
			JSONObject achievement = WebUtils.parseJsonObject(json);
			if (delegate != null) {
				if (achievement != null) {
					delegate.onLoadSuccess(achievement);
				} else {
					delegate.onLoadFailed(aid);
				}
			}
		}
	}

	@Override
	public void requestFailed(UrlRequest request, int statusCode) {
		LogUtils.w("achievement request failed: %d", statusCode);
		if (delegate != null) {
			if (aid < 0) {
				delegate.onListFailed();
			} else {
				delegate.onLoadFailed(aid);
			}
		}
	}
}
