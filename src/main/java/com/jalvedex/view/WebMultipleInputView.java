/*
 * A dialog with a multi-line text field whose submission is reported to a PPYWebView as a
 * JavaScript callback. The constructor inflates the layout, finds the attach button and text
 * field, and puts a cancel label in the positive slot. configureWithJson stores the JSON and sets
 * the hint, the action button label, the optional attach button and the title. Both onClick and
 * the attach handler read the stored config and the web view, so configureWithJson and setWebView
 * must run before the user taps.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import org.json.JSONObject;

public class WebMultipleInputView extends CustomDialog implements
		android.content.DialogInterface.OnClickListener {

	protected EditText editText;

	Button attachbtn;
	private PPYWebView webView;
	private JSONObject config;

	public WebMultipleInputView(final Context context) {
		super(context);

		View view = LayoutInflater.from(context).inflate(
				RR.layoutID("multilayout"), null);
		setView(view);
		attachbtn = (Button) view.findViewById(RR.id("lbspic"));
		editText = (EditText) view.findViewById(RR.id("multitext"));

		// The cancel label sits in the positive slot, and onClick does nothing for that slot.
		setButton(DialogInterface.BUTTON_POSITIVE, Papaya.getApplicationContext()
				.getString(RR.stringID("base_cancel")), this);
	}

	public PPYWebView getWebView() {
		return webView;
	}

	public void setWebView(PPYWebView webView) {
		this.webView = webView;
	}

	public void configureWithJson(JSONObject json) {
		config = json;
		if (WebUtils.getJsonString(json, "initValue") != null) {
			// initValue is shown as a hint, not as prefilled text.
			editText.setHint(WebUtils.getJsonString(json, "initValue"));
		}

		String btn = WebUtils.getJsonString(json, "actionbtn", Papaya
				.getApplicationContext().getString(RR.stringID("done")));

		// This is a second fallback to the same "done" label.
		if (btn == null)
			btn = Papaya.getApplicationContext().getString(
					RR.stringID("done"));

		setButton(DialogInterface.BUTTON_NEGATIVE, btn, true, this);

		if (WebUtils.getJsonString(json, "attach") != null) {
			// The attach button is made visible only when "attach" is exactly "1".
			if ("1".equals(WebUtils.getJsonString(json, "attach", "0"))) {
				attachbtn.setVisibility(View.VISIBLE);

				attachbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed first, then the configured action is called with
						// the lcid, for example pick('7').
						dismiss();
						webView.callJS(LangUtils.format("%s('%s')",
								WebUtils.getJsonString(config, "action"),
								WebUtils.getJsonString(config, "lcid")));
					}
				});
			}
		}

		String title = WebUtils.getJsonString(json, "title");
		setTitle(title);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the action button in the negative slot submits. For example, callback "onInput", id
		// "c1" and text "hi" give onInput('c1','hi').
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			webView.callJS(LangUtils.format("%s('%s','%s')",
					WebUtils.getJsonString(config, "callback"),
					WebUtils.getJsonString(config, "id"),
					WebUtils.escapeJS(editText.getText().toString())));
		}
	}

}
