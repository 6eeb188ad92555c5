/*
 * Builds a clickable two-row view: a right-aligned horizontal row (a_4) that a(View) fills with a
 * caller's view followed by c_4, and a second row (b_4) that b(View) fills and that starts hidden.
 * a(int) shows the second row and passes state 1 to c_4 when given state 1; for any other state it
 * hides the row and passes state 0. a() switches between those two states using the field d. A
 * click on this view is forwarded to c_4.onClick, and c_4 receives this object through
 * c_4.a(this). c_4 sits in no row until a(View) runs.
 */
package com.paypal.android.c;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class b extends f implements View.OnClickListener, c.a {

    protected LinearLayout a_4;
    protected LinearLayout b_4;
    protected c c_4;

    public b(Context context) {
        super(context);
        setOnClickListener(this);
        setOnFocusChangeListener(this);

        a_4 = new LinearLayout(context);
        a_4.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        a_4.setOrientation(LinearLayout.HORIZONTAL);
        a_4.setGravity(Gravity.RIGHT);
        a_4.setPadding(5, 5, 5, 5);

        b_4 = new LinearLayout(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        b_4.setLayoutParams(layoutParams);
        b_4.setPadding(5, 0, 5, 5);

        addView(a_4);
        addView(b_4);
        b_4.setVisibility(View.GONE);
        c_4 = new c(context);
        c_4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        c_4.a(this);
        c_4.setGravity(Gravity.CENTER_VERTICAL);
        // c_4 starts hidden and takes neither clicks nor focus itself, so clicks reach it only
        // through onClick below.
        c_4.setVisibility(View.GONE);
        c_4.setClickable(false);
        c_4.setFocusable(false);
    }

    @Override
    public final void a() {
        // Any value of d other than 1, such as 0, leads to state 1; d equal to 1 leads to state 0.
        a(d == 1 ? 0 : 1);
    }

    @Override
    public void a(int state) {
        super.a(state);
        if (state == 1) {
            b_4.setVisibility(View.VISIBLE);
            c_4.setState(1);
        } else {
            b_4.setVisibility(View.GONE);
            c_4.setState(0);
        }
    }

    public final void a(Drawable drawable) {
        if (c_4 != null) {
            int width = drawable.getMinimumWidth();
            int height = drawable.getMinimumHeight();
            c_4.setDrawableForState(1, drawable);
            // a(Drawable) and b(Drawable) both resize c_4 to the drawable's minimum size, so
            // whichever is called last decides its size.
            c_4.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }
    }

    public final void a(View view) {
        a_4.removeAllViews();
        a_4.addView(view);
        a_4.addView(c_4);
    }

    public final void a(boolean inactive) {
        setClickable(false);
        setFocusable(false);
        c_4.setVisibility(View.GONE);
        b_4.setVisibility(View.GONE);
    }

    public final void b(Drawable drawable) {
        if (c_4 != null) {
            c_4.setDrawableForState(0, drawable);
            int width = drawable.getMinimumWidth();
            int height = drawable.getMinimumHeight();
            c_4.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }
    }

    public void b(View view) {
        b_4.removeAllViews();
        // A null view only empties the second row and leaves c_4's visibility as it was.
        if (view != null) {
            c_4.setVisibility(View.VISIBLE);
            b_4.addView(view);
        }
    }

    @Override
    public void onClick(View view) {
        c_4.onClick(c_4);
    }
}
