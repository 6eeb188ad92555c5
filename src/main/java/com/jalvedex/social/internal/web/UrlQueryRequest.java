/*
 * Turns a PPYSocialQuery into a POST to json_socialquery, one parameter per entry of its parameter
 * map, and reports the outcome to the query's delegate. When a delegate exists, each callback
 * makes one delegate call: onQueryComplete with the whole reply object, or onQueryFailed with a
 * reason text.
 */
package com.jalvedex.social.internal.web;

import android.net.Uri;

import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * Posts the query's parameters to json_socialquery?api=NAME. The reply is a JSON object whose
 * "status" is 0 or more on success; otherwise "error" tells why. The delegate is told on the main
 * thread.
 */
public class UrlQueryRequest extends UrlRequest implements UrlRequest.RequestDelegate, MainThreadCallback {
	private PPYSocialQuery query;

	public UrlQueryRequest(PPYSocialQuery query) {
		super(WebUtils.createURL("json_socialquery?api=" + Uri.encode(query.getAPI())), false);
		this.query = query;
		for (Map.Entry<String, Object> e : query.getParams().entrySet()) {
			Object v = e.getValue();
			// Byte arrays are posted as raw data; every other value is posted as its string form,
			// and null as an empty string, so 42 becomes "42".
			if (v instanceof byte[]) {
				addPostParam(e.getKey(), (byte[]) v, 2);
			} else {
				addPostParam(e.getKey(), v == null ? "" : String.valueOf(v));
			}
		}
		setDelegate(this);
	}

	@Override
	public void requestFinished(UrlRequest request) {
		PPYSocialQuery.QueryDelegate d = query.getDelegate();
		JSONObject result = WebUtils.parseJsonObject(LangUtils.utf8String(getData(), null));
		// The parsed reply is simply dropped when no delegate is set.
		if (d == null) {
			return;
		}
		if (result == null) {
			d.onQueryFailed(query, "invalid reply");
		} else if (result.optInt("status", -1) < 0) {
			d.onQueryFailed(query, result.optString("error", null));
		} else {
			d.onQueryComplete(query, result);
		}
	}

	@Override
	public void requestFailed(UrlRequest request, int statusCode) {
		LogUtils.w("query %s failed: %d", query.getAPI(), statusCode);
		PPYSocialQuery.QueryDelegate d = query.getDelegate();
		if (d != null) {
			d.onQueryFailed(query, LangUtils.format("HTTP %d", statusCode));
		}
	}
}
