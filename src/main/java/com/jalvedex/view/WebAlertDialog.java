/*
 * Shows an alert dialog configured from a JSON context with a title, text, an icon code and up to
 * three buttons, and reports button taps to a PPYWebView as JavaScript. refreshWithCtx stores the
 * JSON, and onClick later reads it to find a per-button action or a controller function. Icon
 * codes 0, 1 and 2 pick a check, warning or help icon plus a matching default title; -1 and
 * unknown codes clear both. If the dialog is shown without a config, show adds a single OK button.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAlertDialog extends CustomDialog implements JsonConfigurable, android.content.DialogInterface.OnClickListener {

	private String title;
	private String id;
	private PPYWebView webView;
	private JSONObject config;

	public WebAlertDialog(Context context) {
		super(context);
	}

	public void setDefaultTitle(int icon) {
		// A default title is only applied when no title came from JSON, because the title field is
		// set only in refreshWithCtx.
		if (LangUtils.isEmpty(title)) {
			switch (icon) {
			case 0:
				setTitle(RR.stringID("note"));
				break;
			case 1:
				setTitle(RR.stringID("warning"));
				break;
			case 2:
				setTitle(RR.stringID("help"));
				break;
			case -1:
				setTitle((CharSequence)null);
				break;
			default:
				LogUtils.w("unknown icon id %d", icon);
				setTitle((CharSequence)null);
			}
		}
	}

	public PPYWebView getWebView() {
		return webView;
	}

	public void setWebView(PPYWebView webView) {
		this.webView = webView;
	}

	public String getViewId() {
		return id;
	}

	public void setViewId(String viewId) {
		this.id = viewId;
	}
	
	@Override
	public void setIcon(int icon) {
		setDefaultTitle(icon);
		int iconId = 0;
		switch (icon) {
		case 0:
			iconId = RR.drawableID("alert_icon_check");
			break;
		case 1:
			iconId = RR.drawableID("alert_icon_warning");
			break;
		case 2:
			iconId = RR.drawableID("alert_icon_help");
			break;
		case -1:
			iconId = 0;
			break;
		default:
			LogUtils.w("unknown icon id %d", icon);
			iconId = 0;
		}
		super.setIcon(iconId);
	}

	@Override
	public void refreshWithCtx(JSONObject json) {
		config = json;
		if (WebUtils.getJsonString(json, "title") != null) {
			title = WebUtils.getJsonString(json, "title");
			setTitle(title); 
		}
		String msg = WebUtils.getJsonString(json, "text");
		if (msg != null) {
		    setMessage(msg);
		}
		// -1 is the fallback for a missing "icon" key, so in that case the icon and the default
		// title are left untouched.
		int icon = WebUtils.getJsonInt(json, "icon", -1);
		if (icon != -1) {
			setIcon(icon);
		}

		JSONArray btns = WebUtils.getJsonArray(json, "buttons");
		if (btns != null && btns.length() > 0) {
			// At most three buttons are used: index 0 goes to the negative slot, 1 to neutral and
			// 2 to positive. A fourth entry is ignored, and priority 1 marks a button as
			// emphasised.
			for(int i = 0; i < Math.min(btns.length(), 3); i++) {
				String text = WebUtils.getJsonString(WebUtils.getJsonObject(btns, i), "text");
				int priority = WebUtils.getJsonInt(WebUtils.getJsonObject(btns, i), "priority", 0);
				if (LangUtils.isEmpty(text)) {
					text = "Unknown";
				}
				if (i == 0) {
					setButton(BUTTON_NEGATIVE, text, priority == 1, this);
				}
				else if (i == 1) {
					setButton(BUTTON_NEUTRAL, text, priority == 1, this);
				}
				else if (i == 2) {
					setButton(BUTTON_POSITIVE, text, priority == 1, this);
				}
			}
		}
		else {
			// A missing or empty buttons array still gives the dialog one OK button.
			setButton(BUTTON_NEGATIVE, Papaya.getString("alert_button_ok"), this);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (webView != null) {
			JSONArray btns = WebUtils.getJsonArray(config, "buttons");
			// The tapped slot is mapped back to its JSON array index, so that button's own
			// "action" can be looked up.
			int index = WebUtils.dialogButtonToWebIndex(which);
			String action = null;
			if (btns != null) {
			    action = WebUtils.getJsonString(WebUtils.getJsonObject(btns, index), "action");
			}
			// Without a button action, the controller (by default onAlertViewButtonTapped) is
			// called with the view id and the index, for example onAlertViewButtonTapped('', 0)
			// when id is null.
			if (LangUtils.isEmpty(action)) {
				String controller = WebUtils.getJsonString(config, "action");
				webView.noWarnCallJS(
						LangUtils.isEmpty(controller) ? "onAlertViewButtonTapped" : controller,
						LangUtils.format("%s('%s', %d)", 
								LangUtils.isEmpty(controller) ? "onAlertViewButtonTapped" : controller,
										id == null ? "" : id, index));
			}
			else {
				webView.callJS(action);
			}
		}
	}

	public void setText(String text) {
		setMessage(text);
	}
	
	@Override
	public void show() {
		// config is null only if refreshWithCtx never ran.
		if (config == null) {
			setButton(BUTTON_NEGATIVE, Papaya.getString("alert_button_ok"), this);
		}
		super.show();
	}
}
