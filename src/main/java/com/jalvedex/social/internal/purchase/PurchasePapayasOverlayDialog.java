/*
 * Offers the user a way to add papayas when the balance falls short of a payment. The constructor
 * given a pack and a store item describes that pack, and on Purchase hands the item and the
 * payment to the billing object before starting the store purchase. The shorter constructor leaves
 * item null, so Purchase opens the billing channel for the shortfall instead. Both constructors
 * end in setup, which builds the message view and the two buttons.
 */
package com.jalvedex.social.internal.purchase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.billing.PPYBilling15;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.PPYOverlayCustomDialog;

/**
 * Shown when the user's papayas don't cover a payment. With a pack (papayas and its store item),
 * Purchase buys that pack through the billing back end, which settles the payment once the
 * server has verified the purchase. Without one, it opens the page for getting the missing
 * papayas.
 */
public class PurchasePapayasOverlayDialog extends PPYOverlayCustomDialog {
	private PPYPayment payment;
	private int credit;
	/**
	 * Null when built without a pack; the Purchase button uses this to choose between the store
	 * purchase and the billing channel.
	 */
	private String item;

	public PurchasePapayasOverlayDialog(Context ctx, PPYPayment payment, int packPapayas, String item, int credit) {
		super(ctx);
		this.payment = payment;
		this.credit = credit;
		this.item = item;
		setup(ctx, Papaya.getString("purchase_title1"), LangUtils.format("%s %d %s\n%s %d %s\n%s %d %s", Papaya.getString("payment_buy_papayas1"),
				packPapayas, Papaya.getString("payment_buy_papayas1_2"),
				payment.getName(), payment.getPapayas(), Papaya.getString("papayas"),
				Papaya.getString("text_current_balance"), credit, Papaya.getString("papayas")));
	}

	public PurchasePapayasOverlayDialog(Context ctx, PPYPayment payment, int credit) {
		super(ctx);
		this.payment = payment;
		this.credit = credit;
		setup(ctx, Papaya.getString("purchase_title2"), LangUtils.format("%s\n%s %d %s\n%s %d %s", Papaya.getString("payment_buy_papayas2"),
				payment.getName(), payment.getPapayas(), Papaya.getString("papayas"),
				Papaya.getString("text_current_balance"), credit, Papaya.getString("papayas")));
	}

	private void setup(final Context ctx, String title, String message) {
		setTitle(title);
		TextView text = new TextView(ctx);
		text.setPadding(ViewUtils.rp(10), ViewUtils.rp(5), ViewUtils.rp(10), ViewUtils.rp(5));
		text.setText(message);
		setView(text);
		setCancelable(true);
		setPositiveButton(Papaya.getString("button_purchase"), (Drawable) null, new PPYOverlayCustomDialog.OnClickListener() {
			@Override
			public void onClick(PPYOverlayCustomDialog dlg, int button) {
				hide();
				if (item != null) {
					PPYBilling15 billing = PPYBillingManager.getBilling();
					// Links the payment to the item before the store purchase begins.
					billing.setPurchaseDetail(item, payment);
					billing.purchase(ctx, null, item);
				} else {
					// Asks only for the missing amount: with a price of 300 papayas and a credit
					// of 120, the channel is asked for 180.
					SocialInternalBase.getInstance().showBillingChannel(ctx, payment.getPapayas() - credit, true);
				}
			}
		});
		setNegativeButton(Papaya.getString("button_cancel"), new PPYOverlayCustomDialog.OnClickListener() {
			@Override
			public void onClick(PPYOverlayCustomDialog dlg, int button) {
				hide();
			}
		});
	}
}
