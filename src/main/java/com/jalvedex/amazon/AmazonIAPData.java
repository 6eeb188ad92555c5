/*
 * Holds the fields of one Amazon in-app purchase and builds the server request that verifies it.
 * The copy constructor carries over every field. getURL writes each field into JSON, turning null
 * strings into empty ones, then hands the encrypted, encoded result to WebUtils.createURL.
 */
package com.jalvedex.amazon;

import android.net.Uri;

import com.amazon.inapp.purchasing.Item;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Amazon purchase, stored by PPYPurchaseDatabase and sent to the app server for verification.
 */
public class AmazonIAPData {
	/**
	 * Page name of the verify request. getURL appends the ?x= query to it.
	 */
	private static final String VERIFY_ADDRESS = "json_amazon_payment";

	private String requestID;
	/**
	 * Stays 0 until setUserID is called. Unlike the string fields, it is sent as a JSON number.
	 */
	private int userID;
	private String token;
	private String sku;
	private String appID;
	private String amz_userID;
	private Item.ItemType itemType;

	public AmazonIAPData() {
	}

	/**
	 * Copies all seven fields. A later setter call on either object leaves the other unchanged.
	 */
	public AmazonIAPData(AmazonIAPData other) {
		requestID = other.requestID;
		userID = other.userID;
		token = other.token;
		sku = other.sku;
		appID = other.appID;
		amz_userID = other.amz_userID;
		itemType = other.itemType;
	}

	public String getRequestID() {
		return requestID;
	}

	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSKU() {
		return sku;
	}

	public void setSKU(String sku) {
		this.sku = sku;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppid(String appID) {
		this.appID = appID;
	}

	public String getAmz_userID() {
		return amz_userID;
	}

	public void setAmz_userID(String amz_userID) {
		this.amz_userID = amz_userID;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}

	public void setItemType(Item.ItemType itemType) {
		this.itemType = itemType;
	}

	/**
	 * The verify request: this purchase as JSON, encrypted by WebUtils and percent-encoded into
	 * the x parameter.
	 */
	public URL getURL() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("requestID", LangUtils.nullAsEmpty(requestID));
			obj.put("userID", userID);
			obj.put("token", LangUtils.nullAsEmpty(token));
			obj.put("sku", LangUtils.nullAsEmpty(sku));
			obj.put("appid", LangUtils.nullAsEmpty(appID));
			obj.put("amz_userID", LangUtils.nullAsEmpty(amz_userID));
			// Null becomes "" and any other value its toString text, so the key is always present.
			obj.put("itemType", itemType == null ? "" : itemType.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Uri.encode escapes any reserved characters in the encrypted text, so it survives as a
		// single query value.
		String data = Uri.encode(WebUtils.encrypt(obj.toString()));
		return WebUtils.createURL(LangUtils.format(VERIFY_ADDRESS + "?x=%s", data));
	}
}
