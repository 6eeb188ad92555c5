/*
 * Static helpers for Android UI code. They convert density-independent sizes to pixels, find views
 * by resource name through RR, and run work on the main thread through one shared Handler. They
 * also show toasts and dialogs, launch camera, gallery and store intents, and decode, scale and
 * reshape bitmaps. DENSITY and TMP_PHOTO_URI are shared mutable state: rp reads DENSITY, and both
 * camera helpers use TMP_PHOTO_URI, so startCameraActivity has to run before getCameraBitmap reads
 * the picture back. The dialog and toast helpers go through runInHandlerThread, so they can be
 * called from any thread.
 */
package com.jalvedex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.registration.RegistrationDialog;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * View, bitmap and main-thread helpers. Sizes in the code are written in density-independent
 * units and turned into pixels with rp.
 */
public class ViewUtils {
	/**
	 * Display density used by rp; SocialInternalBase sets it from the application context.
	 */
	public static float DENSITY = Resources.getSystem().getDisplayMetrics().density;

	/**
	 * Where startCameraActivity asks the camera to write its picture.
	 */
	public static Uri TMP_PHOTO_URI = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "ppy_tmp_photo.jpg"));

	/**
	 * Bound to the main looper when the class loads, so posted tasks run on the UI thread
	 * whichever thread first touches ViewUtils.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private ViewUtils() {
	}

	/**
	 * Takes the density from the application context, for code that runs without the SDK's setup.
	 */
	public static void initialize() {
		Context ctx = Papaya.getApplicationContext();
		if (ctx != null) {
			// Replaces the density read from Resources.getSystem() at class load; a null context
			// keeps the old value.
			DENSITY = ctx.getResources().getDisplayMetrics().density;
		}
	}

	public static int rp(int dp) {
		// Rounds to the nearest pixel: 15 dp at density 1.5 is 22.5, which rounds to 23 px.
		return Math.round(dp * DENSITY);
	}

	public static int rp(Context ctx, int dp) {
		// Uses the context's own density instead of the shared DENSITY.
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	public static View find(View parent, String idName) {
		// findViewById gives null when no view under parent has the id.
		return parent.findViewById(RR.id(idName));
	}

	public static View find(Activity activity, String idName) {
		return activity.findViewById(RR.id(idName));
	}

	public static boolean isMainThread() {
		// True only on the thread whose looper is the main looper; a thread without a looper gets
		// null and so false.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Runs the task at once when already on the main thread, otherwise posts it there.
	 */
	public static void runInHandlerThread(Runnable r) {
		if (isMainThread()) {
			// Runs inline, so the task finishes before the caller goes on.
			r.run();
		} else {
			handler.post(r);
		}
	}

	/**
	 * Always queues the task on the main thread, so it runs after the current one returns.
	 */
	public static void runInHandlerThreadDelay(Runnable r) {
		// Unlike runInHandlerThread, this never runs inline, even when called on the main thread.
		handler.post(r);
	}

	public static void post(Runnable r) {
		handler.post(r);
	}

	public static void postDelayed(Runnable r, long delayMillis) {
		handler.postDelayed(r, delayMillis);
	}

	/**
	 * Shows a toast with the application context; callable from any thread.
	 */
	public static void showToast(final String text, final int duration) {
		// A toast has to be made on a looper thread, so callers off the main thread are posted
		// there.
		runInHandlerThread(new Runnable() {
			public void run() {
				// The context is looked up when the task runs, not when it is posted.
				Context ctx = Papaya.getApplicationContext();
				if (ctx == null) {
					LogUtils.w("no context for toast: %s", text);
					return;
				}
				Toast.makeText(ctx, text, duration).show();
			}
		});
	}

	public static void showConnectionErrorAlert(Context ctx) {
		showConnectionErrorAlert(ctx, Papaya.getString("connection_fail"));
	}

	public static void showConnectionErrorAlert(final Context ctx, final String msg) {
		runInHandlerThread(new Runnable() {
			public void run() {
				try {
					// A finishing activity can't host a dialog, so the alert is dropped.
					if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
						return;
					}
					new CustomDialog.Builder(ctx).setMessage(msg)
							.setPositiveButton(Papaya.getString("alert_button_ok"), null).show();
				} catch (Exception e) {
					LogUtils.w(e, "Failed to show connection error");
				}
			}
		});
	}

	/**
	 * Asks the user to register or log in; the delegate hears the outcome (5 when skipped).
	 * skippable tells whether the caller goes on without an account.
	 */
	public static void showRegister(final Context ctx, final int source, final boolean skippable,
			final RegistrationDialog.PPYRegisterDelegate delegate) {
		runInHandlerThread(new Runnable() {
			public void run() {
				// only a guest (casual) account is asked to register; any other goes straight on
				if (!SocialSessionInternal.getInstance().isCasual()) {
					// An account that isn't a guest is reported as REGISTERED without any dialog;
					// the delegate may be null.
					if (delegate != null) {
						delegate.onRegisterFinish(RegistrationDialog.REGISTERED);
					}
					return;
				}
				try {
					new RegistrationDialog(ctx, source, skippable, delegate).show();
				} catch (Exception e) {
					// If the dialog can't be shown, the delegate is told SKIPPED, so it still
					// hears an outcome.
					LogUtils.e(e, "Failed to show registration");
					if (delegate != null) {
						delegate.onRegisterFinish(RegistrationDialog.SKIPPED);
					}
				}
			}
		});
	}

	/**
	 * The charge screen: tells how many papayas are missing for the item. No charging service is
	 * available here, so nothing is bought.
	 */
	public static void showCharge(final Activity activity, final String name, final int unitPrice,
			final int amount, final int credit) {
		runInHandlerThread(new Runnable() {
			public void run() {
				// Number of papayas missing: price 10, amount 3 and credit 12 give 18; the value
				// is zero or negative when the credit covers the cost.
				int need = unitPrice * amount - credit;
				LogUtils.w("charge unavailable: %s x%d, %d papayas missing", name, amount, need);
				try {
					new CustomDialog.Builder(activity).setTitle(Papaya.getString("dlg_title_charge"))
							.setMessage(LangUtils.format("%s %s\n%s %d", Papaya.getString("charge_itemToBuy"), name,
									Papaya.getString("charge_needToCharge"), need))
							.setPositiveButton(Papaya.getString("alert_button_ok"), null).show();
				} catch (Exception e) {
					LogUtils.w(e, "Failed to show charge");
				}
			}
		});
	}

	/**
	 * Opens the store page of a package, in the store app when one is installed.
	 */
	public static void openMarketPriority(String packageName) {
		Context ctx = Papaya.getApplicationContext();
		// The configured format is used only when it contains %s, so there is a place for the
		// package name; otherwise a market: URI is built.
		String link = PapayaConfigBase.MARKET_LINK_FORMAT != null && PapayaConfigBase.MARKET_LINK_FORMAT.contains("%s")
				? LangUtils.format(PapayaConfigBase.MARKET_LINK_FORMAT, packageName)
				: "market://details?id=" + packageName;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// The application context isn't an activity, so NEW_TASK is required to start an activity
		// from it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (SysUtils.supportMarket()) {
			// Setting the package sends the view intent only to the store app; without it, any app
			// that handles market: links can answer.
			i.setPackage(SysUtils.MARKET_PACKAGE_NAME);
		}
		try {
			ctx.startActivity(i);
		} catch (ActivityNotFoundException e) {
			LogUtils.w("no market for %s", link);
			// With no store handler, falls back to the web page for the same package.
			Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				ctx.startActivity(web);
			} catch (ActivityNotFoundException e2) {
				LogUtils.w("no browser for %s", packageName);
			}
		}
	}

	public static void openExternalUri(Activity activity, String uri) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		try {
			if (activity != null) {
				activity.startActivity(i);
			} else {
				// Starting from the application context needs NEW_TASK; starting from an activity
				// joins that activity's task instead.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Papaya.getApplicationContext().startActivity(i);
			}
		} catch (Exception e) {
			// Any exception is caught, including an unparsable URI or one that no app handles.
			LogUtils.w(e, "Failed to open %s", uri);
		}
	}

	/**
	 * The context itself when it is an activity, else the activity in front (may be null).
	 */
	@CheckForNull
	public static Activity contextAsActivity(Context ctx) {
		if (ctx instanceof Activity) {
			return (Activity) ctx;
		}
		return PPYActivityManager.getActiveActivity();
	}

	public static int getOrientation(Activity activity) {
		// A null activity falls back to the application context's configuration.
		Context ctx = activity != null ? activity : Papaya.getApplicationContext();
		return ctx.getResources().getConfiguration().orientation;
	}

	public static int toGravity(String name, int def) {
		// Matching ignores case: toGravity("Bottom", 0) gives Gravity.BOTTOM, while null and
		// unknown names give def.
		if ("top".equalsIgnoreCase(name)) {
			return Gravity.TOP;
		} else if ("bottom".equalsIgnoreCase(name)) {
			return Gravity.BOTTOM;
		} else if ("center".equalsIgnoreCase(name)) {
			return Gravity.CENTER;
		} else if ("left".equalsIgnoreCase(name)) {
			return Gravity.LEFT;
		} else if ("right".equalsIgnoreCase(name)) {
			return Gravity.RIGHT;
		}
		return def;
	}

	@CheckForNull
	public static WindowManager getWindowManager(Context ctx) {
		// A null context gives null instead of throwing.
		return ctx == null ? null : (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Slides in from the edge the gravity names; a centred view fades in.
	 */
	public static Animation makeSlideAnimation(int gravity) {
		float fromX = 0, fromY = 0;
		int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		// Vertical gravity is checked first, so TOP|LEFT slides in from above.
		if (vertical == Gravity.TOP) {
			// A RELATIVE_TO_SELF value of -1 starts the view one full height above its final
			// position.
			fromY = -1;
		} else if (vertical == Gravity.BOTTOM) {
			fromY = 1;
		} else if (horizontal == Gravity.LEFT) {
			fromX = -1;
		} else if (horizontal == Gravity.RIGHT) {
			fromX = 1;
		} else {
			return new AlphaAnimation(0, 1);
		}
		return new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0);
	}

	public static void addView(ViewGroup parent, View child) {
		addView(parent, child, false);
	}

	/**
	 * Moves the child into parent, taking it out of any other parent first. A child already in
	 * parent stays where it is, or goes on top when toFront is set.
	 */
	public static void addView(ViewGroup parent, View child, boolean toFront) {
		if (parent == null || child == null) {
			LogUtils.w("addView: parent %s, child %s", parent, child);
			return;
		}
		// Checked before any removal, so a child that is already in place isn't taken out and
		// added again.
		if (child.getParent() == parent) {
			if (toFront) {
				parent.bringChildToFront(child);
			}
			return;
		}
		// A view can have only one parent, and addView throws if the child is still attached
		// somewhere else.
		removeFromSuperView(child);
		// Added last, so it draws above the earlier children.
		parent.addView(child);
	}

	public static void removeFromSuperView(View v) {
		if (v != null) {
			ViewParent p = v.getParent();
			// A parent that isn't a ViewGroup is left alone.
			if (p instanceof ViewGroup) {
				((ViewGroup) p).removeView(v);
			}
		}
	}

	/**
	 * Returns false when the camera can't be started.
	 */
	public static boolean startCameraActivity(Activity activity, int requestCode) {
		try {
			File f = new File(TMP_PHOTO_URI.getPath());
			// Deleting the old file lets getCameraBitmap tell a new picture from an old one by
			// whether the file exists and is non-empty.
			f.delete();
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full picture to this file.
			i.putExtra(MediaStore.EXTRA_OUTPUT, TMP_PHOTO_URI);
			// An exception here, such as when no camera app is present, becomes false.
			activity.startActivityForResult(i, requestCode);
			return true;
		} catch (Exception e) {
			LogUtils.w(e, "Failed to start camera");
			return false;
		}
	}

	/**
	 * Returns false when the gallery can't be started.
	 */
	public static boolean startGalleryActivity(Activity activity, int requestCode) {
		try {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			activity.startActivityForResult(i, requestCode);
			return true;
		} catch (Exception e) {
			LogUtils.w(e, "Failed to start gallery");
			return false;
		}
	}

	/**
	 * The camera's picture, from TMP_PHOTO_URI or else the thumbnail in the result, scaled to fit
	 * width x height.
	 */
	@CheckForNull
	public static Bitmap getCameraBitmap(Activity activity, Intent data, int width, int height, boolean filter) {
		File f = new File(TMP_PHOTO_URI.getPath());
		// An empty file counts as missing, so the other sources are tried.
		if (f.exists() && f.length() > 0) {
			return createScaledBitmap(activity.getContentResolver(), TMP_PHOTO_URI, width, height, filter);
		}
		if (data != null && data.getExtras() != null) {
			Object o = data.getExtras().get("data");
			if (o instanceof Bitmap) {
				// The thumbnail is already decoded, so it is only shrunk to fit, never enlarged.
				return fit((Bitmap) o, width, height, filter);
			}
		}
		if (data != null && data.getData() != null) {
			// Last source: an image URI in the result, decoded the same way as the temporary file.
			return createScaledBitmap(activity.getContentResolver(), data.getData(), width, height, filter);
		}
		return null;
	}

	/**
	 * Decodes the image at uri, subsampled and scaled to fit width x height, keeping its shape.
	 */
	@CheckForNull
	public static Bitmap createScaledBitmap(ContentResolver resolver, Uri uri, int width, int height, boolean filter) {
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the image size and allocates no pixels.
			o.inJustDecodeBounds = true;
			in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, o);
			// The size pass uses up the stream, so it is closed here and reopened for the real
			// decode.
			IOUtils.close(in);
			int sample = 1;
			// Doubles the sample while half the current size still covers the target: 4000x3000
			// into 960x960 goes from 1 to 2 (2000x1500) and stops there, because 3000/4 = 750 is
			// below 960.
			while (o.outWidth / (sample * 2) >= width && o.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			// A fresh Options object clears inJustDecodeBounds and sets only the sample size.
			o = new BitmapFactory.Options();
			o.inSampleSize = sample;
			in = resolver.openInputStream(uri);
			// fit then shrinks the subsampled bitmap to fit exactly inside the box.
			return fit(BitmapFactory.decodeStream(in, null, o), width, height, filter);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to decode %s", uri);
			return null;
		} finally {
			// Closes the second stream; the first one was closed after the size pass.
			IOUtils.close(in);
		}
	}

	private static Bitmap fit(Bitmap bm, int width, int height, boolean filter) {
		// A bitmap that already fits inside the box comes back unchanged; fit only shrinks.
		if (bm == null || (bm.getWidth() <= width && bm.getHeight() <= height)) {
			return bm;
		}
		// The smaller ratio keeps the shape: 2000x1500 into 960x960 uses 0.48, which gives
		// 960x720.
		float scale = Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight());
		// Each side is kept at least 1 pixel, so an extreme ratio can't produce a zero-sized
		// bitmap.
		Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
				Math.max(1, Math.round(bm.getHeight() * scale)), filter);
		if (scaled != bm) {
			// The input is recycled once a separate bitmap exists, so it can't be used after fit
			// returns.
			bm.recycle();
		}
		return scaled;
	}

	@CheckForNull
	public static Bitmap createScaledBitmap(Bitmap bm, int width, int height) {
		if (bm == null) {
			return null;
		}
		// Unlike fit, this stretches to exactly width x height (at least 1 pixel each) and doesn't
		// recycle the source.
		return Bitmap.createScaledBitmap(bm, Math.max(1, width), Math.max(1, height), true);
	}

	@CheckForNull
	public static byte[] compressBitmap(Bitmap bm, Bitmap.CompressFormat format, int quality) {
		if (bm == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(format, quality, out);
		return out.toByteArray();
	}

	@CheckForNull
	public static Bitmap createBitmapFromBytes(byte[] data) {
		// Null or empty data gives null without calling the decoder.
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (OutOfMemoryError e) {
			LogUtils.w("out of memory decoding %d bytes", data.length);
			return null;
		}
	}

	@CheckForNull
	public static Bitmap bitmapFromFD(CacheFileDescriptor fd) {
		if (fd == null) {
			return null;
		}
		// decode closes the stream opened here.
		return decode(fd.openInput());
	}

	@CheckForNull
	public static Bitmap bitmapFromFD(PPYFileDescriptor fd, AssetManager assets) {
		if (fd == null) {
			return null;
		}
		return decode(fd.openInput(assets));
	}

	private static Bitmap decode(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} catch (OutOfMemoryError e) {
			LogUtils.w("out of memory decoding a bitmap");
			return null;
		} finally {
			// The stream is always closed, including when the decoder returns null for data it
			// can't read.
			IOUtils.close(in);
		}
	}

	@CheckForNull
	public static Drawable drawableFromFD(CacheFileDescriptor fd) {
		Bitmap bm = bitmapFromFD(fd);
		// Built with the application's resources so the drawable uses the app's display density.
		return bm == null ? null : new BitmapDrawable(Papaya.getApplicationContext().getResources(), bm);
	}

	/**
	 * Decodes drawable name (without the ppy_ prefix).
	 */
	@CheckForNull
	public static Bitmap bitmapFromRes(Context ctx, String name) {
		return BitmapFactory.decodeResource(ctx.getResources(), RR.drawableID(name));
	}

	@CheckForNull
	public static Bitmap bitmapRotate(Bitmap bm, int degrees) {
		if (bm == null) {
			return null;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		// createBitmap sizes the result to the rotated bounds, so a 90-degree turn makes 200x100
		// into 100x200.
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}

	@CheckForNull
	public static Bitmap drawableToBitmap(Drawable d) {
		if (d == null) {
			return null;
		}
		// The drawable's own bitmap is returned, not a copy, so changing it changes the drawable
		// too.
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			return ((BitmapDrawable) d).getBitmap();
		}
		// Drawables with no intrinsic size report -1, which is clamped here to a 1x1 bitmap.
		int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		d.setBounds(0, 0, w, h);
		d.draw(c);
		return bm;
	}

	@CheckForNull
	public static Bitmap getRoundedCornerBitmap(Bitmap bm, int radius) {
		if (bm == null) {
			return null;
		}
		Path path = new Path();
		// Equal x and y radii give circular corners.
		path.addRoundRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), radius, radius, Path.Direction.CW);
		return clip(bm, path);
	}

	/**
	 * Rounds the left corners: mode 1 the top-left only, mode 2 the bottom-left only, any other
	 * mode both.
	 */
	@CheckForNull
	public static Bitmap getLeftRoundedCornerBitmap(Bitmap bm, int radius, int mode) {
		if (bm == null) {
			return null;
		}
		// Mode 2 sets the top-left radius to zero, and mode 1 sets the bottom-left radius to zero.
		float tl = mode == 2 ? 0 : radius;
		float bl = mode == 1 ? 0 : radius;
		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()),
				new float[] {tl, tl, 0, 0, 0, 0, bl, bl}, Path.Direction.CW);
		return clip(bm, path);
	}

	/**
	 * Crops the centre of the bitmap to a circle inside a white ring border pixels wide.
	 */
	@CheckForNull
	public static Bitmap circleBitmap(Bitmap bm, int border) {
		if (bm == null) {
			return null;
		}
		// The square's side is the shorter edge: 300x200 gives 200, cropped from x 50 to 250.
		int size = Math.min(bm.getWidth(), bm.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float r = size / 2f;
		// The opaque circle is drawn first, as the mask that SRC_IN needs.
		c.drawCircle(r, r, r, paint);
		// SRC_IN keeps source pixels only where the destination is already opaque, which here
		// means inside the circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bm.getWidth() - size) / 2, top = (bm.getHeight() - size) / 2;
		c.drawBitmap(bm, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		if (border > 0) {
			Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
			ring.setStyle(Paint.Style.STROKE);
			ring.setStrokeWidth(border);
			ring.setColor(Color.WHITE);
			// A stroke is centred on its path, so a radius of r - border/2 keeps the whole ring
			// inside the bitmap.
			c.drawCircle(r, r, r - border / 2f, ring);
		}
		return out;
	}

	private static Bitmap clip(Bitmap bm, Path path) {
		// A new ARGB bitmap starts fully transparent, so pixels outside the path stay clear.
		Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		c.drawPath(path, paint);
		// Same mask-then-SRC_IN order as circleBitmap, with the filled path as the mask.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(bm, 0, 0, paint);
		return out;
	}
}
