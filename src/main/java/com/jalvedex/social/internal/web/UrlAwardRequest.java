/*
 * Builds a POST to json_award carrying the award's papaya count and message, and acts as its own
 * delegate, so the outcome is only logged. Nothing is reported back to the game: a refused or
 * unparsable reply and an HTTP failure each produce only a warning.
 */
package com.jalvedex.social.internal.web;

import com.jalvedex.social.PPYSocialAward;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import org.json.JSONObject;

/**
 * Posts an award to json_award. The reply is a JSON object whose "status" is 0 or more when the
 * papayas were credited.
 */
public class UrlAwardRequest extends UrlRequest implements UrlRequest.RequestDelegate {
	private PPYSocialAward award;

	public UrlAwardRequest(PPYSocialAward award) {
		super(WebUtils.createURL("json_award"), false);
		this.award = award;
		addPostParam("papayas", String.valueOf(award.getPapayas()));
		addPostParam("message", LangUtils.nullAsEmpty(award.getMessage()));
		setDelegate(this);
	}

	@Override
	public void requestFinished(UrlRequest request) {
		JSONObject result = WebUtils.parseJsonObject(LangUtils.utf8String(getData(), null));
		// A missing status counts as -1, so a reply without one is treated as refused.
		if (result != null && result.optInt("status", -1) >= 0) {
			LogUtils.i("award of %d papayas sent", award.getPapayas());
		} else {
			LogUtils.w("award refused: %s", result == null ? null : result.optString("error", null));
		}
	}

	@Override
	public void requestFailed(UrlRequest request, int statusCode) {
		LogUtils.w("award request failed: %d", statusCode);
	}
}
