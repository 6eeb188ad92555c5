/*
 * Shows two views from the PayPal library inside Robolectric activities and drives them by clicks.
 * find walks a view tree depth-first, so the tests can reach child views by type.
 */
package com.jalvedex.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.widget.h;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The two PayPal library views of the first commit, shown over the stand-ins of the library. */
@RunWith(RobolectricTestRunner.class)
public class PayPalViewsTest {
	/**
	 * Returns v itself when it matches, otherwise the first match in depth-first child order, or
	 * null when there is none.
	 */
	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	@Test
	public void fatalErrorViewShowsTheErrorAndOkEndsThePaymentFailed() {
		PayPalActivity act = Robolectric.buildActivity(PayPalActivity.class).setup().get();
		com.paypal.android.MEP.a.b view = new com.paypal.android.MEP.a.b(act,
				new Intent().putExtra("FATAL_ERROR_MESSAGE", "Card declined"));
		act.setContentView(view);
		// The view of type h must show the message from FATAL_ERROR_MESSAGE. Clicking the view of
		// type com.paypal.android.c.a must finish the activity with RESULT_FIRST_USER and return
		// the same text as ERROR_MESSAGE.
		assertEquals("Card declined", find(view, h.class).getText().toString());
		find(view, com.paypal.android.c.a.class).performClick();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(act).getResultCode());
		assertEquals("Card declined", shadowOf(act).getResultIntent().getStringExtra("ERROR_MESSAGE"));
	}

	@Test
	public void expandableRowShowsItsDetailOnClickAndHidesItOnTheNext() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		com.paypal.android.c.b row = new com.paypal.android.c.b(act);
		// The view passed to b becomes child 1 of the row. It starts hidden, and each click on the
		// row toggles it between VISIBLE and GONE.
		row.b(new TextView(act));
		View detail = row.getChildAt(1);
		assertEquals(View.GONE, detail.getVisibility());
		row.performClick();
		assertEquals(View.VISIBLE, detail.getVisibility());
		row.performClick();
		assertEquals(View.GONE, detail.getVisibility());
	}
}
