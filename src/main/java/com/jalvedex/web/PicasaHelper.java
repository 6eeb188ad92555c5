package com.jalvedex.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;
import java.util.HashMap;

/**
 * Hands a web picture to the Picasa uploader app: the picture is saved to the media store and
 * sent to that app.
 */
public class PicasaHelper implements UrlRequest.RequestDelegate {
	public interface Delegate {
		void onPhotoPicasa(URL photoUri, URL baseUri, String photoId, boolean result);
	}

	private static final String UPLOADER_PACKAGE = "com.google.android.apps.uploader";

	private final Context ctx;
	private Delegate delegate;
	private final HashMap<UrlRequest, Object[]> pending = new HashMap<UrlRequest, Object[]>();

	public PicasaHelper(Context ctx) {
		this.ctx = ctx;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * @return 1 when handed on at once from the cache, -1 on failure or without the uploader, 0
	 *         when the picture is being fetched; the delegate then gets the result.
	 */
	public int uploadToPicasa(String relUrl, URL baseUri, String photoId) {
		URL url = WebUtils.createURL(relUrl, baseUri);
		if (url == null || !SysUtils.supportPicasa()) {
			LogUtils.w("can't upload to picasa: %s", relUrl);
			return -1;
		}
		UrlRequest req = new UrlRequest();
		CacheFileDescriptor fd = CacheManagerBase.getWebCache().fdFromPapayaUri(relUrl, baseUri, req);
		if (fd != null) {
			return upload(ViewUtils.bitmapFromFD(fd), photoId) ? 1 : -1;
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
		finish(request, p != null && upload(request.getBitmap(), (String) p[2]));
	}

	private void finish(UrlRequest request, final boolean ok) {
		final Object[] p;
		synchronized (pending) {
			p = pending.remove(request);
		}
		final Delegate d = delegate;
		if (p != null && d != null) {
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					d.onPhotoPicasa((URL) p[0], (URL) p[1], (String) p[2], ok);
				}
			});
		}
	}

	private boolean upload(@CheckForNull Bitmap bitmap, @CheckForNull String photoId) {
		String uri = PhotoHelper.insertImage(ctx, bitmap, photoId);
		if (uri == null) {
			return false;
		}
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("image/jpeg");
			i.setPackage(UPLOADER_PACKAGE);
			i.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
			return true;
		} catch (Exception e) {
			LogUtils.e(e, "Failed to start picasa upload");
			return false;
		}
	}
}
