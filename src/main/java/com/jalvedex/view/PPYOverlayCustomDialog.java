/*
 * Inflates the custom_dialog layout into itself, looks up its parts by id name, and shows itself
 * as a separate wrap-sized window added to the WindowManager with the content behind it dimmed.
 * Callers set the texts, a custom view and the button listeners first. show() then hides every
 * part that has nothing to show and attaches the window, and hide() detaches it. Any part may be
 * missing from the layout, so every use of a part is guarded against null.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

/**
 * A dialog built from the custom_dialog layout that shows itself as a window of its own through
 * the WindowManager, so it needs no activity of its own. Buttons don't close it: their listeners
 * call hide(). Which parts show is decided in show() from the current texts and view.
 */
public class PPYOverlayCustomDialog extends FrameLayout {
	/**
	 * button is -1 for positive, -2 for negative and -3 for neutral, the same values as
	 * DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL.
	 */
	public interface OnClickListener {
		void onClick(PPYOverlayCustomDialog dlg, int button);
	}

	protected WindowManager wm;
	protected int gravity = Gravity.CENTER;
	protected float alpha = 1.0f;
	private boolean cancelable = true;
	private View customView;
	private TextView titleView, messageView;
	private FrameLayout customContent;
	private Button positiveButton, neutralButton, negativeButton;
	private OnClickListener positiveListener, neutralListener, negativeListener;

	/**
	 * One listener serves all three buttons and tells them apart by identity; a click on a button
	 * whose listener is null does nothing.
	 */
	private final View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == positiveButton && positiveListener != null) {
				positiveListener.onClick(PPYOverlayCustomDialog.this, -1);
			} else if (v == negativeButton && negativeListener != null) {
				negativeListener.onClick(PPYOverlayCustomDialog.this, -2);
			} else if (v == neutralButton && neutralListener != null) {
				neutralListener.onClick(PPYOverlayCustomDialog.this, -3);
			}
		}
	};

	public PPYOverlayCustomDialog(Context context) {
		super(context);
		wm = ViewUtils.getWindowManager(context);
		inflate(context, RR.layoutID("custom_dialog"), this);
		titleView = f("dialog_title");
		messageView = f("dialog_message");
		customContent = f("dialog_custom_content");
		positiveButton = f("dialog_button_positive");
		neutralButton = f("dialog_button_neutral");
		negativeButton = f("dialog_button_negative");
		for (Button b : new Button[] {positiveButton, neutralButton, negativeButton}) {
			if (b != null) {
				b.setOnClickListener(buttonListener);
			}
		}
		setVisible(f("dialog_close_btn"), false);
		// Without focusability in touch mode, requestFocus in show() would not take focus on a
		// touch screen, and BACK would not reach dispatchKeyEvent.
		setFocusableInTouchMode(true);
	}

	/**
	 * Casts to whatever type the caller assigns; a missing id gives null plus a warning, and a
	 * view of the wrong type throws ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T f(String idName) {
		View v = findViewById(RR.id(idName));
		if (v == null) {
			LogUtils.w("can't find view with id %s", idName);
		}
		return (T) v;
	}

	private static void setVisible(View v, boolean visible) {
		if (v != null) {
			v.setVisibility(visible ? VISIBLE : GONE);
		}
	}

	public void setTitle(int resId) {
		setTitle(getContext().getText(resId));
	}

	public void setTitle(CharSequence title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public void setMessage(int resId) {
		if (messageView != null) {
			messageView.setText(resId);
		}
	}

	/**
	 * Puts view into the custom area, replacing what was there; null empties it.
	 */
	public void setView(View view) {
		// customView is kept even when the layout has no custom area, so updateVisibility still
		// hides the message area for it.
		customView = view;
		if (customContent != null) {
			customContent.removeAllViews();
			if (view != null) {
				// A view that still has a parent can't be added to another, so it is detached
				// first.
				ViewUtils.removeFromSuperView(view);
				customContent.addView(view);
			}
		}
	}

	/**
	 * A cancelable dialog hides on BACK.
	 */
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setPositiveButton(CharSequence text, Drawable background, OnClickListener listener) {
		positiveListener = listener;
		setButton(positiveButton, text, background);
	}

	public void setNegativeButton(CharSequence text, Drawable background, OnClickListener listener) {
		negativeListener = listener;
		setButton(negativeButton, text, background);
	}

	public void setNegativeButton(CharSequence text, OnClickListener listener) {
		setNegativeButton(text, null, listener);
	}

	private void setButton(Button b, CharSequence text, Drawable background) {
		if (b != null) {
			b.setText(text);
			if (background != null) {
				b.setBackgroundDrawable(background);
			}
		}
	}

	/**
	 * Shows the custom area when a view is set, else the message area when there is a message;
	 * shows each button with a text, and the button bar when any has one.
	 */
	protected void updateVisibility() {
		if (titleView != null) {
			View titleArea = f("dialog_title_content");
			setVisible(titleArea != null ? titleArea : titleView, !LangUtils.isEmpty(titleView.getText()));
		}
		setVisible(customContent, customView != null);
		View content = f("dialog_content");
		boolean hasMessage = messageView != null && !LangUtils.isEmpty(messageView.getText());
		// Example: with both a custom view and a message set, the custom area shows and the
		// message area is hidden; with neither set, both are hidden.
		setVisible(content != null ? content : messageView, customView == null && hasMessage);
		boolean anyButton = false;
		for (Button b : new Button[] {positiveButton, neutralButton, negativeButton}) {
			if (b != null) {
				boolean has = !LangUtils.isEmpty(b.getText());
				setVisible(b, has);
				anyButton |= has;
			}
		}
		setVisible(f("dialog_button_content"), anyButton);
	}

	public void show() {
		// Visibility is refreshed before the attached check, so calling show() again while the
		// dialog is showing applies changed texts or a new view without adding the window a second
		// time.
		updateVisibility();
		if (getParent() != null || wm == null) {
			return;
		}
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = gravity;
		lp.alpha = alpha;
		lp.format = PixelFormat.TRANSLUCENT;
		lp.windowAnimations = android.R.style.Animation_Dialog;
		// FLAG_DIM_BEHIND with dimAmount 0.4 darkens whatever lies behind the window, on a scale
		// where 0 is no dimming and 1 is black.
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.4f;
		// Inside an activity the window belongs to it; otherwise it floats over other apps.
		lp.type = getContext() instanceof Activity ? WindowManager.LayoutParams.TYPE_APPLICATION
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		try {
			wm.addView(this, lp);
			requestFocus();
		} catch (Exception e) {
			LogUtils.w(e, "Failed to show overlay dialog");
		}
	}

	public void hide() {
		// Only an attached dialog is removed, so calling hide() on a hidden dialog does nothing.
		if (getParent() != null && wm != null) {
			wm.removeView(this);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the down and the up event of BACK are consumed, so neither reaches other handlers,
		// and the dialog hides only on the up; a non-cancelable dialog passes BACK on.
		if (cancelable && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				hide();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
