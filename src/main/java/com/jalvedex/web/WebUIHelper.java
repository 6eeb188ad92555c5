/*
 * Shows page-requested dialogs and keeps each one in a map from dialog to the web view it was
 * opened for. The show methods return null without an owner activity; otherwise they build the
 * dialog and pass it to track, which stores it, registers a dismiss listener that drops the entry,
 * and shows it. clear(view) closes one page's dialogs and clear() closes all of them.
 * PicturesDialog steps through a list of picture URLs, loading each from the web cache or fetching
 * it, and displays only the result of its latest request.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.WebAlertDialog;
import com.jalvedex.view.WebListDialogWrapper;
import com.jalvedex.view.WebMultipleInputView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the native dialogs that pages ask for (alert, selector, date picker, pictures, multi-line
 * input) and keeps them per web view, so they close with their page and with the controller.
 * Must be used on the main thread.
 */
public class WebUIHelper {
	/**
	 * Each key is a shown dialog and its value is the page it belongs to; clear(view) matches
	 * pages by identity, and entries leave the map through the dismiss listener or dismiss().
	 */
	private final HashMap<Dialog, PPYWebView> dialogs = new HashMap<Dialog, PPYWebView>();

	/**
	 * ctx: title, text, icon, buttons[], action and the view id "id" passed back to the page.
	 */
	public Dialog showAlert(PPYWebView view, JSONObject ctx) {
		Activity a = view.getOwnerActivity();
		if (a == null) {
			// Without an owner activity nothing is built, shown or tracked, so callers must accept
			// null.
			return null;
		}
		WebAlertDialog d = new WebAlertDialog(a);
		d.setWebView(view);
		d.setViewId(WebUtils.getJsonString(ctx, "id"));
		d.refreshWithCtx(ctx);
		return track(view, d);
	}

	/**
	 * ctx: title, options[], valueid, textid, action (see WebListDialogWrapper).
	 */
	public Dialog showSelector(PPYWebView view, JSONObject ctx) {
		Activity a = view.getOwnerActivity();
		if (a == null) {
			return null;
		}
		CustomDialog d = new CustomDialog(a);
		new WebListDialogWrapper(d, view, ctx);
		return track(view, d);
	}

	/**
	 * ctx: title, value "yyyy-mm-dd" (today when absent), valueid and action, used as the selector
	 * uses them: valueid='yyyy-mm-dd' and action('yyyy-mm-dd').
	 */
	public Dialog showDatePicker(final PPYWebView view, final JSONObject ctx) {
		Activity a = view.getOwnerActivity();
		if (a == null) {
			return null;
		}
		// Starts from the current date; a value splitting into anything other than three parts
		// leaves it unchanged, and the month part is reduced by one because Calendar months start
		// at 0, so part 3 becomes Calendar month 2.
		Calendar c = Calendar.getInstance();
		String value = WebUtils.getJsonString(ctx, "value");
		if (LangUtils.isNotEmpty(value)) {
			String[] parts = value.split("-");
			if (parts.length == 3) {
				c.set(LangUtils.intValue(parts[0], c.get(Calendar.YEAR)), LangUtils.intValue(parts[1], 1) - 1,
						LangUtils.intValue(parts[2], 1));
			}
		}
		DatePickerDialog d = new DatePickerDialog(a, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				// The picker gives a 0-based month, so it is raised by one before zero-padding;
				// year 5, month index 0 and day 7 format as 0005-01-07.
				String date = LangUtils.format("%04d-%02d-%02d", year, month + 1, day);
				String valueId = WebUtils.getJsonString(ctx, "valueid");
				String action = WebUtils.getJsonString(ctx, "action");
				if (LangUtils.isNotEmpty(valueId)) {
					// The value field is assigned before the action is called, both with the same
					// date string.
					view.callJS(LangUtils.format("%s='%s'", valueId, date));
				}
				if (LangUtils.isNotEmpty(action)) {
					view.callJS(LangUtils.format("%s('%s')", action, date));
				}
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		String title = WebUtils.getJsonString(ctx, "title");
		// A null title leaves the picker's own title in place.
		if (title != null) {
			d.setTitle(title);
		}
		return track(view, d);
	}

	/**
	 * ctx: pictures[] (URLs, relative to the page) and index (the first shown). A tap shows the next
	 * picture.
	 */
	public Dialog showPictures(PPYWebView view, JSONObject ctx) {
		Activity a = view.getOwnerActivity();
		JSONArray pictures = WebUtils.getJsonArray(ctx, "pictures");
		// An empty or missing list shows nothing, so PicturesDialog always has at least one
		// picture.
		if (a == null || pictures == null || pictures.length() == 0) {
			return null;
		}
		PicturesDialog d = new PicturesDialog(a, view, pictures);
		d.showPicture(WebUtils.getJsonInt(ctx, "index", 0));
		return track(view, d);
	}

	/**
	 * ctx: title, initValue, actionbtn, attach, action, lcid, callback, id (see
	 * WebMultipleInputView).
	 */
	public Dialog showMultipleLineInput(PPYWebView view, JSONObject ctx) {
		Activity a = view.getOwnerActivity();
		if (a == null) {
			return null;
		}
		WebMultipleInputView d = new WebMultipleInputView(a);
		d.setWebView(view);
		d.configureWithJson(ctx);
		return track(view, d);
	}

	/**
	 * Closes the dialogs opened for view.
	 */
	public void clear(PPYWebView view) {
		// The keys are copied first because dismiss removes entries from the map during the loop.
		for (Dialog d : new ArrayList<Dialog>(dialogs.keySet())) {
			if (dialogs.get(d) == view) {
				dismiss(d);
			}
		}
	}

	/**
	 * Closes every dialog.
	 */
	public void clear() {
		for (Dialog d : new ArrayList<Dialog>(dialogs.keySet())) {
			dismiss(d);
		}
		dialogs.clear();
	}

	private void dismiss(Dialog d) {
		// The entry is removed before dismissing, so it is gone even if dismiss throws.
		dialogs.remove(d);
		try {
			d.dismiss();
		} catch (Exception e) {
			LogUtils.w("Failed to dismiss dialog: %s", e);
		}
	}

	private Dialog track(PPYWebView view, final Dialog d) {
		dialogs.put(d, view);
		// Keeps the map in step when the user closes the dialog rather than clear.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogs.remove(d);
			}
		});
		d.show();
		return d;
	}

	/**
	 * One picture at a time, loaded from the web cache or fetched.
	 */
	private static final class PicturesDialog extends CustomDialog implements UrlRequest.RequestDelegate, View.OnClickListener {
		private final PPYWebView view;
		private final JSONArray pictures;
		private final ImageView imageView;
		private UrlRequest request;
		private int index;

		PicturesDialog(Activity a, PPYWebView view, JSONArray pictures) {
			super(a);
			this.view = view;
			this.pictures = pictures;
			imageView = new ImageView(a);
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(this);
			setView(imageView);
		}

		void showPicture(int i) {
			// An out-of-range index falls back to 0; with 3 pictures, i = 5 shows the first one,
			// titled 1/3.
			index = (i < 0 || i >= pictures.length()) ? 0 : i;
			setTitle(LangUtils.format("%d/%d", index + 1, pictures.length()));
			// The old image is cleared and the earlier request cancelled so a slow earlier picture
			// cannot show under the new title.
			imageView.setImageDrawable(null);
			cancelRequest();
			UrlRequest req = new UrlRequest();
			req.setDelegate(this);
			// The entry is resolved against the page's URL; an fd means a cache hit, otherwise a
			// non-null request URL means the picture can be fetched.
			CacheFileDescriptor fd = CacheManagerBase.getWebCache().fdFromPapayaUri(pictures.optString(index), view.getPapayaURL(), req);
			if (fd != null) {
				imageView.setImageBitmap(ViewUtils.bitmapFromFD(fd));
			} else if (req.getUrl() != null) {
				req.setCacheable(true);
				request = req;
				req.start(true);
			} else {
				LogUtils.w("invalid picture %s", pictures.optString(index));
			}
		}

		private void cancelRequest() {
			if (request != null) {
				// The delegate is detached before cancelling so no callback arrives for this
				// request.
				request.setDelegate(null);
				request.cancel();
				request = null;
			}
		}

		@Override
		public void onClick(View v) {
			if (pictures.length() > 1) {
				// Wraps around: with 3 pictures, a tap on index 2 shows index 0; a single picture
				// ignores taps.
				showPicture((index + 1) % pictures.length());
			}
		}

		@Override
		public void dismiss() {
			cancelRequest();
			super.dismiss();
		}

		@Override
		public void requestFailed(UrlRequest r, int statusCode) {
			LogUtils.w("Failed to load picture %s, %d", r.getUrl(), statusCode);
		}

		@Override
		public void requestFinished(final UrlRequest r) {
			final Bitmap b = r.getBitmap();
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					// Applied on the main thread, where request is changed, and only when r is
					// still the current request, so a superseded fetch is dropped.
					if (r == request) {
						request = null;
						imageView.setImageBitmap(b);
					}
				}
			});
		}
	}
}
