/*
 * Shows the user's installed games together with their check-in counts. On every resume, the
 * activity posts the list of installed packages to the server. requestFinished keeps only entries
 * whose package is still installed on the device. When none are left, it builds plain rows from
 * the local check-in database instead. It then sets the adapter and the title inside a posted
 * Runnable. A non-cancelable translucent dialog is shown in onCreate and hidden on the first
 * response or failure. Tapping a row's icon or play button launches that game.
 */
package com.jalvedex.game;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.db.PPYCheckinDBBase;
import com.jalvedex.service.AppManager;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.TransparentMaskView;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 * Classname: MyGamesActivity <br>
 * <br>
 * 
 * Description:Activity for my games.
 */
public class MyGamesActivity extends TitleActivity implements
		UrlRequest.RequestDelegate {

	/** The gamelist url. */
	private static String GAMELIST_URL = "games/json_cg_more_games";

	/** The game list. */
	private ListView gameList;

	/** The progress dialog. */
	private Dialog progressDialog;

	/** The pm. */
	PackageManager pm;
	
	/**
	 * After a successful response, holds either the countdown text or the default title.
	 */
	private TextView title;

	/** The countdown info. */
	JSONObject countdownInfo;

	/** The apps. */
	List<GameInfo> apps;

	@Override
	protected boolean needCustomTitle() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvedex.PPYActivity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = (TextView) findViewById(RR.id("my_games_title"));
		gameList = (ListView) findViewById(RR.id("my_games_list"));
		// A full-screen translucent dialog with a TransparentMaskView and no cancel. It blocks
		// input until hideProgress or finish dismisses it.
		progressDialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		progressDialog.setContentView(new TransparentMaskView(this));
		progressDialog.setCancelable(false);
		pm = getPackageManager();
		setTitle(RR.stringID("mygames_title"));
		// The mask is shown only here, once, while onResume sends a request on every resume. Later
		// refreshes therefore run without it.
		showProgress();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvedex.PPYActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		sendGameListRequest();
	}

	/**
	 * Send game list request.
	 */
	private void sendGameListRequest() {
		// Cleared so that a response without a "game" object does not show the countdown from an
		// earlier request.
		countdownInfo = null;
		UrlRequest req = new UrlRequest(WebUtils.createURL(GAMELIST_URL), false);
		JSONArray jsa;
		// With check-ins enabled, the installed-app lists of types 0 and 4 are merged into one
		// array. An element whose get throws is skipped.
		if (PapayaConfigBase.ENABLE_CHECKIN) {
			jsa = AppManager.listInstalled2JSON(0);
			JSONArray jsa2 = AppManager.listInstalled2JSON(4);
			for (int i = 0; i < jsa2.length(); ++i) {
				try {
					jsa.put(jsa2.get(i));
				} catch (JSONException e) {
				}
			}
		} else {
			jsa = AppManager.listInstalled2JSON();
		}
		// The packages are sent as one comma-joined string, such as "a,b,".
		req.addPostParam("packages", toString(jsa));
		req.addPostParam("package", getPackageName());
		req.addPostParam("tag", "1");
		req.connectTimeout = 5000;
		req.setDelegate(this);
		req.start(false);
	}

	/**
	 * To string.
	 * 
	 * @param jsa
	 *            the jsa
	 * @return the string
	 */
	private String toString(JSONArray jsa) {
		// Appends each element's optString followed by a comma, so ["a","b"] becomes "a,b," with a
		// trailing comma. An empty array gives "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < jsa.length(); i++) {
			sb.append(jsa.optString(i) + ",");
		}
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvedex.PPYActivity#myLayout()
	 */
	protected int myLayout() {
		return RR.layoutID("games_layout");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalvedex.web.UrlRequest.RequestDelegate#requestFailed(com.jalvedex.web
	 * .UrlRequest, int)
	 */
	public void requestFailed(UrlRequest failRequest, int statusCode) {
		// A failure only removes the mask. The list and title keep whatever they showed before.
		hideProgress();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalvedex.web.UrlRequest.RequestDelegate#requestFinished(com.jalvedex.web
	 * .UrlRequest)
	 */
	public void requestFinished(UrlRequest finishedRequest) {
		hideProgress();
		String result = LangUtils.stringValue(finishedRequest.getData());
		JSONObject resultobj = WebUtils.parseJsonObject(result);
		// If the body is not a JSON object, or has no "games" array, nothing on screen changes
		// apart from the mask, which is already hidden.
		if (resultobj != null) {
			JSONArray jsa = resultobj.optJSONArray("games");
			if (jsa != null) {
				JSONObject game = resultobj.optJSONObject("game");
				if (game != null) {
					countdownInfo = game.optJSONObject("countdown");
				}
				apps = new ArrayList<MyGamesActivity.GameInfo>();
				for (int i = 0; i < jsa.length(); i++) {
					JSONObject gameobj = jsa.optJSONObject(i);
					String name = gameobj.optString("package", "");
					if (isAppExist(name)) {
						GameInfo info = new GameInfo();
						info.packageName = name;
						info.gameName = gameobj.optString("name", "");
						info.iconUrl = gameobj.optString("icon", "");
						int schemeEnd = info.iconUrl.lastIndexOf("://");
						if (schemeEnd >= 0) {
							info.iconUrl = info.iconUrl.substring(schemeEnd
									+ "://".length());
						}
						info.userCheckins = gameobj.optInt("user_checkin_times",
								0);
						info.topCheckins = gameobj
								.optInt("top_checkin_times", 0);
						info.sumCheckins = gameobj.optInt("sum_checkin_times",
								0);
						info.id = gameobj.optInt("id", 0);
						info.userCheckins = gameobj.optInt("user_checkin_times",
								0);
						info.playerAmount = gameobj.optInt(
								"get_players_amount", 0);
						apps.add(info);
					}
				}
				// If the server listed no game that is still installed, installed packages from
				// the local check-in database (types 0, then 4) are added instead. Their id of -1
				// makes getView hide the total and top counts. Their gameName and iconUrl stay
				// null.
				if (apps.size() == 0) {
					JSONArray jsarray = PPYCheckinDBBase.getDBInstance()
							.getAppsByType(0);
					for (int i = 0; i < jsarray.length(); i++) {
						String packageName = jsarray.optString(i);
						if (isAppExist(packageName)) {
							GameInfo info = new GameInfo();
							info.packageName = packageName;
							info.userCheckins = 0;
							info.topCheckins = 0;
							info.sumCheckins = 0;
							info.id = -1;
							info.userCheckins = 0;
							info.playerAmount = 0;
							apps.add(info);
						}
					}
					jsarray = PPYCheckinDBBase.getDBInstance().getAppsByType(4);
					for (int i = 0; i < jsarray.length(); i++) {
						String packageName = jsarray.optString(i);
						if (isAppExist(packageName)) {
							GameInfo info = new GameInfo();
							info.packageName = packageName;
							info.userCheckins = 0;
							info.topCheckins = 0;
							info.sumCheckins = 0;
							info.id = -1;
							info.userCheckins = 0;
							info.playerAmount = 0;
							apps.add(info);
						}
					}
				}
				// apps and countdownInfo are read when the Runnable runs, not when it is posted. A
				// new request that replaces them first changes what is shown.
				ViewUtils.post(new Runnable() {
					public void run() {
						gameList.setAdapter(new GamesAdapter(MyGamesActivity.this,
								-1, apps));
						// Missing fields default to 24 hours and 0 minutes. For example, {"h":3}
						// is formatted as 3 hours and 0 minutes.
						if (countdownInfo != null) {
							title.setText(
									LangUtils.format(Papaya
											.getString("mygames_countdown"),
											countdownInfo.optInt("h", 24),
											countdownInfo.optInt("m", 0)));
						}else{
							title.setText(RR.stringID("mygames_title"));
						}
					}
				});
			}
		}
	}

	/**
	 * Checks if is app exist.
	 * 
	 * @param packageName
	 *            the package name
	 * @return true, if is app exist
	 */
	private boolean isAppExist(String packageName) {
		// An empty name returns false without a lookup. An uninstalled package makes
		// getApplicationInfo throw NameNotFoundException, which is caught, so the result stays
		// false.
		boolean exists = false;
		if (!LangUtils.isEmpty(packageName)) {
			try {
				ApplicationInfo appinfo = pm.getApplicationInfo(packageName,
						ApplicationInfo.FLAG_SYSTEM);
				if (appinfo != null) {
					exists = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return exists;
	}

	/**
	 * Gets the app label.
	 * 
	 * @param packageName
	 *            the package name
	 * @return the app label
	 */
	private CharSequence getAppLabel(String packageName) {
		// Uses the same lookup as isAppExist but returns the installed label. It returns null when
		// the name is empty or the package is missing, which leaves the TextView empty.
		CharSequence sequence = null;
		if (!LangUtils.isEmpty(packageName)) {
			try {
				ApplicationInfo appinfo = pm.getApplicationInfo(packageName,
						ApplicationInfo.FLAG_SYSTEM);
				if (appinfo != null) {
					sequence = appinfo.loadLabel(pm);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return sequence;
	}

	/**
	 * Start game.
	 * 
	 * @param packageName
	 *            the package name
	 */
	private void startGame(String packageName) {
		// This app is opened through the activity class of the entry config's IDX_GAME entry rather than
		// through its launch intent.
		if (getPackageName().equals(packageName)) {
			// We're launching this app
			Class<?> activityClass = PapayaConfigBase.getEntryConfig().get(EntryActivity.IDX_GAME).activityClass;
			PPYActivityManager.startActivity(new Intent(this, activityClass));
		} else {
			PPYActivityManager.startActivity(pm
					.getLaunchIntentForPackage(packageName));
		}
	}

	/**
	 * 
	 * 
	 * Classname: MyGamesActivity <br>
	 * <br>
	 * 
	 * Description:GamesAdapter.
	 */
	private class GamesAdapter extends ArrayAdapter<GameInfo> implements
			UrlRequest.RequestDelegate {

		/** The default drawable. */
		private Drawable defaultDrawable = Papaya
				.getDrawable("icon_defaultapp");

		/**
		 * Instantiates a new games adapter.
		 * 
		 * @param context
		 *            the context
		 * @param textViewResourceId
		 *            the text view resource id
		 * @param objects
		 *            the objects
		 */
		public GamesAdapter(Context context, int textViewResourceId,
				List<GameInfo> objects) {
			// Passes -1 as the resource id. getView is fully overridden, so the base class never
			// inflates views from it.
			super(context, textViewResourceId, objects);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A null item gets an empty placeholder View instead of a bound row.
			GameInfo info = getItem(position);
			if (info == null) {
				return new View(MyGamesActivity.this);
			}
			// Recycled rows are reused. Every field below, including visibility and the listener,
			// is set again on each bind, so no state is left over from an earlier item.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						RR.layoutID("games_listitem"), null);
			}
			// The icon is read from the package manager on every bind. The default drawable is
			// used when the lookup fails.
			Drawable d = loadIcon(info.packageName);
			if (d != null) {
				convertView.findViewById(RR.id("appimg"))
						.setBackgroundDrawable(d);
			} else {
				convertView.findViewById(RR.id("appimg"))
						.setBackgroundDrawable(defaultDrawable);
			}
			((TextView) convertView
					.findViewById(RR.id("app_label")))
					.setText(getAppLabel(info.packageName));
			((TextView) convertView
					.findViewById(RR.id("checkin_detail_me")))
					.setText(LangUtils.format(
							Papaya.getString("mygames_checkins_me"),
							info.userCheckins));
			((TextView) convertView
					.findViewById(RR.id("checkin_detail_top")))
					.setText(LangUtils.format(
							Papaya.getString("mygames_checkins_top"),
							info.topCheckins));
			// Rows that came from the server show the total check-ins. Values of 1,000,000 or more
			// are shown in whole millions with integer division, so 2,500,000 shows as "2m" and
			// 999,999 shows in full.
			if (info.id != -1) {
				convertView.findViewById(
						RR.id("sum_checkin_number")).setVisibility(
						View.VISIBLE);
				convertView.findViewById(RR.id("sum_checkin_icon"))
						.setVisibility(View.VISIBLE);
				convertView.findViewById(
						RR.id("checkin_detail_top")).setVisibility(
						View.VISIBLE);
				((TextView) convertView.findViewById(RR
						.id("sum_checkin_number")))
						.setText(""
								+ (info.sumCheckins < 1000000 ? info.sumCheckins
										: (info.sumCheckins / 1000000 + "m")));
			} else {
				// Local fallback rows hide these views with INVISIBLE rather than GONE, so the row
				// layout keeps its space.
				convertView.findViewById(
						RR.id("sum_checkin_number")).setVisibility(
						View.INVISIBLE);
				convertView.findViewById(RR.id("sum_checkin_icon"))
						.setVisibility(View.INVISIBLE);
				convertView.findViewById(
						RR.id("checkin_detail_top")).setVisibility(
						View.INVISIBLE);
			}
			// A new listener holding this row's package is attached to both the play button and
			// the icon on each bind.
			ClickListener listener = new ClickListener(info.packageName);
			convertView.findViewById(RR.id("playbtn"))
					.setOnClickListener(listener);
			convertView.findViewById(RR.id("appimg"))
					.setOnClickListener(listener);
			return convertView;
		}

		/**
		 * Load icon.
		 * 
		 * @param packageName
		 *            the package name
		 * @return the drawable
		 */
		private Drawable loadIcon(String packageName) {
			Drawable d = null;
			if (!LangUtils.isEmpty(packageName)) {
				try {
					ApplicationInfo appinfo = pm.getApplicationInfo(
							packageName, ApplicationInfo.FLAG_SYSTEM);
					if (appinfo != null) {
						d = appinfo.loadIcon(pm);
					}
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			return d;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.jalvedex.web.UrlRequest.RequestDelegate#requestFailed(com.jalvedex
		 * .web.UrlRequest, int)
		 */
		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.jalvedex.web.UrlRequest.RequestDelegate#requestFinished(com.jalvedex
		 * .web.UrlRequest)
		 */
		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			// A finished request refreshes the rows through a posted notifyDataSetChanged.
			// Failures are ignored.
			ViewUtils.post(new Runnable() {
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * 
	 * 
	 * Classname: MyGamesActivity <br>
	 * <br>
	 * 
	 * Description:ClickListener.
	 */
	private class ClickListener implements View.OnClickListener {

		/** The pkg. */
		private String pkg;

		/**
		 * Instantiates a new click listener.
		 * 
		 * @param packagename
		 *            the pkg
		 */
		ClickListener(String packagename) {
			pkg = packagename;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			// Launches the package captured when the row was bound.
			startGame(pkg);
		}
	}

	/**
	 * 
	 * 
	 * Classname: MyGamesActivity <br>
	 * <br>
	 * 
	 * Description:GameInfo.
	 */
	public static class GameInfo {

		/** The checkins. */
		public int id, userCheckins, playerAmount, topCheckins, sumCheckins;

		/** The game name. */
		public String gameName, iconUrl, packageName;
	}

	/**
	 * Show progress.
	 */
	public void showProgress() {
		progressDialog.show();
	}

	/**
	 * Hide progress.
	 */
	public void hideProgress() {
		progressDialog.dismiss();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvedex.PPYActivity#finish()
	 */
	@Override
	public void finish() {
		super.finish();
		// progressDialog is assigned only after super.onCreate returns, so a finish during that
		// call would find it null.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
