/*
 * Value object for one purchase, filled from a billing result or a database row. toJSONString
 * serialises the purchase fields and getEncodeUrl encrypts that JSON with WebUtils, URL-encodes it
 * and sends it as parameter x of the verify path. requestID is set only from the database row id
 * and is not part of the JSON.
 */
package com.jalvedex.mmbilling;

import android.net.Uri;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MMIAPData {
	private String userID,tradeID,orderID,payCode;
	private static final String VERIFY_ADDRESS = "json_mmarket_payment";
	private String extras;
	private int requestID, tradeCount;
	public void setRequestID(int id) {
		requestID = id;
	}
	public void setUserID(String id) {
		userID = id;
	}
	
	public void setExtras(String val){
		extras = val;
	}
	
	public String getExtras(){
		return extras;
	}
	
	public URL getEncodeUrl(){
		// Uri.encode escapes URL-reserved characters so the encrypted text fits in a query value.
		String data = Uri.encode(WebUtils.encrypt(toJSONString()));
		return WebUtils.createURL(LangUtils.format(VERIFY_ADDRESS+"?x=%s", data));
	}
	public void setTradeCount(int val) {
		tradeCount = val;
	}
	public int getTradeCount() {
		return tradeCount;
	}
	public String getOrderID() {
		return orderID;
	}
	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}
	public String getPayCode() {
		return payCode;
	}
	public void setPayCode(String payCode) {
		this.payCode = payCode;
	}
	public String getTradeID() {
		return tradeID;
	}
	public void setTradeID(String tradeID) {
		this.tradeID = tradeID;
	}
	
	public int getRequestID() {
		return requestID;
	}
	public String getUserID() {
		return userID;
	}

	
	public String toJSONString(){
		try {
			JSONObject obj = new JSONObject();
			obj.put("payCode", payCode);
			obj.put("tradeID", tradeID);
			obj.put("userID", userID);
			obj.put("orderID", orderID);
			obj.put("tradeCount", tradeCount );
			// org.json drops a key whose value is null, so only extras is forced to "" to stay
			// present.
			obj.put("extras", extras ==null ? "":extras);
			return obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
