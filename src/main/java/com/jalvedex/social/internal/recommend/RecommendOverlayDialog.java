/*
 * Shows a recommend prompt with the game's optional message added below the standard text, and on
 * Recommend sends one request carrying the message and the app's package name. No delegate is set
 * on that request here, so its outcome is not reported back to the caller.
 */
package com.jalvedex.social.internal.recommend;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.PPYOverlayCustomDialog;
import com.jalvedex.web.UrlRequest;

/**
 * Asks whether to recommend this app to the user's friends with the game's message; Recommend
 * sends json_recommend?message=...&pname=....
 */
public class RecommendOverlayDialog extends PPYOverlayCustomDialog {
	private String message;

	public RecommendOverlayDialog(Context ctx, String message) {
		super(ctx);
		this.message = message;
		setTitle(Papaya.getString("dlg_recommend_title"));
		TextView text = new TextView(ctx);
		text.setPadding(ViewUtils.rp(10), ViewUtils.rp(5), ViewUtils.rp(10), ViewUtils.rp(5));
		// A null or empty message shows only the standard text, without a trailing blank line.
		text.setText(LangUtils.isEmpty(message) ? Papaya.getString("dlg_recommend_message")
				: Papaya.getString("dlg_recommend_message") + "\n" + message);
		setView(text);
		setCancelable(true);
		setPositiveButton(Papaya.getString("button_recommend"), (Drawable) null, new PPYOverlayCustomDialog.OnClickListener() {
			@Override
			public void onClick(PPYOverlayCustomDialog dlg, int button) {
				hide();
				recommend();
			}
		});
		setNegativeButton(Papaya.getString("button_cancel"), new PPYOverlayCustomDialog.OnClickListener() {
			@Override
			public void onClick(PPYOverlayCustomDialog dlg, int button) {
				hide();
			}
		});
	}

	private void recommend() {
		// Both values are URI-encoded and null becomes empty, so spaces or '&' in the message
		// cannot break the query string; for example, "hi there" is sent as hi%20there.
		UrlRequest r = new UrlRequest(WebUtils.createURL(LangUtils.format("json_recommend?message=%s&pname=%s",
				Uri.encode(LangUtils.nullAsEmpty(message)), Uri.encode(LangUtils.nullAsEmpty(PapayaConfigBase.PACKAGE_NAME)))), false);
		r.start(true);
	}
}
