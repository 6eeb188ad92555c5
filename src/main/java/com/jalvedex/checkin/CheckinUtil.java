package com.jalvedex.checkin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a check-in and hands its outcome to a CheckinHandler.
 * <p>
 * The check-in is a form POST of credential, package and url (the page the result links to) to
 * {@code CheckinConfig.DEFAULT_WEB_HOST + "misc/json_cg_checkin"}. The reply is a JSON object
 * {@code {"res":int, "title":String, "score":int, "html":String}}: res 1 means checked in, -1 that
 * the credential was refused and the user must log in again, any other value that the check-in
 * failed.
 */
public class CheckinUtil {
	private static final String CHECKIN_URL = "misc/json_cg_checkin";
	private static final int RES_LOGIN = -1;

	/** Start of the last login attempt made for a check-in, in ms. */
	public static long logintime;

	/**
	 * The app's label, or pkg itself when the package is not installed.
	 */
	public static String resolveAppName(Context ctx, String pkg) {
		try {
			PackageManager pm = ctx.getPackageManager();
			return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
		} catch (Exception e) {
			return pkg;
		}
	}

	/**
	 * The logged-in user's id, or "" when nobody is logged in.
	 */
	public static String getUser() {
		Session session = Papaya.getSession();
		return (session != null && session.isLoggedIn()) ? String.valueOf(session.getUserID()) : "";
	}

	/**
	 * Where the package's apk is installed, or "" when it is not installed.
	 */
	public static String getAppInstallPath(String pkg) {
		try {
			return Papaya.getApplicationContext().getPackageManager().getApplicationInfo(pkg, 0).sourceDir;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Runs on the calling thread, which must not be the UI thread. The handler first gets message
	 * 1 (dismiss the spinner), then the outcome.
	 */
	public static void sendCheckinRequest(String credential, String pkg, String url, Context ctx,
			CheckinHandler handler) {
		if (!SysUtils.isNetworkAvailable()) {
			handler.sendEmptyMessage(CheckinHandler.MSG_DISMISS);
			handler.sendEmptyMessage(CheckinHandler.MSG_NO_CONNECTION);
			return;
		}
		if (!CheckinConfig.isInitialized())
			CheckinConfig.setup(ctx);
		HttpURLConnection conn = null;
		try {
			String body = "credential=" + URLEncoder.encode(credential, "UTF-8")
					+ "&package=" + URLEncoder.encode(pkg == null ? "" : pkg, "UTF-8")
					+ "&url=" + URLEncoder.encode(url == null ? "" : url, "UTF-8");
			conn = (HttpURLConnection) new URL(CheckinConfig.DEFAULT_WEB_HOST + CHECKIN_URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			wr.write(body);
			wr.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				handler.sendEmptyMessage(CheckinHandler.MSG_DISMISS);
				handler.obtainMessage(CheckinHandler.MSG_ERROR_RESPONSE, code, 0, conn.getResponseMessage()).sendToTarget();
				return;
			}
			JSONObject json = new JSONObject(IOUtils.stringFromStream(conn.getInputStream()));
			int res = json.getInt("res");
			handler.sendEmptyMessage(CheckinHandler.MSG_DISMISS);
			if (res == RES_LOGIN) {
				Message msg = handler.obtainMessage(CheckinHandler.MSG_LOGIN);
				Bundle bundle = new Bundle();
				bundle.putString("appname", resolveAppName(ctx, pkg));
				bundle.putString("package", pkg);
				msg.setData(bundle);
				msg.obj = url;
				handler.sendMessage(msg);
			} else {
				handler.obtainMessage(CheckinHandler.MSG_RESULT, new CheckinResult(res, json.optString("title"),
						json.optInt("score"), json.optString("html"), pkg)).sendToTarget();
			}
		} catch (JSONException e) {
			LogUtils.w("bad check-in reply: %s", e);
			handler.sendEmptyMessage(CheckinHandler.MSG_DISMISS);
			handler.sendEmptyMessage(CheckinHandler.MSG_CHECKIN_FAILED);
		} catch (IOException e) {
			LogUtils.w("check-in failed: %s", e);
			handler.sendEmptyMessage(CheckinHandler.MSG_DISMISS);
			handler.sendEmptyMessage(CheckinHandler.MSG_CONNECTION_FAILED);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Receives the outcome of sendCheckinRequest on the UI thread. A check-in answered by the
	 * server opens the result dialog.
	 */
	public static abstract class CheckinHandler extends Handler {
		static final int MSG_RESULT = 0;
		static final int MSG_DISMISS = 1;
		static final int MSG_CONNECTION_FAILED = 2;
		/** data holds "appname" and "package", obj the url of the check-in to redo after login. */
		static final int MSG_LOGIN = 3;
		static final int MSG_CHECKIN_FAILED = 4;
		static final int MSG_NO_CONNECTION = 5;
		/** arg1 is the HTTP status, obj its message. */
		static final int MSG_ERROR_RESPONSE = 6;

		private final Context context;

		public CheckinHandler(Context context) {
			super(Looper.getMainLooper());
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESULT:
				CheckinDialog dialog = new CheckinDialog(context, CheckinDialog.TYPE_CHECKIN);
				dialog.setResult((CheckinResult) msg.obj);
				dialog.show();
				break;
			case MSG_DISMISS:
				dismissProgressDialog();
				break;
			case MSG_CONNECTION_FAILED:
				connectionFailed();
				break;
			case MSG_LOGIN:
				// The check-in is redone for the package after login, so the package is what
				// login keeps.
				login(msg.getData().getString("package"), (String) msg.obj);
				break;
			case MSG_CHECKIN_FAILED:
				checkinFailed();
				break;
			case MSG_NO_CONNECTION:
				noConnection();
				break;
			case MSG_ERROR_RESPONSE:
				errorResponse(msg.arg1, (String) msg.obj);
				break;
			default:
				break;
			}
		}

		protected abstract void dismissProgressDialog();

		protected abstract void login(String appName, String url);

		protected abstract void connectionFailed();

		protected abstract void checkinFailed();

		protected abstract void noConnection();

		protected abstract void errorResponse(int code, String msg);
	}
}
