package com.jalvedex.billing;

import android.net.Uri;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store purchase to be verified by the app server: the store's signed data and signature, and
 * the payments it pays for by item id. The secret is a random id under which the purchase is kept
 * in PPYBillingDatabase until the server has answered.
 */
public class PPYPurchases {
	private static final String VERIFY_ADDRESS = "json_market_payment";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final long secret;
	private final String signedData;
	private final String signature;
	private final HashMap<String, PPYPayment> payments;

	public PPYPurchases(String signedData, String signature, HashMap<String, PPYPayment> payments) {
		this(RANDOM.nextLong() & Long.MAX_VALUE, signedData, signature, payments);
	}

	PPYPurchases(long secret, String signedData, String signature, HashMap<String, PPYPayment> payments) {
		this.secret = secret;
		this.signedData = signedData;
		this.signature = signature;
		this.payments = payments;
	}

	public long getSecret() {
		return secret;
	}

	String getSignedData() {
		return signedData;
	}

	String getSignature() {
		return signature;
	}

	/**
	 * The verify request: JSON {signedData, signature, payments}, encrypted by WebUtils and
	 * percent-encoded into the x parameter. payments holds, by item id, each payment to settle from
	 * the papayas bought: {name, unit_price, amount, papayas}.
	 */
	public URL getURL() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("signedData", signedData);
			obj.put("signature", signature);
			JSONObject pays = new JSONObject();
			for (Map.Entry<String, PPYPayment> e : payments.entrySet()) {
				PPYPayment p = e.getValue();
				if (p != null)
					pays.put(e.getKey(), new JSONObject().put("name", String.valueOf(p.getName()))
							.put("unit_price", p.getUnitPrice()).put("amount", p.getAmount())
							.put("papayas", p.getPapayas()));
			}
			obj.put("payments", pays);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = Uri.encode(WebUtils.encrypt(obj.toString()));
		return WebUtils.createURL(LangUtils.format(VERIFY_ADDRESS + "?x=%s", data));
	}
}
