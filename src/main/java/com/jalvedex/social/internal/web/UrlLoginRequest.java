/*
 * Builds the login request from the api key, the SDK identifier and version, the language, the
 * device id and the package name. Each value is URI-encoded, and null values are sent as empty
 * strings. When the credential file written by SocialSessionInternal.save holds data, its text is
 * added as the "credential" POST parameter; otherwise the login goes out without it.
 */
package com.jalvedex.social.internal.web;

import android.net.Uri;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.io.File;

/**
 * The HTTP login: the app's api key and, when one is stored, the credential. The reply is
 * dispatchable: a JSON array of payload arrays, each handed to SocialInternalBase.handleResponse.
 */
public class UrlLoginRequest extends UrlRequest {

	public UrlLoginRequest() {
		super(WebUtils.createURL(LangUtils.format("json_login?api_key=%s&identifier=%s&version=%d&lang=%s&did=%s&pname=%s",
				Uri.encode(LangUtils.nullAsEmpty(SocialInternalBase.getInstance().getApiKey())),
				Uri.encode(SocialConfigBase.IDENTIFIER), SocialConfigBase.SOCIAL_VERSION,
				Uri.encode(LangUtils.nullAsEmpty(PapayaConfigBase.LANG)),
				Uri.encode(LangUtils.nullAsEmpty(SysUtils.ANDROID_ID)),
				Uri.encode(LangUtils.nullAsEmpty(PapayaConfigBase.PACKAGE_NAME)))), false);
		setRequireSid(false);
		setDispatchable(true);
		String credential = readCredential();
		if (!LangUtils.isEmpty(credential)) {
			addPostParam("credential", credential);
		}
	}

	private static String readCredential() {
		try {
			File f = new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
			// A missing or empty file, or any read error, yields null, so the constructor skips
			// the credential parameter rather than failing.
			if (f.exists() && f.length() > 0) {
				return LangUtils.utf8String(IOUtils.dataFromFile(f), null);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to read the credential");
		}
		return null;
	}
}
