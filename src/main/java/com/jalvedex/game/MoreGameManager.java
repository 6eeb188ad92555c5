package com.jalvedex.game;

import com.jalvedex.db.Database;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that fetches the "more games" feed, keeps the parsed list and the recommended top
 * game, and caches a game array in the settings database under Key. Results reach the UI only
 * through the RequestNotify delegate, and callers decide when to call fillList.
 */
public class MoreGameManager implements UrlRequest.RequestDelegate {

	/** The Constant Key. */
	private static final String Key = "more_game_first_show";

	/** The singleton. */
	private static MoreGameManager instance;

	/** The db. */
	Database db;

	/** The is first show. */
	private boolean isFirstShow = true;

	/** The is loading. */
	private boolean isLoading = false;

	/** The list. */
	private ArrayList<GameItem> list = new ArrayList<GameItem>();

	/** The top game. */
	private TopGame topGame = new TopGame();

	/** The del. */
	private RequestNotify del;

	/**
	 * Instantiates a new more game manager.
	 */
	private MoreGameManager() {
		// The cache is loaded during construction, so the first getInstance() call reads the
		// settings database.
		isFirstShow = loadData();
	}

	/**
	 * Sets the first show.
	 * 
	 * @param isFirstShow
	 *            the new first show
	 */
	public void setFirstShow(boolean isFirstShow) {
		this.isFirstShow = isFirstShow;
	}

	/**
	 * Checks if is first show.
	 * 
	 * @return true, if is first show
	 */
	public boolean isFirstShow() {
		return isFirstShow;
	}

	/**
	 * Gets the game list.
	 * 
	 * @return the game list
	 */
	public ArrayList<GameItem> getGameList() {
		return list;
	}

	/**
	 * Gets the top game.
	 * 
	 * @return the top game
	 */
	public TopGame getTopGame() {
		return topGame;
	}

	/**
	 * Gets the single instance of MoreGameManager.
	 * 
	 * @return single instance of MoreGameManager
	 */
	public static MoreGameManager getInstance() {
		if (instance == null) {
			instance = new MoreGameManager();
		}
		return instance;
	}

	/**
	 * Sets the delegate.
	 * 
	 * @param del
	 *            the new delegate
	 */
	public void setDelegate(RequestNotify del) {
		this.del = del;
	}

	/**
	 * Request interface.
	 */
	public interface RequestNotify {

		/**
		 * On finished.
		 * 
		 * @param isFirst
		 *            the is first
		 * @param game
		 *            the game
		 */
		public void onFinished(boolean isFirst, JSONArray game);

		/**
		 * On failed.
		 * 
		 * @param isFirst
		 *            the is first
		 */
		public void onFailed(boolean isFirst);
	}

	/**
	 * Start first request.
	 */
	public void startFirstRequest() {
		// isLoading blocks another first request until the current one succeeds or fails.
		// startMoreRequest neither checks nor sets it.
		if (!isLoading) {
			isLoading = true;
			UrlRequest request;
			request = new UrlRequest(
					WebUtils.createURL("games/json_shake_and_rec"), false);
			request.setDelegate(this);
			request.start(true);
		}
	}

	/**
	 * Start more request.
	 */
	public void startMoreRequest() {
		UrlRequest request;
		request = new UrlRequest(WebUtils
				.createURL("games/json_shake_and_rec_more?page_size=10"), false);
		request.setDelegate(this);
		request.start(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvedex.web.UrlRequest.RequestDelegate#requestFailed(com.jalvedex.web.UrlRequest, int)
	 */
	public void requestFailed(UrlRequest failRequest, int statusCode) {
		isLoading = false;
		if (del != null) {
			// Passes true for a failed first request and false for a failed "more" request, using
			// the same URL test as requestFinished.
			del.onFailed(failRequest.getUrl().toString()
					.contains("json_shake_and_rec_more") ? false : true);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvedex.web.UrlRequest.RequestDelegate#requestFinished(com.jalvedex.web.UrlRequest)
	 */
	public void requestFinished(UrlRequest finishedRequest) {

		isLoading = false;
		String con = LangUtils.utf8String(finishedRequest.getData(), "");
		JSONObject json = WebUtils.parseJsonObject(con);
		JSONArray array = WebUtils.getJsonArray(json, "games");
		// The "more" URL contains the first request's name as a prefix. That is why the longer
		// name is the one tested: testing "json_shake_and_rec" would match both requests.
		if (finishedRequest.getUrl().toString()
				.contains("json_shake_and_rec_more")) {
			// Once a "more" page arrives, isFirstShow ends up false and stays false until
			// setFirstShow changes it.
			if (isFirstShow) {
				isFirstShow = isFirstShow ? false : true;
			}
			if (del != null) {
				del.onFinished(false, array);
			}
		} else {
			// Only the first request reads "rec". It overwrites the shared topGame in place, so
			// anyone holding getTopGame() sees the new data.
			JSONObject top = WebUtils.getJsonObject(json, "rec");
			topGame.setData(top);
			if (del != null) {
				del.onFinished(true, array);
			}
		}
	}

	/**
	 * Fill list.
	 * 
	 * @param game
	 *            the game
	 * @param clearList
	 *            the clear list
	 */
	public void fillList(JSONArray game, boolean clearList) {
		if (game != null) {
			// With clearList false the items are appended, so calling again with the same array
			// duplicates entries.
			if (clearList) {
				list.clear();
			}
			for (int i = 0; i < game.length(); i++) {
				GameItem temp = new GameItem(WebUtils.getJsonObject(game, i));
				if (temp != null) {
					list.add(temp);
				}
			}
			// Only a first page (clearList) is stored, and it replaces the previous value; pages
			// appended later are not. A null array leaves both list and cache untouched.
			if (clearList) {
				saveData(game.toString());
			}
		}

	}

	/**
	 * Save data.
	 * 
	 * @param data
	 *            the data
	 */
	private void saveData(String data) {
		if (db == null) {
			db = WebDatabaseManager.getInstance().settingDB();
		}
		db.kvSave(Key, data);
	}

	/**
	 * Load data.
	 * 
	 * @return true, if successful
	 */
	private boolean loadData() {
		// Returns true when nothing is cached or the cached text is not a JSON array, and the
		// constructor stores that as isFirstShow. A readable cache fills list.
		boolean result = false;
		if (db == null) {
			db = WebDatabaseManager.getInstance().settingDB();
		}
		String ret = db.newKV(Key);
		if (!LangUtils.isEmpty(ret)) {
			try {
				JSONArray jArray = new JSONArray(ret);
				fillList(jArray, false);
			} catch (JSONException e) {
				LogUtils.e("json error ret = %s", ret);
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 
	 * 
	 * Classname: MoreGameManager	<br><br>
	 * 
	 * Description:MoreGameManager Gameitem.
	 */
	protected class GameItem {

		/** The icon url. */
		protected String iconUrl;

		/** The title. */
		protected String title;

		/** The downloads. */
		protected int downloads;

		/** The players. */
		protected int players;

		/** The package. */
		protected String packageName;

		/** The users. */
		protected ArrayList<HashMap<String, Object>> users;

		/**
		 * Instantiates a new game item.
		 */
		public GameItem() {
		}

		/**
		 * Instantiates a new game item.
		 * 
		 * @param json
		 *            the json
		 */
		public GameItem(JSONObject json) {
			super();
			setData(json);
		}

		/**
		 * Sets the data.
		 * 
		 * @param json
		 *            the new data
		 */
		public void setData(JSONObject json) {
			iconUrl = WebUtils.removeCacheHeader(WebUtils.getJsonString(json,
					"icon", ""));
			title = WebUtils.getJsonString(json, "name", "");
			downloads = WebUtils.getJsonInt(json, "sum_checkin_times", 0);
			packageName = WebUtils.getJsonString(json, "package", "");
			players = WebUtils.getJsonInt(json, "get_players_amount", 0);
			JSONArray array = WebUtils.getJsonArray(json, "recent_kings");
			// Each item gets a fresh users list. Every map holds "id" as an Integer and "name" and
			// "thumb" as Strings, and MoreGameViewHolder casts on that basis.
			users = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject temp = WebUtils.getJsonObject(
						WebUtils.getJsonObject(array, i), "user");
				HashMap<String, Object> userdata = new HashMap<String, Object>();
				userdata.put("id", WebUtils.getJsonInt(temp, "id", 0));
				userdata.put("name", WebUtils.getJsonString(temp, "name", ""));
				userdata.put("thumb", WebUtils.removeCacheHeader(WebUtils
						.getJsonString(temp, "thumb", "")));
				users.add(userdata);
			}
		}

		/**
		 * Gets the title.
		 * 
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * Sets the title.
		 * 
		 * @param title
		 *            the new title
		 */
		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * Gets the downloads.
		 * 
		 * @return the downloads
		 */
		public int getDownloads() {
			return downloads;
		}

		/**
		 * Sets the downloads.
		 * 
		 * @param downloads
		 *            the new downloads
		 */
		public void setDownloads(int downloads) {
			this.downloads = downloads;
		}

		/**
		 * Gets the package name.
		 * 
		 * @return the package name
		 */
		public String getPackageName() {
			return packageName;
		}

		/**
		 * Sets the package name.
		 * 
		 * @param packageName
		 *            the new package name
		 */
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
	}

	/**
	 * 
	 * 
	 * Classname: MoreGameManager
	 * <br><br>
	 * 
	 * Description: TopGame.
	 */
	protected class TopGame extends GameItem {

		/** The reason. */
		protected String reason;

		/** The apk size. */
		protected String apkSize;

		/** The banner_link. */
		protected String shotUrl;

		/**
		 * Instantiates a new top game.
		 */
		public TopGame() {
		}

		/**
		 * Instantiates a new top game.
		 * 
		 * @param json
		 *            the json
		 */
		public TopGame(JSONObject json) {
			super();
			setData(json);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.jalvedex.game.MoreGameManager.GameItem#setData(org.json.JSONObject)
		 */
		@Override
		public void setData(JSONObject json) {
			iconUrl = WebUtils.removeCacheHeader(WebUtils.getJsonString(json,
					"icon", ""));
			title = WebUtils.getJsonString(json, "name", "");
			packageName = WebUtils.getJsonString(json, "package", "");
			reason = WebUtils.getJsonString(json, "reason", "");
			shotUrl = WebUtils.removeCacheHeader(WebUtils.getJsonString(json,
					"banner_link", ""));
			apkSize = WebUtils.getJsonString(json, "apk_size", "0");
		}
	}
}
