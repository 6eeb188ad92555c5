/*
 * A bold, white, single-line, centred text on the badge drawable, hidden until setBadgeValue gets
 * non-empty text. Every constructor runs setup, so the style applies whether the view is built in
 * code or inflated.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LangUtils;

/**
 * The red count badge. An empty or null value hides it.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
		setup();
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		setBackgroundDrawable(Papaya.getDrawable("badge_number"));
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(12);
		setSingleLine(true);
		// INVISIBLE keeps the badge's layout space, so showing or hiding it doesn't move the views
		// next to it.
		setVisibility(INVISIBLE);
	}

	public void setBadgeValue(String value) {
		setText(value);
		setVisibility(LangUtils.isEmpty(value) ? INVISIBLE : VISIBLE);
	}
}
