/*
 * Keeps one lazily created instance that reads the device accounts through Android's
 * AccountManager. listAccounts2JSON builds on listAccounts and turns each account into a name/type
 * object, so a read failure there yields an empty JSON array.
 */
package com.jalvedex.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the accounts registered on the device (needs GET_ACCOUNTS).
 */
public class AppAccountManager {
	private static AppAccountManager wrapper;

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized AppAccountManager getWrapper() {
		if (wrapper == null) {
			wrapper = new AppAccountManager();
		}
		return wrapper;
	}

	private AppAccountManager() {
	}

	/**
	 * Empty when the accounts cannot be read.
	 */
	public Account[] listAccounts() {
		Context c = Papaya.getApplicationContext();
		if (c != null) {
			// Any exception is logged and falls through to the empty array, so callers never get
			// null.
			try {
				return AccountManager.get(c).getAccounts();
			} catch (Exception e) {
				LogUtils.w(e, "Failed to list accounts");
			}
		}
		return new Account[0];
	}

	/**
	 * [{"name": ..., "type": ...}, ...]
	 */
	public JSONArray listAccounts2JSON() {
		JSONArray a = new JSONArray();
		for (Account account : listAccounts()) {
			try {
				// An account that fails to convert is logged and skipped, so the array holds only
				// the ones that did.
				JSONObject o = new JSONObject();
				o.put("name", account.name);
				o.put("type", account.type);
				a.put(o);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to add account %s", account);
			}
		}
		return a;
	}
}
