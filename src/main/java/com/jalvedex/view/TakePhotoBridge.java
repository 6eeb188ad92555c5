/*
 * Lets the user take or pick a photo, scales it, saves it into the web cache and hands the result
 * to a receiver. The receiver and config are kept in static fields between the launch and the
 * result, so startTakenPhoto must run before onPhtotoTaken. Request codes 13 (camera) and 14
 * (gallery) tie each launch to how its result is decoded. A single result is delivered per launch,
 * either as a web-cache content path or as a cancel.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.WebCache;
import com.jalvedex.web.WebConstants;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;

public class TakePhotoBridge {
	public interface Receiver {
		void onPhotoTaken(String path);
		void onPhotoCancel();
	}
	
	public static final class Config {
		public int source;
		public Bitmap.CompressFormat format;
		public int width;
		public int height;
		public int quality;
		
		public Config(int source, Bitmap.CompressFormat f, int w, int h, int quality) {
			this.source = source;
			this.format = f;
			this.width = w;
			this.height = h;
			this.quality = quality;			
		}
	}
	
	/**
	 * Both fields are set by startTakenPhoto; the receiver is cleared after one result, and
	 * clear() resets both.
	 */
	private static Receiver s_receiver;
	private static Config s_config;

	private static final int SOURCE_GALLERY = 1;
	private static final int SOURCE_CAMERA = 0;

    public static void startTakenPhoto(@CheckForNull final Activity activity, @NonNull Receiver receiver, @NonNull final Config config) {
		s_receiver = receiver;
		s_config = config;
        // Any source other than 0 opens the gallery, not only SOURCE_GALLERY.
        if (s_config.source == SOURCE_CAMERA) {
            ViewUtils.startCameraActivity(activity, 13);
        } else {
            ViewUtils.startGalleryActivity(activity, 14);
        }
    }

	public static void onPhtotoTaken(@NonNull final Activity activity, int requestCode, int resultCode, @NonNull Intent data) {
        if (s_receiver == null) {
            LogUtils.e("photo receiver is null");
        } else {
            boolean notified = false;
            try {
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap bitmap = null;
                    // Any request code other than 13 is decoded as a gallery pick from the
                    // intent's data URI, scaled to the configured width and height.
                    if (requestCode == 13) {
                        bitmap = ViewUtils.getCameraBitmap(activity, data, s_config.width, s_config.height, true);
                    } else {
                        bitmap = ViewUtils.createScaledBitmap(activity.getContentResolver(), data.getData(), s_config.width, s_config.height, true);
                    }
                    WebCache wc = CacheManagerBase.getWebCache();

                    if (bitmap != null) {
                        // The cache file is named after the current time in milliseconds, and its
                        // directories are created before the bitmap is written.
                        String key = String.valueOf(System.currentTimeMillis());
                        File file = wc.getCacheFile(key);
                        IOUtils.mkdirs(file);
                        IOUtils.saveBitmap(bitmap, file, s_config.format, s_config.quality);

                        // The flag is set before the callback, so if the receiver itself throws,
                        // the catch block does not send a second, cancel callback.
                        notified = true;
                        s_receiver.onPhotoTaken(WebConstants.CONTENT_WEB_CACHE_PREFIX + wc.getUriPath(file));
                    } else {
                        notified = true;
                        s_receiver.onPhotoCancel();
                    }
                } else {
                    notified = true;
                    s_receiver.onPhotoCancel();
                }
            } catch (Exception e) {
                // On an exception before any callback, the receiver gets a cancel; it is still cleared below.
                LogUtils.e(e, "Failed to process taken photo in bridge");
                if (!notified) {
                    s_receiver.onPhotoCancel();
                }
            }
            // After this, a later result with no new start only logs an error; s_config is left as
            // it was.
            s_receiver= null;
        }
	}
	
	public static void clear() {
		s_config = null;
		s_receiver = null;
	}
}
