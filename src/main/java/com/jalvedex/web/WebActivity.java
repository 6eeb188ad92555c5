package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.TakePhotoBridge;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A screen showing web pages through a WebViewController. The first page is the "init_url" extra,
 * the first title the "hinted_title" extra. It hands the controller the lifecycle, the back key
 * and the results of the screens that pages start.
 */
public class WebActivity extends TitleActivity {
	/** changehp: portrait photo from the camera or the gallery */
	private static final int HP_CAMERA = 1, HP_GALLERY = 16;
	/** uploadphoto: circle photo from the camera or the gallery */
	private static final int PHOTO_CAMERA = 3, PHOTO_GALLERY = 4;
	private static final int COUNTRY = 6;
	/** photos taken for WebTakePhotoHelper and TakePhotoBridge */
	private static final int TAKE_CAMERA = 11, TAKE_GALLERY = 12, BRIDGE_CAMERA = 13, BRIDGE_GALLERY = 14;
	/** uploaded photos are scaled within this size */
	private static final int PHOTO_SIZE = 960;

	protected WebViewController controller;

	@Override
	protected View createContentView(Bundle savedInstanceState) {
		controller = new WebViewController(this, getInitUrl());
		// a page that fails to load offers Retry
		controller.setSupportReload(true);
		return controller.getContentLayout();
	}

	@CheckForNull
	protected String getInitUrl() {
		return getIntent().getStringExtra("init_url");
	}

	public WebViewController getWebViewController() {
		return controller;
	}

	public void enableRemoteDebug() {
		PPYWebView view = controller != null ? controller.getTopWebView() : null;
		if (view != null) {
			view.enableRemoteDebug();
		}
	}

	/**
	 * A picture to upload as soon as the screen starts; none here.
	 */
	@CheckForNull
	public Uri getInitialImgURI() {
		return null;
	}

	/**
	 * Uploads getInitialImgURI() as a circle photo for the page.
	 */
	protected void uploadInitialImg() {
		Uri uri = getInitialImgURI();
		if (uri == null) {
			return;
		}
		// A filter result is a plain file path.
		if (uri.getScheme() == null) {
			uri = Uri.fromFile(new File(uri.getPath()));
		}
		try {
			uploadPhoto("uploadphoto", ViewUtils.createScaledBitmap(getContentResolver(), uri, PHOTO_SIZE, PHOTO_SIZE, true));
		} catch (Exception e) {
			LogUtils.e(e, "Failed to upload initial image %s", uri);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controller != null) {
			controller.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (controller != null) {
			controller.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (controller != null) {
			controller.close();
			ViewUtils.removeFromSuperView(controller.getContentLayout());
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && controller != null && controller.onBackClicked()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (controller != null) {
			controller.onOrientationChanged(ViewUtils.getOrientation(this));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
			case TAKE_CAMERA:
			case TAKE_GALLERY:
				WebTakePhotoHelper.onPhotoTaken(this, requestCode, resultCode, data);
				break;
			case BRIDGE_CAMERA:
			case BRIDGE_GALLERY:
				TakePhotoBridge.onPhtotoTaken(this, requestCode, resultCode, data);
				break;
			case HP_CAMERA:
			case HP_GALLERY:
			case PHOTO_CAMERA:
			case PHOTO_GALLERY:
				if (resultCode == Activity.RESULT_OK) {
					Bitmap bm = (requestCode == HP_CAMERA || requestCode == PHOTO_CAMERA)
							? ViewUtils.getCameraBitmap(this, data, PHOTO_SIZE, PHOTO_SIZE, true)
							: ViewUtils.createScaledBitmap(getContentResolver(), data.getData(), PHOTO_SIZE, PHOTO_SIZE, true);
					uploadPhoto((requestCode == HP_CAMERA || requestCode == HP_GALLERY) ? "changehp" : "uploadphoto", bm);
				}
				break;
			case COUNTRY:
				if (resultCode == Activity.RESULT_OK && data != null && controller != null) {
					onCountrySelected(data);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to handle activity result %d", requestCode);
		}
	}

	private void uploadPhoto(String type, @CheckForNull Bitmap bm) {
		if (bm == null || controller == null) {
			LogUtils.w("no photo to upload for %s", type);
			return;
		}
		byte[] bytes = ViewUtils.compressBitmap(bm, Bitmap.CompressFormat.JPEG, 80);
		bm.recycle();
		if (bytes != null && bytes.length > 0) {
			PotpPhotoUploadHelper.uploadPhoto(controller, type, bytes);
		}
	}

	/**
	 * The page gave the name of its callback in the "action" extra (plain, as a JSON string, or as
	 * {"action":name}); it is called with the calling code, the ISO country code and the name.
	 */
	private void onCountrySelected(Intent data) {
		String action = data.getStringExtra("action");
		if (LangUtils.isEmpty(action)) {
			return;
		}
		try {
			Object value = new JSONTokener(action).nextValue();
			if (value instanceof String) {
				action = (String) value;
			} else if (value instanceof JSONObject) {
				action = WebUtils.getJsonString((JSONObject) value, "action");
			}
		} catch (Exception e) {
			// a plain function name
		}
		if (LangUtils.isNotEmpty(action)) {
			controller.callJS(LangUtils.format("%s('%s', '%s', '%s')", action, WebUtils.escapeJS(data.getStringExtra("code")),
					WebUtils.escapeJS(data.getStringExtra("country")), WebUtils.escapeJS(data.getStringExtra("name"))));
		}
	}
}
