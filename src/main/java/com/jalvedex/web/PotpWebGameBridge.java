package com.jalvedex.web;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameVersion;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;
import java.net.URL;

import org.json.JSONObject;

/**
 * Joins the pages and the games: it takes the game commands of papaya:// URLs that the controller
 * leaves over, and calls back the page that sent the last one.
 * <ul>
 * <li>papaya://startgame?&lt;game id&gt; starts the game.</li>
 * <li>papaya://downloadgame~{"id":n,"lang":"..","name":".."} fetches the game's files (command
 * 406) with a progress bar at the bottom of the screen; the page is then called with
 * gameDownloaded(id, 'lang', 'name').</li>
 * </ul>
 */
public class PotpWebGameBridge {
	private static PotpWebGameBridge instance;

	private WeakReference<PPYWebView> webViewRef;

	public static synchronized PotpWebGameBridge getInstance() {
		if (instance == null) {
			instance = new PotpWebGameBridge();
		}
		return instance;
	}

	/**
	 * @return false when the action is not a game command
	 */
	public boolean handlePapayaUrl(WebViewController controller, @CheckForNull PPYWebView webView, String action,
			@CheckForNull String jsonVar, String relativeUrl, URL baseUri) {
		if ("startgame".equals(action)) {
			setWebView(webView);
			startGame(LangUtils.intValue(relativeUrl), jsonVar);
			return true;
		} else if ("downloadgame".equals(action)) {
			setWebView(webView);
			JSONObject json = WebUtils.parseJsonObject(jsonVar);
			if (json == null) {
				LogUtils.w("invalid downloadgame parameter %s", jsonVar);
			} else {
				downloadGame(controller, WebUtils.getJsonInt(json, "id", 0),
						WebUtils.getJsonString(json, "lang", PapayaConfigBase.LANG), WebUtils.getJsonString(json, "name", ""));
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs js in the page that sent the last game command.
	 */
	public void callJS(String js) {
		PPYWebView view = webViewRef != null ? webViewRef.get() : null;
		if (view != null && !view.isClosed()) {
			view.callJS(js);
		} else {
			LogUtils.w("no game page for %s", js);
		}
	}

	public void startGame(int gameId, @CheckForNull String extra) {
		LogUtils.i("start game %d, %s", gameId, extra);
		Intent i = new Intent(Papaya.getApplicationContext(), CanvasActivity.class);
		i.putExtra("game_id", gameId);
		if (extra != null) {
			i.putExtra("extra", extra);
		}
		PPYActivityManager.startActivity(i);
	}

	private void downloadGame(WebViewController controller, int gameId, String lang, String name) {
		GameVersion version = CacheManager.getGameCache().getVersion();
		if (version.startDownload(gameId, lang, name)) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			version.showDownloadView(controller.getContentLayout(), lp);
		}
	}

	private void setWebView(@CheckForNull PPYWebView webView) {
		if (webView != null) {
			webViewRef = new WeakReference<PPYWebView>(webView);
		}
	}
}
