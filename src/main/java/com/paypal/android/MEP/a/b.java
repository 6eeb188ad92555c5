/*
 * Builds a screen from a header row and a content panel. The panel holds a heading, a red alert
 * view and an OK button. The button passes the intent's "FATAL_ERROR_MESSAGE" extra and the stored
 * message to PayPalActivity.paymentFailed. a(Context) lays out the views and sets the alert view
 * c_3, and the intent constructor then reads the message and shows it in c_3. The listener
 * callbacks have empty bodies.
 */
package com.paypal.android.MEP.a;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.widget.h;
import com.paypal.android.widget.i;

public final class b extends i implements View.OnClickListener, com.paypal.android.c.f.a {
    private h c_3;
    private com.paypal.android.MEP.b.b d;

    private Intent b_4 = null;
    String a_4 = "";

    public b(Context context) {
        super(context);
    }

    public b(Context context, Intent intent) {
        super(context);
        this.b_4 = intent;
        // If reading the extra or passing it to c_3 throws, a_4 falls back to the localized
        // "ANDROID_10001" text. The OK button then reports that text.
        try {
            this.a_4 = this.b_4.getStringExtra("FATAL_ERROR_MESSAGE");
            this.c_3.a(this.a_4);
        } catch (Exception e) {
            this.a_4 = com.paypal.android.a.e.a("ANDROID_10001");
        }
    }

    public final void a() {
    }

    public final void a(com.paypal.android.c.f sender, int i) {
    }

    public final void b() {
    }

    protected final void a(Context context) {
        super.a(context);
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT sizes, and orientation 1 is vertical.
        LinearLayout layout = com.paypal.android.a.c.a(context, -1, -2);
        layout.setOrientation(1);
        layout.setPadding(5, 5, 5, 15);
        layout.addView(com.paypal.android.a.i.b(com.paypal.android.a.i.a.HELVETICA_16_BOLD, context));
        this.d = new com.paypal.android.MEP.b.b(context, false);
        // This view registers itself as the listener of d, and the callbacks it receives do
        // nothing.
        this.d.a((com.paypal.android.c.f.a) this);
        layout.addView(this.d);
        addView(layout);
        LinearLayout contentLayout = com.paypal.android.a.c.a(context, -1, -1);
        contentLayout.setBackgroundDrawable(com.paypal.android.a.c.a());
        contentLayout.setPadding(10, 5, 10, 5);
        contentLayout.setOrientation(1);
        contentLayout.addView(new com.paypal.android.c.g(com.paypal.android.a.e.a("ANDROID_ErrorHeading"), context));
        LinearLayout alertLayout = com.paypal.android.a.c.a(context, -1, -2);
        alertLayout.setOrientation(1);
        alertLayout.setPadding(5, 10, 5, 10);
        this.c_3 = new h(context);
        this.c_3.a(h.a.RED_ALERT);
        // The alert shows the localized "ANDROID_10001" text by default until the constructor sets
        // the intent's message.
        this.c_3.a(com.paypal.android.a.e.a("ANDROID_10001"));
        this.c_3.setPadding(0, 5, 0, 5);
        // 0 is View.VISIBLE, so the alert is shown from the start.
        this.c_3.setVisibility(0);
        alertLayout.addView(this.c_3);
        contentLayout.addView(alertLayout);
        com.paypal.android.c.a okButton = new com.paypal.android.c.a(context);
        okButton.setText(com.paypal.android.a.e.a("ANDROID_OK"));
        okButton.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        okButton.setGravity(1);
        okButton.setDrawableForState(0, com.paypal.android.a.b.a(19231, 827));
        okButton.setDrawableForState(1, com.paypal.android.a.b.a(55385, 875));
        // -16777216 is opaque black (0xFF000000).
        okButton.setTextColor(-16777216);
        okButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // With no intent the first argument is null, while the second is always a_4, which
                // is empty or the fallback text in that case.
                PayPalActivity.getInstance().paymentFailed(b.this.b_4 != null ? b.this.b_4.getStringExtra("FATAL_ERROR_MESSAGE") : null, b.this.a_4);
            }
        });
        contentLayout.addView(okButton);
        addView(contentLayout);
    }

    public final void onClick(View v) {
    }
}
