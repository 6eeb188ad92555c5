/*
 * Shrinks its text, when it is limited to one line, so the text fits the width. The size to shrink
 * from is kept in baseSize, and a fit runs again after each size, width or text change.
 */
package com.jalvedex.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that, when limited to one line, shrinks its text (down to half the size it was
 * given) until the text fits its width.
 */
public class DynamicTextView extends TextView {
	private float baseSize;

	public DynamicTextView(Context context) {
		super(context);
	}

	public DynamicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// baseSize records the requested size in pixels, so later fits start from it instead of
		// from a size already shrunk.
		baseSize = getTextSize();
		fit(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit(w);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fit(getWidth());
	}

	private void fit(int width) {
		// The width is 0 before layout, and multi-line text wraps instead, so in both cases
		// nothing is measured.
		if (width <= 0 || getMaxLines() != 1) {
			return;
		}
		if (baseSize <= 0) {
			baseSize = getTextSize();
		}
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = baseSize;
		paint.setTextSize(size);
		// The size drops one pixel at a time. With a base of 40px, it stops at the first size that
		// fits or at 20px, whichever comes first.
		while (size > baseSize / 2 && paint.measureText(text) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			// This calls super, so baseSize keeps the size that was asked for; the check above
			// skips a call when the size hasn't changed.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
