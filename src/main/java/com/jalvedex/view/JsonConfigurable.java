package com.jalvedex.view;

import org.json.JSONObject;

/**
 * A view set up from a web page's JSON context.
 */
public interface JsonConfigurable {
	void refreshWithCtx(JSONObject json);
}
