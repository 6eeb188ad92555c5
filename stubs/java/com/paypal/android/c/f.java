/*
 * Stand-in for the PayPal Mobile Payments Library (com.paypal.android), which no package registry
 * serves. It holds only what the two PayPal view classes of this project call; no payment is made.
 */
package com.paypal.android.c;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical section with a state (0 collapsed, 1 expanded) that tells its listener when the state
 * changes. It shows focus as selection.
 */
public class f extends LinearLayout implements View.OnFocusChangeListener {
	public interface a {
		void a(f sender, int state);
	}

	protected int d;
	private a listener;

	public f(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void a(a stateListener) {
		listener = stateListener;
	}

	public void a(int state) {
		d = state;
		if (listener != null)
			listener.a(this, state);
	}

	public void onFocusChange(View v, boolean hasFocus) {
		setSelected(hasFocus);
	}
}
