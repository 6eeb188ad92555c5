/*
 * Builds a confirmation dialog showing the payment's name, amount and price in papayas, the user's
 * current balance and the balance left after paying, and on Purchase sends the payment to the
 * server. The reply callbacks turn the server's JSON or an HTTP failure into onPaymentFinished or
 * onPaymentFailed on the payment's own delegate, plus a toast on failure. The optional More button
 * closes the dialog and opens the papaya page instead.
 */
package com.jalvedex.social.internal.purchase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.PPYOverlayCustomDialog;
import com.jalvedex.web.UrlRequest;

import org.json.JSONObject;

/**
 * Pays for a payment with the user's papayas, which cover its price. Purchase posts the payment to
 * json_payment; the reply {"status": >0 paid, "tid", "receipt", "error"} goes to the payment's
 * delegate, on the main thread. This one also offers a button to get more papayas.
 */
public class PaymentOverlayDialog extends PPYOverlayCustomDialog implements UrlRequest.RequestDelegate, MainThreadCallback {
	/**
	 * The payment this dialog confirms; pay and the reply callbacks read it, and a successful
	 * reply stores the transaction id and receipt on it before telling its delegate.
	 */
	private PPYPayment payment;

	public PaymentOverlayDialog(Context ctx, PPYPayment payment, int credit) {
		this(ctx, payment, credit, true);
	}

	/**
	 * The public constructor passes true, so only subclasses can leave out the More button.
	 */
	protected PaymentOverlayDialog(final Context ctx, final PPYPayment payment, int credit, boolean showMorePapayasButton) {
		super(ctx);
		this.payment = payment;
		setTitle(payment.getName());
		LinearLayout content = new LinearLayout(ctx);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(ViewUtils.rp(10), ViewUtils.rp(5), ViewUtils.rp(10), ViewUtils.rp(5));
		TextView text = new TextView(ctx);
		// Three lines, with labels taken from Papaya.getString. For example, amount 2 costing 50
		// papayas with a credit of 120 shows "NAME x 2: 50", a balance of 120, and 70 left (credit
		// minus price).
		text.setText(LangUtils.format("%s x %d: %d %s\n%s %d %s\n%s %d %s", payment.getName(), payment.getAmount(),
				payment.getPapayas(), Papaya.getString("papayas"),
				Papaya.getString("text_current_balance"), credit, Papaya.getString("papayas"),
				Papaya.getString("text_papayas_left"), credit - payment.getPapayas(), Papaya.getString("papayas")));
		content.addView(text);
		if (showMorePapayasButton) {
			Button more = new Button(ctx);
			more.setText(Papaya.getString("button_more"));
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
					SocialInternalBase.getInstance().show(ctx, PPYSocial.UI_GETPAPAYAS);
				}
			});
			content.addView(more);
		}
		setView(content);
		setCancelable(true);
		setPositiveButton(Papaya.getString("button_purchase"), (Drawable) null, new PPYOverlayCustomDialog.OnClickListener() {
			@Override
			public void onClick(PPYOverlayCustomDialog dlg, int button) {
				// Hiding first means the outcome is reported only through the delegate and a
				// toast, not inside this dialog.
				hide();
				pay();
			}
		});
		setNegativeButton(Papaya.getString("button_cancel"), new PPYOverlayCustomDialog.OnClickListener() {
			@Override
			public void onClick(PPYOverlayCustomDialog dlg, int button) {
				hide();
			}
		});
	}

	private void pay() {
		// Posts the name, unit price, amount and total papayas as strings; whether the payment is
		// accepted is decided by the server's reply.
		UrlRequest request = new UrlRequest(WebUtils.createURL("json_payment"), false);
		request.addPostParam("name", String.valueOf(payment.getName()));
		request.addPostParam("unit_price", String.valueOf(payment.getUnitPrice()));
		request.addPostParam("amount", String.valueOf(payment.getAmount()));
		request.addPostParam("papayas", String.valueOf(payment.getPapayas()));
		request.setDelegate(this);
		request.start(true);
	}

	@Override
	public void requestFinished(UrlRequest request) {
		JSONObject result = WebUtils.parseJsonObject(LangUtils.utf8String(request.getData(), null));
		PPYPaymentDelegate d = payment.getDelegate();
		// Only a positive status counts as paid, and a missing status defaults to 0, which is a
		// failure. On failure the delegate gets the reply's status and error, or 0 and null when
		// the reply is not a JSON object.
		if (result != null && result.optInt("status", 0) > 0) {
			payment.setTransactionID(result.optString("tid", null));
			payment.setReceipt(result.optString("receipt", null));
			if (d != null) {
				d.onPaymentFinished(payment);
			}
		} else {
			ViewUtils.showToast(Papaya.getString("toast_failpay"), Toast.LENGTH_LONG);
			if (d != null) {
				d.onPaymentFailed(payment, result == null ? 0 : result.optInt("status", 0),
						result == null ? null : result.optString("error", null));
			}
		}
	}

	@Override
	public void requestFailed(UrlRequest request, int statusCode) {
		LogUtils.w("payment request failed: %d", statusCode);
		ViewUtils.showToast(Papaya.getString("toast_failpay"), Toast.LENGTH_LONG);
		PPYPaymentDelegate d = payment.getDelegate();
		if (d != null) {
			d.onPaymentFailed(payment, statusCode, null);
		}
	}
}
