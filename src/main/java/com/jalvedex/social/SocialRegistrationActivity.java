package com.jalvedex.social;

import android.app.Activity;
import android.os.Bundle;

import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.view.registration.RegistrationDialog;

/**
 * The welcome screen shown when the user must log in or register: it holds the registration
 * dialog and closes with it. Skipping it logs in as the guest of the stored credential.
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
				// a skipped welcome goes on with the guest account, unless the server asked for the welcome
				if (ret == RegistrationDialog.SKIPPED && Papaya.webDispatcher != null && !SocialInternalBase.getInstance().isForceShowWelcome()
						&& !SocialSessionInternal.getInstance().isConnected()) {
					Papaya.webDispatcher.tryLogin();
				}
				finish();
			}
		}).show();
	}
}
