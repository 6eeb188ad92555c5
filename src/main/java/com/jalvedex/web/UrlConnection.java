package com.jalvedex.web;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;

/**
 * Carries one UrlRequest to the server. The outcome goes first to the connection delegate (the
 * dispatcher, which frees the slot), then to the request's own delegate.
 */
public abstract class UrlConnection {

	public interface ConnectionDelegate {
		void connectionFailed(UrlConnection connection, int statusCode);

		void connectionFinished(UrlConnection connection);
	}

	protected final UrlRequest request;
	private ConnectionDelegate delegate;

	protected UrlConnection(UrlRequest request, @CheckForNull ConnectionDelegate delegate) {
		this.request = request;
		this.delegate = delegate;
	}

	public UrlRequest getRequest() {
		return request;
	}

	public void setDelegate(@CheckForNull ConnectionDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * The address the reply finally came from, when the server redirected the request.
	 */
	public void setRedirectUrl(@CheckForNull URL url) {
		request.setRedirectUrl(url);
	}

	public void fireConnectionFailed(int statusCode) {
		ConnectionDelegate d = delegate;
		if (d != null) {
			d.connectionFailed(this, statusCode);
		}
		request.fireRequestFailed(statusCode);
	}

	public void fireConnectionFinished() {
		ConnectionDelegate d = delegate;
		if (d != null) {
			d.connectionFinished(this);
		}
		request.fireRequestFinished();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + request + "]";
	}
}
