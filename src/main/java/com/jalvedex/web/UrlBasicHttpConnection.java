/*
 * Opens the connection, sets its timeouts and session header, and writes a body when there are
 * post parameters. Only a 200 reply is read, and the connection is always disconnected afterwards.
 * Any other result ends in fireConnectionFailed: -1 for a missing URL or an error, 408 for a
 * timeout, and otherwise the server's own status. On success the data is stored on the request and
 * written to its save file before fireConnectionFinished runs.
 */
package com.jalvedex.web;

import android.net.Uri;

import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

/**
 * Runs a request over HttpURLConnection on a worker of the dispatcher's pool. With post
 * parameters it is a POST, url-encoded, or multipart when a parameter holds bytes; else a GET.
 * The session key goes in the header "social-sid" once there is one.
 */
public class UrlBasicHttpConnection extends UrlConnection implements Runnable {
	/**
	 * Opens each part of a multipart body, and closes the body when followed by "--".
	 */
	private static final String BOUNDARY = "----ppy-form-boundary-7d93a1c4";

	public UrlBasicHttpConnection(UrlRequest request, ConnectionDelegate delegate) {
		super(request, delegate);
	}

	@Override
	public void run() {
		URL url = request.getUrl();
		if (url == null) {
			// -1 means there is no HTTP status, the same code used when an exception is thrown.
			fireConnectionFailed(-1);
			return;
		}
		HttpURLConnection conn = null;
		int status = -1;
		byte[] data = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(request.connectTimeout);
			conn.setReadTimeout(request.readTimeout);
			String sid = SocialSessionInternal.getInstance().getSessionKey();
			if (sid != null) {
				conn.setRequestProperty("social-sid", sid);
			}
			List<UrlRequest.PostParam> params = request.getPostParams();
			if (!params.isEmpty()) {
				writeBody(conn, params);
			}
			// Asking for the response code sends the request, so the body must already be written.
			status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				data = IOUtils.dataFromStream(conn.getInputStream());
				// After a redirect, getURL gives the address the reply came from, which then
				// differs from the requested one.
				if (!url.toString().equals(conn.getURL().toString())) {
					setRedirectUrl(conn.getURL());
				}
			}
		} catch (SocketTimeoutException e) {
			LogUtils.w("timeout: %s", url);
			// 408 lets delegates tell a timeout apart from other failures, which report -1.
			status = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		} catch (Exception e) {
			LogUtils.w(e, "Failed to load %s", url);
			status = -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// A non-200 status such as 404 is passed on unchanged to the failure callbacks.
		if (status != HttpURLConnection.HTTP_OK || data == null) {
			fireConnectionFailed(status);
			return;
		}
		request.setData(data);
		File file = request.getSaveFile();
		// The file is written before the finished callbacks, so a delegate can read it back
		// through findRequestInCache.
		if (file != null) {
			IOUtils.mkdirs(file);
			IOUtils.writeBytesToFile(file, data);
		}
		fireConnectionFinished();
	}

	private static void writeBody(HttpURLConnection conn, List<UrlRequest.PostParam> params) throws IOException {
		// A single byte parameter makes the whole body multipart, with String parameters sent as
		// plain form-data parts.
		boolean multipart = false;
		for (UrlRequest.PostParam p : params) {
			if (p.value instanceof byte[]) {
				multipart = true;
				break;
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (multipart) {
			for (UrlRequest.PostParam p : params) {
				StringBuilder head = new StringBuilder("--").append(BOUNDARY).append("\r\n");
				head.append("Content-Disposition: form-data; name=\"").append(p.name).append('"');
				if (p.value instanceof byte[]) {
					// type 2 is a JPEG photo; other bytes go as a plain binary file
					head.append("; filename=\"").append(p.name).append(p.type == 2 ? ".jpg" : ".bin").append("\"\r\n");
					head.append("Content-Type: ").append(p.type == 2 ? "image/jpeg" : "application/octet-stream").append("\r\n\r\n");
					body.write(LangUtils.getBytes(head.toString()));
					body.write((byte[]) p.value);
				} else {
					head.append("\r\n\r\n").append(p.value == null ? "" : (String) p.value);
					body.write(LangUtils.getBytes(head.toString()));
				}
				body.write(LangUtils.getBytes("\r\n"));
			}
			body.write(LangUtils.getBytes("--" + BOUNDARY + "--\r\n"));
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		} else {
			StringBuilder b = new StringBuilder();
			for (UrlRequest.PostParam p : params) {
				if (b.length() > 0) {
					b.append('&');
				}
				// A null value is sent as empty; for example, name "a b" with a null value gives
				// "a%20b=".
				b.append(Uri.encode(p.name)).append('=').append(Uri.encode(p.value == null ? "" : (String) p.value));
			}
			body.write(LangUtils.getBytes(b.toString()));
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		}
		byte[] bytes = body.toByteArray();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		// Fixed-length streaming needs the exact byte count, which is why the body is first built
		// in memory.
		conn.setFixedLengthStreamingMode(bytes.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(bytes);
			out.flush();
		} finally {
			IOUtils.close(out);
		}
	}
}
