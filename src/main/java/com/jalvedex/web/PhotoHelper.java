package com.jalvedex.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;

/**
 * Saves a web picture to the device's pictures (the media store).
 */
public class PhotoHelper extends WebPictureHelper<PhotoHelper.Delegate> {
	public interface Delegate {
		void onPhotoSaved(URL photoUri, URL baseUri, String photoId, boolean result);
	}

	public PhotoHelper(Context ctx) {
		super(ctx);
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
		return handlePicture(url, relUrl, baseUri, photoId);
	}

	@Override
	protected boolean handle(@CheckForNull Bitmap bitmap, @CheckForNull String photoId) {
		return insertImage(ctx, bitmap, photoId) != null;
	}

	@Override
	protected void notifyDelegate(Delegate d, URL photoUri, URL baseUri, String photoId, boolean result) {
		d.onPhotoSaved(photoUri, baseUri, photoId, result);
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
