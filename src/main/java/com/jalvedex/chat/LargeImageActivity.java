/*
 * Shows one chat photo, fetched from the server by the id passed in the launching intent, in a
 * window with no title bar. onCreate builds the views, hides the image, disables the save button
 * and starts a UrlRequest with this activity as its delegate. requestFinished decodes the bytes
 * into the bitmap and posts the view updates: the image is sized by updateImage, shown, and saving
 * is enabled. requestFailed shows a toast and closes the screen. Tapping the surrounding layout
 * also closes it, and the save button writes the bitmap to the device media store.
 */
package com.jalvedex.chat;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.LargeImageView;
import com.jalvedex.web.UrlRequest;

public class LargeImageActivity extends Activity implements UrlRequest.RequestDelegate {

	private LargeImageView imageView;
	/**
	 * Set in requestFinished and read on the UI side; the save click and updateImage both return
	 * early while it is still null.
	 */
	private Bitmap bitmap;
	private int picId = 0;
	private Button button_save;
	RelativeLayout picLayout;
	ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(RR.layoutID("chat_large_pic"));

		picLayout = (RelativeLayout) findViewById(RR.id("large_pic"));
		picLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		picId = getIntent().getIntExtra("picId", 0);

		imageView = (LargeImageView) findViewById(RR.id("image"));
		imageView.setVisibility(View.GONE);

		button_save = (Button) findViewById(RR.id("button_save"));
		picId = getIntent().getIntExtra("picId", 0);

		// Swaps the pressed and normal backgrounds on down and up; returning false leaves the
		// event unconsumed, so the click listener below still fires.
		button_save.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(RR.drawableID("chat_save_bg_pressed"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(RR.drawableID("chat_save_bg"));
				}
				return false;
			}
		});

		button_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bitmap != null) {

					// MediaStore.Images.Media.insertImage returns the new image's URL string, or
					// null when the insert fails, so an empty result is reported as a failed save.
					String insertImage = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Papaya", "Papaya Chat");
					if (!LangUtils.isEmpty(insertImage)) {
						ViewUtils.showToast(Papaya.getString("chat_saved"), Toast.LENGTH_SHORT);
					} else {
						ViewUtils.showToast(Papaya.getString("chat_saved_failed"), Toast.LENGTH_SHORT);
					}
				}

			}
		});

		// setOnClickListener makes a view clickable, so this must come after it to keep saving
		// disabled until requestFinished re-enables it.
		button_save.setClickable(false);
		progressBar = (ProgressBar) findViewById(RR.id("image_pb"));

		UrlRequest request = new UrlRequest(WebUtils.createURL("chatgroup/getchatphoto?pid=" + picId), true);
		request.setDelegate(this);
		request.start(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissProgress();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			updateImage();
		} else {
			updateImage();
		}

	}

	/**
	 * Fits the bitmap inside the display while keeping its aspect ratio, checking width first and
	 * then height. Example: a 1400x700 bitmap with a width allowance (width - rp(20)) of 700
	 * becomes 700x350; the height check shrinks it further only if 350 exceeds the height
	 * allowance.
	 */
	private void updateImage() {
		// nothing to lay out until the image has been loaded
		if (bitmap == null) {
			return;
		}

		int quitButtonHeight;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			quitButtonHeight = 90;
		} else {
			quitButtonHeight = 90;
		}
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int hhhhh = display.getHeight();
		LogUtils.w("wwwwwww %d   hhhhh  %s", width, hhhhh);
		if (w > width - ViewUtils.rp(20)) {
			w = width - ViewUtils.rp(20);
			h = (w / (float) bitmap.getWidth()) * bitmap.getHeight();
		}

		if (h > hhhhh - ViewUtils.rp(quitButtonHeight)) {
			h = hhhhh - ViewUtils.rp(quitButtonHeight);
			w = (h / (float) bitmap.getHeight()) * bitmap.getWidth();
		}

		// Each dimension gets rp(4) added to make room for the padding set on the next line.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (w + ViewUtils.rp(4)), (int) h + ViewUtils.rp(4));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setPadding(ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4));
		// updateViewLayout only works because imageView is a child of picLayout.
		picLayout.updateViewLayout(imageView, lp);

	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
	}

	public void requestFailed(UrlRequest failRequest, int statusCode) {
		LogUtils.w("get Large Image connection failed code = %d", statusCode);
		// As in requestFinished, the UI changes are posted through runInHandlerThread rather than
		// made directly in the callback.
		ViewUtils.runInHandlerThread(new Runnable() {

			public void run() {
				dismissProgress();
				ViewUtils.showToast(Papaya.getString("chat_block_failed"), Toast.LENGTH_LONG);
				finish();

			}
		});
	}

	public void requestFinished(UrlRequest finishedRequest) {
		byte[] data = finishedRequest.getData();
		// Decoding happens before posting, so the posted runnable only touches views.
		bitmap = ViewUtils.createBitmapFromBytes(data);
		ViewUtils.runInHandlerThread(new Runnable() {

			public void run() {
				imageView.setImageBitmap(bitmap);

				updateImage();
				imageView.setVisibility(View.VISIBLE);
				button_save.setClickable(true);
				dismissProgress();
			}

		});
	}
}
