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

import org.json.JSONArray;

/**
 * The HTTP login: the app's api key and the stored credential, if any. The reply is a JSON array
 * of payload arrays ([cmd, ...]), each handed to SocialInternalBase.handleResponse.
 */
public class UrlLoginRequest extends UrlRequest implements UrlRequest.RequestDelegate {

	public UrlLoginRequest() {
		super(WebUtils.createURL(LangUtils.format("json_login?api_key=%s&identifier=%s&version=%d&lang=%s&did=%s&pname=%s",
				Uri.encode(LangUtils.nullAsEmpty(SocialInternalBase.getInstance().getApiKey())),
				Uri.encode(SocialConfigBase.IDENTIFIER), SocialConfigBase.SOCIAL_VERSION,
				Uri.encode(LangUtils.nullAsEmpty(PapayaConfigBase.LANG)),
				Uri.encode(LangUtils.nullAsEmpty(SysUtils.ANDROID_ID)),
				Uri.encode(LangUtils.nullAsEmpty(PapayaConfigBase.PACKAGE_NAME)))), false);
		setRequireSid(false);
		setCacheable(false);
		String credential = readCredential();
		if (!LangUtils.isEmpty(credential)) {
			addPostParam("credential", credential);
		}
		setDelegate(this);
	}

	private static String readCredential() {
		try {
			File f = new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
			if (f.exists() && f.length() > 0) {
				return LangUtils.utf8String(IOUtils.dataFromFile(f), null);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to read the credential");
		}
		return null;
	}

	/**
	 * Hands each payload array of a reply to SocialInternalBase.handleResponse, in order.
	 * Returns the payloads, or null when the reply is no JSON array.
	 */
	public static JSONArray handlePayloads(byte[] data) {
		String json = LangUtils.utf8String(data, null);
		if (LangUtils.isEmpty(json)) {
			return null;
		}
		JSONArray payloads;
		try {
			payloads = new JSONArray(json);
		} catch (Exception e) {
			LogUtils.w(e, "Invalid payloads: %s", json);
			return null;
		}
		for (int i = 0; i < payloads.length(); i++) {
			JSONArray payload = payloads.optJSONArray(i);
			if (payload != null) {
				SocialInternalBase.getInstance().handleResponse(payload);
			}
		}
		return payloads;
	}

	@Override
	public void requestFinished(UrlRequest request) {
		if (handlePayloads(getData()) == null) {
			LogUtils.w("login reply has no payloads");
		}
	}

	@Override
	public void requestFailed(UrlRequest request, int statusCode) {
		LogUtils.w("login request failed: %d", statusCode);
	}
}
