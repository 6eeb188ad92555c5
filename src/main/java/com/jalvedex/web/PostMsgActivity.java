/*
 * Hosts a post-message web page and drives choosing an image to attach to it. On create, unless an
 * initial image URI is already known, a dialog offers camera or gallery, each started for a
 * result, and cancelling the dialog returns the parent host to its previous tab. Camera, gallery
 * and filter results all pass through onActivityResult, which shows the content, opens the init
 * URL and hands the result to handle. With filtering enabled, a picked image is re-encoded into a
 * cache file and sent through the filter screen, whose returned path becomes the initial image
 * URI; otherwise the picked URI is used directly.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFilterActivity;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CustomDialog;

import java.io.File;
import java.io.InputStream;

public class PostMsgActivity extends WebActivity {
	protected View contentView;
	private CustomDialog dialog;
	private Uri imgUri;
	
	/**
	 * The three request codes are routed together in onActivityResult; the filter screen is also
	 * started with UPLOADIMG_FILTER from handle.
	 */
	public static final int UPLOADIMG_CAMERA = 31;
	public static final int UPLOADIMG_GALLERY = 32;
	public static final int UPLOADIMG_FILTER = 33;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = new CustomDialog.Builder(this).setTitle(RR.stringID("web_up_photo_title"))
			.setItems(new CharSequence[] { 
					getString(RR.stringID("web_up_photo_camera")), 
					getString(RR.stringID("web_up_photo_pictures")) }, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which follows the item order: 0 is camera, 1 is gallery.
							GATrackWrapperBase.trackEvent("client_photo", "upload_circle_photo", which == 0 ? "camera" : "picture", 0);
							if(which == 0){
								ViewUtils.startCameraActivity(PostMsgActivity.this, UPLOADIMG_CAMERA);
							} else if(which == 1){
								Intent info = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(info, UPLOADIMG_GALLERY);
							}
						}
					}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				leave();
			}
		});
		if (getInitialImgURI() == null){
			dialog.show();
		}
	}
	
	@Override
	public void finish() {
		// The dialog is dismissed first so it does not stay attached to the finishing activity.
		dialog.dismiss();
		super.finish();
	}

	@Override
	protected View createContentView(Bundle savedInstanceState) {
		contentView = super.createContentView(savedInstanceState);
		return contentView;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected String getInitUrl() {
		return "static_mycircles_postmsg";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
		case UPLOADIMG_CAMERA:
		case UPLOADIMG_GALLERY:
		case UPLOADIMG_FILTER:
			if(resultCode == Activity.RESULT_OK){
				contentView.setVisibility(View.VISIBLE);
				// The page is shown and opened before handle runs, because handle may set the
				// image URI and start its upload.
				controller.openInitUrlIfPossible();
				handle(requestCode, data);
			} else {
				// Any non-OK result, including backing out of the filter screen, sends the user to
				// the previous tab.
				leave();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	private void leave(){
		// Outside an EntryActivity parent, leave does nothing.
		if(this.getParent() != null && this.getParent() instanceof EntryActivity){
			((EntryActivity)this.getParent()).loadPrevTab(true);
		}
	}
	private void handle(int requestCode, Intent data){
		try{
			if(requestCode == UPLOADIMG_FILTER){
				// The filter screen returns the edited image path in the "path" extra; a null
				// intent throws and is only logged below.
				setInitialImgURI(Uri.parse(data.getStringExtra("path")));
			} else {
				Uri uri = null;
				if(requestCode == UPLOADIMG_CAMERA){
					// The camera writes to a fixed temporary URI instead of returning one in the
					// intent.
					uri = ViewUtils.TMP_PHOTO_URI;
				} else if(requestCode == UPLOADIMG_GALLERY){
					uri = data.getData();
				}
				if(uri != null){
					if(PapayaConfigBase.isSupportFilter){
						// Copy the picked image into the cache so the filter screen can work on it
						WebCache cache = CacheManagerBase.getWebCache();
						File imageTmpfile = new File(cache.getCacheDir().getAbsolutePath() + "/ppy_tmp_image");
						if (!imageTmpfile.exists()) {
							imageTmpfile.mkdirs();
						}
						// The temp directory is emptied each time, so only the latest pick is kept
						// under the fixed name tmp_photo.jpg.
						IOUtils.clearDir(imageTmpfile);
						File tmpImageFile = new File(cache.getCacheDir().getAbsolutePath() + "/ppy_tmp_image", "tmp_photo.jpg");
						InputStream in = getContentResolver().openInputStream(uri);
						Bitmap image;
						try {
							image = BitmapFactory.decodeStream(in);
						} finally {
							if (in != null) {
								in.close();
							}
						}
						IOUtils.saveBitmap(image, tmpImageFile, Bitmap.CompressFormat.JPEG, 100);
						Intent intent = new Intent(this, PPYFilterActivity.class);
						intent.putExtra("image", cache.getCacheDir().getAbsolutePath() + "/ppy_tmp_image/tmp_photo.jpg");
						// The original camera or gallery request code is passed on to the filter
						// screen.
						intent.putExtra("requestCode", requestCode);
						startActivityForResult(intent, PostMsgActivity.UPLOADIMG_FILTER);
					} else {
						setInitialImgURI(uri);
					}
				}
			}
		} catch (Exception e){
			LogUtils.w("Failed to handle activity result: %d, %s", requestCode, e);
		}
	}

	public void setInitialImgURI(Uri uri){
		imgUri = uri;
		// Setting the URI starts the upload at once.
		uploadInitialImg();
	}

	@Override
	public Uri getInitialImgURI() {
		return imgUri;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(this.getParent() != null && this.getParent() instanceof EntryActivity){
			// Returning false leaves the key unconsumed, so an EntryActivity parent handles it.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
