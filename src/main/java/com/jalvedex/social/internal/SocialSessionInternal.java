package com.jalvedex.social.internal;

import android.content.Context;

import com.jalvedex.Papaya;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.File;
import java.util.HashMap;

/**
 * The session of the HTTP login: filled from the login reply (SocialInternalBase.handleResponse,
 * cmd 0). The secret of that reply is the credential that save() keeps in the file
 * SocialConfigBase.FILE_CREDENTIAL.
 */
public class SocialSessionInternal {
	private static final SocialSessionInternal instance = new SocialSessionInternal();

	public static SocialSessionInternal getInstance() {
		return instance;
	}

	public String defaultBoardID;

	private String apiKey;
	private boolean dev;
	private boolean casual;
	private int uid;
	private String sessionKey;
	private long expirationDate;
	private String nickname;
	private int appID;
	private String sessionSecret;
	private String sessionReceipt;
	private final HashMap<String, Integer> scores = new HashMap<String, Integer>();

	private SocialSessionInternal() {
	}

	/**
	 * True once a login reply has given a user and a session key.
	 */
	public synchronized boolean isConnected() {
		return uid > 0 && LangUtils.isNotEmpty(sessionKey);
	}

	/**
	 * Writes the session secret to the credential file, when the login gave one.
	 */
	public synchronized void save() {
		Context c = Papaya.getApplicationContext();
		if (c == null || LangUtils.isEmpty(sessionSecret) || SocialConfigBase.FILE_CREDENTIAL == null) {
			return;
		}
		File f = new File(c.getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
		if (!IOUtils.writeBytesToFile(f, LangUtils.getBytes(sessionSecret))) {
			LogUtils.w("Failed to save the credential of uid %d", uid);
		}
	}

	public synchronized void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public synchronized void setDev(boolean dev) {
		this.dev = dev;
	}

	public synchronized void setCasual(boolean casual) {
		this.casual = casual;
	}

	/**
	 * True for a guest account, which has not registered.
	 */
	public synchronized boolean isCasual() {
		return casual;
	}

	public synchronized int getUID() {
		return uid;
	}

	public synchronized void setUID(int uid) {
		this.uid = uid;
	}

	public synchronized String getSessionKey() {
		return sessionKey;
	}

	public synchronized void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * Seconds since the epoch.
	 */
	public synchronized void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public synchronized String getNickname() {
		return nickname;
	}

	public synchronized void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public synchronized void setAppID(int appID) {
		this.appID = appID;
	}

	public synchronized void setSessionSecret(String sessionSecret) {
		this.sessionSecret = sessionSecret;
	}

	public synchronized void setSessionReceipt(String sessionReceipt) {
		this.sessionReceipt = sessionReceipt;
	}

	/**
	 * The user's score on a board; a null board is the default board. 0 when unknown.
	 */
	public synchronized int getScore(String boardID) {
		Integer s = scores.get(boardKey(boardID));
		return s == null ? 0 : s;
	}

	public synchronized void setScore(String boardID, int score) {
		scores.put(boardKey(boardID), score);
	}

	private String boardKey(String boardID) {
		return boardID == null ? LangUtils.nullAsEmpty(defaultBoardID) : boardID;
	}
}
