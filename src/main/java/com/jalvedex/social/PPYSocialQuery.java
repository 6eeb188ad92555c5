/*
 * Builds a named API call with ordered parameters through chainable put calls, and keeps the
 * delegate that should receive the reply.
 */
package com.jalvedex.social;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A call of a social API by name, with its parameters. The reply goes to the QueryDelegate.
 */
public class PPYSocialQuery {

	public interface QueryDelegate {
		void onQueryComplete(PPYSocialQuery query, JSONObject result);

		void onQueryFailed(PPYSocialQuery query, String error);
	}

	private String api;
	private QueryDelegate delegate;
	/**
	 * LinkedHashMap keeps the parameters in insertion order. Putting an existing key again
	 * replaces its value but keeps its first position.
	 */
	private LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

	public PPYSocialQuery(String api, QueryDelegate delegate) {
		this.api = api;
		this.delegate = delegate;
	}

	public String getAPI() {
		return api;
	}

	public QueryDelegate getDelegate() {
		return delegate;
	}

	/**
	 * Returns the live map, not a copy, so changes made through it alter the query.
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	public PPYSocialQuery put(String key, int value) {
		params.put(key, value);
		return this;
	}

	public PPYSocialQuery put(String key, String value) {
		params.put(key, value);
		return this;
	}

	public PPYSocialQuery put(String key, byte[] value) {
		params.put(key, value);
		return this;
	}
}
