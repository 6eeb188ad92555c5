package com.jalvedex.web;

import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialSessionInternal;

import java.util.HashMap;
import java.util.List;

/**
 * Tunnels a request through the POTP socket as [400, url, sid or null, post params or null]; the
 * post params go as a map of name to String or bytes. The reply
 * [400, url, redirect or null, status, data] is matched to this connection by the dispatcher,
 * which also drops it when no reply came within its timeout.
 */
public class UrlPotpConnection extends UrlConnection {
	private long startTime;

	public UrlPotpConnection(UrlRequest request, ConnectionDelegate delegate) {
		super(request, delegate);
		startTime = System.currentTimeMillis();
	}

	public long getStartTime() {
		return startTime;
	}

	public void sendRequest() {
		startTime = System.currentTimeMillis();
		HashMap<String, Object> params = null;
		List<UrlRequest.PostParam> postParams = request.getPostParams();
		if (!postParams.isEmpty()) {
			params = new HashMap<String, Object>();
			for (UrlRequest.PostParam p : postParams) {
				params.put(p.name, p.value == null ? "" : p.value);
			}
		}
		Papaya.send(400, request.getUrl().toString(), SocialSessionInternal.getInstance().getSessionKey(), params);
	}
}
