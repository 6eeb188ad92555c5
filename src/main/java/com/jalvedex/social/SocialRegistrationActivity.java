package com.jalvedex.social;

import android.app.Activity;
import android.os.Bundle;

import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.view.registration.RegistrationDialog;

/**
 * The welcome screen shown when the user must log in or register: it holds the registration
 * dialog and closes with it.
 */
public class SocialRegistrationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PPYSocial.Config cfg = SocialInternalBase.getInstance().getSocialConfig();
		boolean skippable = cfg == null || cfg.isSkipEnabledInRegistration();
		new RegistrationDialog(this, 0, skippable, new RegistrationDialog.PPYRegisterDelegate() {
			@Override
			public void onRegisterFinish(int ret) {
				finish();
			}
		}).show();
	}
}
