/*
 * Stand-in for the PayPal Mobile Payments Library (com.paypal.android), which no package registry
 * serves. It holds only what the two PayPal view classes of this project call; no payment is made.
 */
package com.paypal.android.c;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * A view whose background is the drawable set for its current state. A click is passed to its
 * listener.
 */
public class c extends TextView implements View.OnClickListener {
	public interface a {
		void a();
	}

	private final SparseArray<Drawable> drawables = new SparseArray<Drawable>();
	private int state;
	private a listener;

	public c(Context context) {
		super(context);
	}

	public void a(a clickListener) {
		listener = clickListener;
	}

	public void setDrawableForState(int forState, Drawable drawable) {
		drawables.put(forState, drawable);
		if (forState == state)
			setBackgroundDrawable(drawable);
	}

	public void setState(int newState) {
		state = newState;
		setBackgroundDrawable(drawables.get(newState));
	}

	public void onClick(View v) {
		if (listener != null)
			listener.a();
	}
}
