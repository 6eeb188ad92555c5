package com.jalvedex.chat;

import android.graphics.Bitmap;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Serializable;

/**
 * One chat message. Types: 1 system (no sender), 2 own, 3 someone else's, 4 admin. type_self is
 * the sub-type of an own message; 1 marks a photo that is still being sent.
 */
public class ChatMessage implements Serializable {
	public static final int TYPE_SYSTEM = 1;
	public static final int TYPE_SELF = 2;
	public static final int TYPE_OTHER = 3;
	public static final int TYPE_ADMIN = 4;

	public int type_self;

	private int type;
	private @CheckForNull Card from;
	private CharSequence msg;
	private transient @CheckForNull Bitmap image;
	private int picId;
	/**
	 * Milliseconds since the epoch; 0 when unknown.
	 */
	private long time;
	private @CheckForNull String url;

	public ChatMessage(int type, @CheckForNull Card from, CharSequence msg, @CheckForNull Bitmap image, int picId) {
		this.type = type;
		this.from = from;
		this.msg = msg;
		this.image = image;
		this.picId = picId;
	}

	/**
	 * appID, the app the message was sent from, is not kept: nothing shows it.
	 */
	public ChatMessage(int type, @CheckForNull Card from, CharSequence msg, int appID, long time, int subType) {
		this.type = type;
		this.from = from;
		this.msg = msg;
		this.time = time;
		this.type_self = subType;
	}

	public int getType() {
		return type;
	}

	public @CheckForNull Card getFrom() {
		return from;
	}

	public CharSequence getMsg() {
		return msg;
	}

	public @CheckForNull Bitmap getImage() {
		return image;
	}

	public int getPicId() {
		return picId;
	}

	public long getTime() {
		return time;
	}

	public @CheckForNull String getUrl() {
		return url;
	}

	public void setUrl(@CheckForNull String url) {
		this.url = url;
	}

	/**
	 * Fills in the picture of a "sending" placeholder, which then stops being one.
	 */
	public void setImage(@CheckForNull Bitmap image, int picId) {
		this.image = image;
		this.picId = picId;
		this.msg = "";
		this.type_self = 0;
	}
}
