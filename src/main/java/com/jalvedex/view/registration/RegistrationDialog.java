/*
 * Shows a three-field form and turns its buttons into one of two server requests: confirm calls
 * submit(true), login calls submit(false), and skip or cancel finish with SKIPPED. submit
 * validates the fields, posts them and shows a blocking progress dialog. The reply arrives through
 * requestFinished or requestFailed, which either finish with REGISTERED or show a toast and bring
 * the form back. The finished flag lets the delegate hear a result at most once.
 */
package com.jalvedex.view.registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.UrlRequest;

import org.json.JSONArray;

/**
 * Registers a new account (nickname, email, password; json_register) or logs in to an existing
 * one (email, password; json_signin). The reply is dispatchable, a JSON array of payload arrays
 * for SocialInternalBase.handleResponse; one with cmd 10001 carries the new credential and means
 * success, and the delegate then gets REGISTERED. Skip, cancel and back give SKIPPED.
 */
public class RegistrationDialog extends CustomDialog implements UrlRequest.RequestDelegate, MainThreadCallback {
	public static final int REGISTERED = 1;
	public static final int SKIPPED = 5;

	public interface PPYRegisterDelegate {
		void onRegisterFinish(int ret);
	}

	private PPYRegisterDelegate delegate;
	private EditText nicknameText;
	private EditText emailText;
	private EditText passwordText;
	/**
	 * Set by the first finish call; later calls return at once, so a cancel that arrives after a
	 * success or a skip can't report a second result.
	 */
	private boolean finished = false;
	private ProgressDialog progress;

	public RegistrationDialog(Context ctx, int source, boolean skippable, PPYRegisterDelegate delegate) {
		super(ctx);
		this.delegate = delegate;
		GATrackWrapperBase.trackEvent("Client_SDK_registration", "display", String.valueOf(source), 0);
		setTitle(Papaya.getString("registration_title"));
		LinearLayout form = new LinearLayout(ctx);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(ViewUtils.rp(10), ViewUtils.rp(5), ViewUtils.rp(10), ViewUtils.rp(5));
		nicknameText = newField(ctx, form, "default_account", InputType.TYPE_CLASS_TEXT);
		emailText = newField(ctx, form, "default_login_account", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		passwordText = newField(ctx, form, "default_pwd", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		setView(form);
		setPositiveButton(Papaya.getString("confirm"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submit(true);
			}
		});
		setNeutralButton(Papaya.getString("login"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submit(false);
			}
		});
		setNegativeButton(Papaya.getString(skippable ? "skip" : "cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish(SKIPPED);
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish(SKIPPED);
			}
		});
	}

	private EditText newField(Context ctx, LinearLayout form, String hint, int inputType) {
		EditText t = new EditText(ctx);
		t.setHint(Papaya.getString(hint));
		t.setSingleLine(true);
		t.setInputType(inputType);
		form.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return t;
	}

	/**
	 * The dialog is dismissed before the delegate is called, so the delegate runs with the dialog
	 * already closed.
	 */
	private void finish(int ret) {
		if (finished)
			return;
		finished = true;
		dismiss();
		if (delegate != null) {
			delegate.onRegisterFinish(ret);
		}
	}

	/**
	 * Used for every bad input and every failed reply: shows a long toast with the named string
	 * and shows the dialog again, and nothing here clears the fields, so the user can correct what
	 * was typed.
	 */
	private void retry(String stringName) {
		ViewUtils.showToast(Papaya.getString(stringName), Toast.LENGTH_LONG);
		show();
	}

	private void submit(boolean register) {
		String nickname = nicknameText.getText().toString().trim();
		String email = emailText.getText().toString().trim();
		// The password is taken as typed, while nickname and email are trimmed, so a password of
		// only spaces still counts as non-empty.
		String password = passwordText.getText().toString();
		if (register && LangUtils.isEmpty(nickname)) {
			retry("userNameEmpty");
			return;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			retry("emailMatch");
			return;
		}
		if (LangUtils.isEmpty(password)) {
			retry("passwordMatch");
			return;
		}
		UrlRequest request = new UrlRequest(WebUtils.createURL(register ? "json_register" : "json_signin"), false);
		request.setRequireSid(false);
		if (register) {
			request.addPostParam("nickname", nickname);
		}
		request.addPostParam("email", email);
		request.addPostParam("password", password);
		request.setDispatchable(true);
		request.setDelegate(this);
		// The progress dialog is indeterminate and not cancelable, so the user waits until
		// requestFinished or requestFailed dismisses it.
		progress = ProgressDialog.show(getContext(), "", Papaya.getString("web_loading"), true, false);
		request.start(true);
	}

	@Override
	public void requestFinished(UrlRequest request) {
		progress.dismiss();
		try {
			// A body that is not a JSON array throws, is logged, and falls through to the retry,
			// the same as a reply with no matching payload.
			JSONArray payloads = new JSONArray(LangUtils.utf8String(request.getData(), ""));
			for (int i = 0; i < payloads.length(); i++) {
				JSONArray payload = payloads.optJSONArray(i);
				// Example: [[10001, "abc"]] succeeds, while [[10001, ""]] and [[10001]] do not,
				// because the second element must be a non-empty string.
				if (payload != null && payload.optInt(0) == 10001 && !LangUtils.isEmpty(payload.optString(1, null))) {
					finish(REGISTERED);
					return;
				}
			}
		} catch (Exception e) {
			LogUtils.w(e, "Invalid registration reply");
		}
		retry("failRetry");
	}

	@Override
	public void requestFailed(UrlRequest request, int statusCode) {
		// A transport failure is handled like a rejected reply: the status is logged and the form
		// is shown again.
		progress.dismiss();
		LogUtils.w("registration request failed: %d", statusCode);
		retry("failRetry");
	}
}
