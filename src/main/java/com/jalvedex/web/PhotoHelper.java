package com.jalvedex.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;
import java.util.HashMap;

/**
 * Saves a web picture to the device's pictures (the media store).
 */
public class PhotoHelper implements UrlRequest.RequestDelegate {
	public interface Delegate {
		void onPhotoSaved(URL photoUri, URL baseUri, String photoId, boolean result);
	}

	private final Context ctx;
	private Delegate delegate;
	private final HashMap<UrlRequest, Object[]> pending = new HashMap<UrlRequest, Object[]>();

	public PhotoHelper(Context ctx) {
		this.ctx = ctx;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * @return 1 when saved at once from the cache, -1 on failure, 0 when the picture is being
	 *         fetched; the delegate then gets the result.
	 */
	public int saveToPictures(String relUrl, URL baseUri, String photoId) {
		URL url = WebUtils.createURL(relUrl, baseUri);
		if (url == null) {
			LogUtils.w("invalid photo url %s", relUrl);
			return -1;
		}
		UrlRequest req = new UrlRequest();
		CacheFileDescriptor fd = CacheManagerBase.getWebCache().fdFromPapayaUri(relUrl, baseUri, req);
		if (fd != null) {
			return insertImage(ctx, ViewUtils.bitmapFromFD(fd), photoId) != null ? 1 : -1;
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
		finish(request, p != null && insertImage(ctx, request.getBitmap(), (String) p[2]) != null);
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
					d.onPhotoSaved((URL) p[0], (URL) p[1], (String) p[2], ok);
				}
			});
		}
	}

	/**
	 * @return the media store URI of the saved picture, or null
	 */
	@CheckForNull
	static String insertImage(Context ctx, @CheckForNull Bitmap bitmap, @CheckForNull String title) {
		if (bitmap == null) {
			return null;
		}
		try {
			return MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bitmap,
					title != null ? title : String.valueOf(System.currentTimeMillis()), null);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to save photo");
			return null;
		}
	}
}
