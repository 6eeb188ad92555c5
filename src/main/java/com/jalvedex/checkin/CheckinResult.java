package com.jalvedex.checkin;

/**
 * The server's answer to a check-in: res 1 means checked in; title, score and the html page are
 * shown in the result dialog.
 */
public class CheckinResult {
	private final int res;
	private final String title;
	private final int score;
	private final String html;
	private final String packageName;

	public CheckinResult(int res, String title, int score, String html, String packageName) {
		this.res = res;
		this.title = title;
		this.score = score;
		this.html = html;
		this.packageName = packageName;
	}

	public int getRes() {
		return res;
	}

	public String getTitle() {
		return title;
	}

	public int getScore() {
		return score;
	}

	public String getHtml() {
		return html;
	}

	/** The package checked in for. */
	public String getPackageName() {
		return packageName;
	}
}
