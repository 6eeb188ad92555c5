/*
 * Lazily created singleton that keeps a queue of suggested users fetched from the server.
 * getSuggetsion removes and returns the head, requesting nine more whenever the queue is empty or
 * three or fewer remain. Responses flow requestFinished → fillList → addSuggestion. A one-shot
 * FinishDelegate is called once a fill leaves the queue non-empty, then cleared.
 */
package com.jalvedex.chat;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionManager implements UrlRequest.RequestDelegate {
	private static SuggestionManager instance = null;
	private static final String SUGGESTION_URL = "json_short_suggestlist";

	private FinishDelegate delegate;

	public static class SuggestionCard {
		private int userId;
		private String name;
		private String thumbUrl;
		private String thumbType;
		private String aboutMe;
		private String reason;

		public SuggestionCard(int uid, String name) {
			this.userId = uid;
			this.name = name;
		}

		public String getThumbUrl() {
			return thumbUrl;
		}

		/**
		 * Removes every occurrence of the cache-file prefix and of "../"; for example
		 * "../img/a.png" becomes "img/a.png". The argument must be non-null, which fillList
		 * ensures with its "" default.
		 */
		public void setThumbUrl(String thumbUrl) {
			String header = "papaya_cache_file://";
			String subHeager = "../";
			if(thumbUrl.contains(header) || thumbUrl.contains(subHeager)){
				this.thumbUrl = thumbUrl.replace(header, "").replace(subHeager, "");
			}else{
				this.thumbUrl = thumbUrl;
			}
			
			
		}

		public String getThumbType() {
			return thumbType;
		}

		public void setThumbType(String thumbType) {
			this.thumbType = thumbType;
		}

		public String getAboutMe() {
			return aboutMe;
		}

		public void setAboutMe(String aboutMe) {
			this.aboutMe = aboutMe;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public int getUserId() {
			return userId;
		}

		public String getName() {
			return name;
		}

	}

	public FinishDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(FinishDelegate delegate) {
		this.delegate = delegate;
	}

	private SuggestionManager() {

	}

	private ArrayList<SuggestionCard> list;

	public static SuggestionManager getInstance() {
		if (instance == null) {
			instance = new SuggestionManager();
		}
		return instance;
	}

	/**
	 * Creates the list on first use; null cards are ignored.
	 */
	public synchronized void addSuggestion(SuggestionCard c) {
		if(list == null){
			list = new ArrayList<SuggestionCard>();
		}
		if (c != null) {
			list.add(c);
		}
	}

	/**
	 * Example: with five queued cards, a call returns the first and leaves four, so no request is
	 * made; the next call leaves three and triggers a request. An empty queue returns null and
	 * triggers a request. Each call at three or fewer starts a new request, so several can be in
	 * flight.
	 */
	public synchronized SuggestionCard getSuggetsion() {
		SuggestionCard card = null;
		if (list == null || list.size() == 0) {
			requestSuggesData(this);
		} else {
			card = list.get(0);
			list.remove(0);
			if (list.size() <= 3) {
				requestSuggesData(this);
			}
		}
		return card;
	}

	public void fillList(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = WebUtils.getJsonObject(array, i);
			SuggestionCard c = new SuggestionCard(WebUtils.getJsonInt(json,
					"uid", 0), WebUtils.getJsonString(json, "name", ""));
			c.setThumbUrl(WebUtils.getJsonString(json, "thumb", ""));
			c.setThumbType(WebUtils.getJsonString(json, "thumb_type", ""));
			c.setAboutMe(WebUtils.getJsonString(json, "aboutme", ""));
			c.setReason(WebUtils.getJsonString(json, "reason", ""));
			addSuggestion(c);
		}
		// The delegate fires only if cards are queued after the fill, and it is cleared so a
		// setDelegate call yields at most one notification.
		if (list != null && list.size() > 0) {
			if (delegate != null) {
				delegate.onFinished();
				delegate = null;
			}
		}

	}

	/**
	 * A failure is only logged; the next getSuggetsion call requests again if the queue is still
	 * empty or low.
	 */
	public void requestFailed(UrlRequest failRequest, int statusCode) {
		LogUtils.w("suggestion request Failed %d", statusCode);
	}

	public void requestFinished(UrlRequest finishedRequest) {
		try {
			// The response is decoded as UTF-8; a JSON parse error is logged and nothing is added.
			String results = LangUtils.utf8String(finishedRequest.getData(), "");
			JSONObject json = new JSONObject(results);
			JSONArray array = WebUtils.getJsonArray(json, "r_list");
			fillList(array);
		} catch (JSONException e) {
			LogUtils.e(e, "generat json array error");
		}

	}

	private void requestSuggesData(UrlRequest.RequestDelegate delegate) {
		HashMap<String, Object> para = new HashMap<String, Object>();
		// Each request asks the server for nine suggestions.
		para.put("amount", 9);
		UrlRequest r = new UrlRequest(WebUtils.createURL(WebUtils
				.compositeUrl(SUGGESTION_URL, para)), false);
		r.setDelegate(delegate);
		r.start(true);
	}

	public interface FinishDelegate {
		void onFinished();
	}
}
