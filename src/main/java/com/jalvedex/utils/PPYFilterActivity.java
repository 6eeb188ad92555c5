/*
 * Loads a picture from the file path in the launching intent, scales it down to fit 960 by 960
 * pixels, and shows it in an ImageView. Each of thirteen buttons carries its zero-based index as a
 * tag. onClick turns that index into a ColorMatrix through filter, stores it in current and
 * previews it as the view's colour filter. save then draws current into a new bitmap, writes it as
 * a JPEG next to the source and finishes with the result.
 */
package com.jalvedex.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.jalvedex.base.RR;

import java.io.File;

/**
 * Photo filter screen. Shows the picture named by the "image" extra (a file path), lets the user
 * try the filters of buttons filterImageButton1 (the original) to filterImageButton13, and on OK
 * saves the filtered picture beside the original and returns its file URI in the "path" extra.
 */
public class PPYFilterActivity extends Activity implements View.OnClickListener {
	private static final int BUTTONS = 13;
	/**
	 * Pixel bound for both width and height of the decoded picture; the saved file has the decoded
	 * size, not the source's size.
	 */
	private static final int MAX_SIZE = 960;

	private File source;
	private Bitmap photo;
	private ImageView photoView;
	private ColorMatrix current;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(RR.layoutID("photo_filter"));
		String path = getIntent().getStringExtra("image");
		if (path != null) {
			source = new File(path);
			// A missing path or a file that can't be decoded leaves photo null, and the screen
			// cancels below.
			photo = ViewUtils.createScaledBitmap(getContentResolver(), Uri.fromFile(source), MAX_SIZE, MAX_SIZE, true);
		}
		if (photo == null) {
			LogUtils.w("no picture to filter: %s", path);
			setResult(RESULT_CANCELED);
			finish();
			// The return keeps the view setup below from running after finish.
			return;
		}
		photoView = (ImageView) ViewUtils.find(this, "filterPhotoCache");
		photoView.setImageBitmap(photo);
		for (int i = 1; i <= BUTTONS; i++) {
			View b = ViewUtils.find(this, "filterImageButton" + i);
			// Tags are zero-based: button 1 gets 0 (the original, no filter), and button 13 gets
			// 12, which falls to filter's default case.
			b.setTag(Integer.valueOf(i - 1));
			b.setOnClickListener(this);
		}
		ViewUtils.find(this, "filterbuttonok").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		ViewUtils.find(this, "filterbuttoncancel").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		current = filter(((Integer) v.getTag()).intValue());
		// Only the view's colour filter changes; photo itself stays unfiltered, so switching
		// filters never stacks them.
		photoView.setColorFilter(current == null ? null : new ColorMatrixColorFilter(current));
	}

	/**
	 * The colour transform of a button; 0, the original, has none.
	 */
	private static ColorMatrix filter(int index) {
		// Each matrix works on RGBA, with a fifth offset column in 0-255 units.
		ColorMatrix m = new ColorMatrix();
		switch (index) {
		case 0:
			return null;
		case 1: // black and white
			m.setSaturation(0);
			break;
		case 2: // sepia
			m.setSaturation(0);
			// postConcat applies the tint after the greyscale step, so a grey of 100 becomes red
			// 107, green 74 and blue 43.
			m.postConcat(scale(1.07f, 0.74f, 0.43f, 0));
			break;
		case 3: // vivid
			m.setSaturation(1.6f);
			break;
		case 4: // warm
			m.set(scale(1.15f, 1.0f, 0.85f, 0));
			break;
		case 5: // cool
			m.set(scale(0.85f, 1.0f, 1.15f, 0));
			break;
		case 6: // high contrast
			// A gain of 1.4 with offset -51 keeps mid-grey in place: 128 * 1.4 - 51 is about 128,
			// while 200 becomes 229 and 50 becomes 19.
			m.set(scale(1.4f, 1.4f, 1.4f, -51));
			break;
		case 7: // faded
			m.setSaturation(0.5f);
			m.postConcat(scale(0.8f, 0.8f, 0.8f, 40));
			break;
		case 8: // bright
			m.set(scale(1, 1, 1, 30));
			break;
		case 9: // dark
			m.set(scale(0.75f, 0.75f, 0.75f, 0));
			break;
		case 10: // negative
			// Each colour channel becomes 255 minus itself; alpha is unchanged.
			m.set(scale(-1, -1, -1, 255));
			break;
		case 11: // old photo
			m.setSaturation(0.3f);
			m.postConcat(scale(1.0f, 0.9f, 0.7f, 20));
			break;
		default: // hard black and white
			m.setSaturation(0);
			m.postConcat(scale(1.6f, 1.6f, 1.6f, -77));
			break;
		}
		return m;
	}

	private static ColorMatrix scale(float r, float g, float b, float offset) {
		// Gives each colour channel its own gain and adds the same offset to red, green and blue;
		// alpha passes through unchanged.
		return new ColorMatrix(new float[] {
				r, 0, 0, 0, offset,
				0, g, 0, 0, offset,
				0, 0, b, 0, offset,
				0, 0, 0, 1, 0});
	}

	private void save() {
		// With no filter chosen, the decoded bitmap is saved as it is.
		Bitmap out = photo;
		if (current != null) {
			out = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setColorFilter(new ColorMatrixColorFilter(current));
			// Drawing through a paint that carries the colour filter writes the preview's
			// transform into real pixels.
			new Canvas(out).drawBitmap(photo, 0, 0, paint);
		}
		// An existing file with this name is overwritten.
		File target = new File(source.getParentFile(), "filter_" + source.getName());
		if (IOUtils.saveBitmap(out, target, Bitmap.CompressFormat.JPEG, 90)) {
			// The result carries a file URI string, not a plain path.
			setResult(RESULT_OK, new Intent().putExtra("path", Uri.fromFile(target).toString()));
		} else {
			LogUtils.w("Failed to save filtered picture %s", target);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
