/*
 * Receives the results of listing achievements and of loading one, on success or failure.
 */
package com.jalvedex.achievement;

import org.json.JSONArray;
import org.json.JSONObject;

public interface PPYAchievementDelegate {
	void onListSuccess(JSONArray achievements);

	void onListFailed();

	void onLoadSuccess(JSONObject achievement);

	void onLoadFailed(int aid);
}
