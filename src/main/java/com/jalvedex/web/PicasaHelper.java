package com.jalvedex.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;

/**
 * Hands a web picture to the Picasa uploader app: the picture is saved to the media store and
 * sent to that app.
 */
public class PicasaHelper extends WebPictureHelper<PicasaHelper.Delegate> {
	public interface Delegate {
		void onPhotoPicasa(URL photoUri, URL baseUri, String photoId, boolean result);
	}

	private static final String UPLOADER_PACKAGE = "com.google.android.apps.uploader";

	public PicasaHelper(Context ctx) {
		super(ctx);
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
		return handlePicture(url, relUrl, baseUri, photoId);
	}

	@Override
	protected boolean handle(@CheckForNull Bitmap bitmap, @CheckForNull String photoId) {
		return upload(bitmap, photoId);
	}

	@Override
	protected void notifyDelegate(Delegate d, URL photoUri, URL baseUri, String photoId, boolean result) {
		d.onPhotoPicasa(photoUri, baseUri, photoId, result);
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
