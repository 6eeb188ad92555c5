package com.jalvedex.web;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;
import java.util.HashMap;

/**
 * Base of the helpers that do something with a web picture: at once when the web cache holds it,
 * else once it is fetched, and then tell their delegate of D.
 */
public abstract class WebPictureHelper<D> implements UrlRequest.RequestDelegate {
	protected final Context ctx;
	private D delegate;
	private final HashMap<UrlRequest, Object[]> pending = new HashMap<UrlRequest, Object[]>();

	protected WebPictureHelper(Context ctx) {
		this.ctx = ctx;
	}

	public void setDelegate(D delegate) {
		this.delegate = delegate;
	}

	/**
	 * Does the job with the picture; true when it is done.
	 */
	protected abstract boolean handle(@CheckForNull Bitmap bitmap, @CheckForNull String photoId);

	/**
	 * Tells the delegate the result, on the main thread.
	 */
	protected abstract void notifyDelegate(D d, URL photoUri, URL baseUri, String photoId, boolean result);

	/**
	 * @param url the picture's absolute URL, made from relUrl and baseUri
	 * @return 1 when done at once from the cache, -1 on failure, 0 when the picture is being
	 *         fetched; the delegate then gets the result.
	 */
	protected int handlePicture(URL url, String relUrl, URL baseUri, String photoId) {
		UrlRequest req = new UrlRequest();
		CacheFileDescriptor fd = CacheManagerBase.getWebCache().fdFromPapayaUri(relUrl, baseUri, req);
		if (fd != null) {
			return handle(ViewUtils.bitmapFromFD(fd), photoId) ? 1 : -1;
		}
		if (req.getUrl() == null) {
			return -1;
		}
		synchronized (pending) {
			pending.put(req, new Object[] {url, baseUri, photoId});
		}
		req.setCacheable(true);
		req.setDelegate(this);
		req.start(true);
		return 0;
	}

	@Override
	public void requestFailed(UrlRequest request, int statusCode) {
		LogUtils.w("Failed to fetch photo %s, %d", request.getUrl(), statusCode);
		finish(request, false);
	}

	@Override
	public void requestFinished(UrlRequest request) {
		Object[] p;
		synchronized (pending) {
			p = pending.get(request);
		}
		finish(request, p != null && handle(request.getBitmap(), (String) p[2]));
	}

	private void finish(UrlRequest request, final boolean ok) {
		final Object[] p;
		synchronized (pending) {
			p = pending.remove(request);
		}
		final D d = delegate;
		if (p != null && d != null) {
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					notifyDelegate(d, (URL) p[0], (URL) p[1], (String) p[2], ok);
				}
			});
		}
	}
}
