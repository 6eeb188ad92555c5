/*
 * Connects a page's photo request to the camera or gallery and back. takePhoto stores the web view
 * and its JSON config in static fields and starts an activity with request code 11 (camera) or 12
 * (gallery). onPhotoTaken, called with that activity's result, scales the image, saves it in the
 * web cache and calls the page's JavaScript callback as callback('id', 1, 'path') on success or
 * callback('id', 0, null) otherwise. The static fields hold one pending request at a time and are
 * cleared once it succeeds or fails.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;

import org.json.JSONObject;

public class WebTakePhotoHelper {

	private static JSONObject S_CONFIG;
	private static PPYWebView S_WEBVIEW;
	private static final int SOURCE_CAMERA = 0;
	private static final int SOURCE_GALLERY = 1;

	/**
	 * A call while another request is pending only logs a debug warning, then overwrites the
	 * pending state. A "source" of 0, or none, picks the camera and any other value the gallery;
	 * with no owner activity, or an activity that fails to start, the page is told at once.
	 */
	public static void takePhoto(@NonNull PPYWebView webView, @NonNull JSONObject config) {
		if (S_WEBVIEW != null || S_CONFIG != null) {
			LogUtils.dw("invalid states for takePhoto");
		}
		S_WEBVIEW = webView;
		S_CONFIG = config;
		try {
			Activity activity = webView.getOwnerActivity();
			if (activity != null) {
				int source = config.optInt("source", SOURCE_CAMERA);
				boolean started;
				if (source == SOURCE_CAMERA) {
					started = ViewUtils.startCameraActivity(activity, 11);
				} else {
					started = ViewUtils.startGalleryActivity(activity, 12);
				}
				if (!started) {
					failTakePhoto();
				}
			} else {
				failTakePhoto();
			}
		} catch (Exception ex) {
			LogUtils.e(ex, "Failed to start take picture");
			failTakePhoto();
		}
	}

	/**
	 * Clears the static state before calling the page, so a failing JavaScript call cannot leave a
	 * stale request behind.
	 */
	private static void failTakePhoto() {
		PPYWebView webView = S_WEBVIEW;
		JSONObject config = S_CONFIG;
		S_WEBVIEW = null;
		S_CONFIG = null;
		if (webView != null && config != null) {
			try {
				webView.callJSFunc("%s('%s', %d, null)", config.optString("callback"), config.optString("id", ""), 0);
			} catch (Exception e) {
				LogUtils.e(e, "Failed to notify take picture result");
			}
		}
	}

	/**
	 * Request code 11 reads a camera bitmap; any other code is treated as a gallery pick of
	 * data.getData(). Width and height default to 128.
	 */
	public static void onPhotoTaken(@NonNull Activity activity, int requestCode, int resultCode, @NonNull Intent data) {
		try {
			if (S_WEBVIEW != null && S_CONFIG != null) {
				if (activity != S_WEBVIEW.getOwnerActivity()) {
					LogUtils.dw("activity is not equal!");
				}
				String callback = S_CONFIG.optString("callback");
				String id = S_CONFIG.optString("id", "");
				if (resultCode == Activity.RESULT_OK) {
					int width = S_CONFIG.optInt("width", 128);
					int height = S_CONFIG.optInt("height", 128);
					Bitmap bm;
					if (requestCode == 11) {
						bm = ViewUtils.getCameraBitmap(activity, data, width, height, true);
					} else {
						bm = ViewUtils.createScaledBitmap(activity.getContentResolver(), data.getData(),
								width, height, true);
					}
            		if (bm != null) {
            			String key = "__pria_take_" + id;
						File localFile = CacheManagerBase.getWebCache().getCacheFile(key);
            			// Saved as PNG when "format" is "png" and as JPEG otherwise, with
            			// "quality" defaulting to 35; the page receives the file's web cache URI.
            			boolean isPng = "png".equals(S_CONFIG.optString("format"));
						IOUtils.mkdirs(localFile);
            			IOUtils.saveBitmap(bm, localFile, isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, S_CONFIG.optInt("quality", 35));
            			S_WEBVIEW.callJSFunc("%s('%s', %d, '%s')", callback, id, 1, WebConstants.CONTENT_WEB_CACHE_PREFIX + CacheManagerBase.getWebCache().getUriPath(localFile));
            		} else {
            			S_WEBVIEW.callJSFunc("%s('%s', %d, null)", callback, id, 0);
            		}
				} else {
					S_WEBVIEW.callJSFunc("%s('%s', %d, null)", callback, id, 0);
				}
			} else {
				LogUtils.e("webview or config is null");
			}
		} catch (Exception ex) {
			LogUtils.e(ex, "Failed to process taken picture");
			failTakePhoto();
		}
		// Runs after every path, the catch included, so the next takePhoto starts from an empty
		// state.
		S_WEBVIEW = null;
		S_CONFIG = null;
	}
}
