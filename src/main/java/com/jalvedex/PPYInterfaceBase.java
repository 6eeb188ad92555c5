package com.jalvedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.checkin.CheckinBanner;
import com.jalvedex.checkin.PPYCheckinGroup;
import com.jalvedex.db.PPYCheckinDBBase;
import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameConfig;
import com.jalvedex.service.PPYPluginGroupManager;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.PapayaWebContentProvider;

import java.util.Date;

/**
 * Glue between the SDK screens and the game of a game build: it starts the SDK with the keys of
 * assets/game.config and leads back to the running game.
 */
public class PPYInterfaceBase implements PPYKeepClass {
	private static PPYInterfaceBase instance;
	/** How long the check-in banner stays before it leaves by itself, in ms. */
	private static final long CHECKIN_BANNER_LENGTH = 5000;
	private CheckinBanner checkinBanner;
	/** Ranks the installed apps that can run check-ins. */
	private final PPYCheckinGroup checkinGroup = new PPYCheckinGroup("checkin");

	public static synchronized PPYInterfaceBase getInstance() {
		if (instance == null) {
			instance = (PPYInterfaceBase) LangUtils.newSubClassInstance("com.jalvedex.PPYInterface", "com.jalvedex.PPYInterfaceBase");
		}
		return instance;
	}

	/**
	 * Starts the SDK when it is not running, with the context it last ran with.
	 */
	public void makesurePapayaInit() {
		makesurePapayaInit(Papaya.getApplicationContext());
	}

	/**
	 * Reads assets/game.config, builds the SDK configuration from it and initializes the SDK. A
	 * missing or invalid game.config leaves the SDK uninitialized.
	 */
	public void makesurePapayaInit(Context ctx) {
		if (!Papaya.canInitialize(ctx)) {
			return;
		}
		final Context appCtx = ctx.getApplicationContext();
		try {
			GameConfig.initialize(appCtx);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to read game.config");
			return;
		}
		final String key = GameConfig.SOCIAL_KEY;
		final PPYSNSRegion region = GameConfig.REGION;
		final boolean skip = GameConfig.SKIP_REGISTER;
		final int channels = GameConfig.IN_APP_BILLING ? 1 : 0;
		PPYSocial.Config cfg = new PPYSocial.Config() {
			@Override
			public String getApiKey() {
				return key;
			}

			@Override
			public String getChinaApiKey() {
				return key;
			}

			@Override
			public PPYSNSRegion getSNSRegion() {
				return region;
			}

			@Override
			public String getPreferredLanguage() {
				return "auto";
			}

			@Override
			public String getAndroidMapsAPIKey() {
				return null;
			}

			@Override
			public int timeToShowRegistration() {
				return 3;
			}

			@Override
			public int getBillingChannels() {
				return channels;
			}

			@Override
			public boolean isLeaderboardVisible() {
				return true;
			}

			@Override
			public boolean isSkipEnabledInRegistration() {
				return skip;
			}

			@Override
			public Class getRClass() {
				try {
					return Class.forName(appCtx.getPackageName() + ".R");
				} catch (ClassNotFoundException e) {
					return null;
				}
			}
		};
		SocialInternalBase.getInstance().initialize(appCtx, cfg);
	}

	/**
	 * Tells the user when there is no network.
	 */
	public void showNetErrorDialog(Activity a) {
		if (!SysUtils.isNetworkAvailable(a)) {
			new CustomDialog.Builder(a)
					.setMessage(Papaya.getString("base_no_network"))
					.setPositiveButton(Papaya.getString("base_ok"), null)
					.show();
		}
	}

	/**
	 * Called when the game's screen comes to the front: counts the launch, and shows the check-in
	 * banner over it when check-in is on, the package is classified as a game and the user has not
	 * closed the banner for now or for good. Of several installed apps with the SDK, only the one
	 * whose check-in plug-in ranks highest shows it.
	 */
	public void tryShowCheckin(Activity a) {
		Context ctx = Papaya.getApplicationContext();
		if (!PapayaConfigBase.ENABLE_CHECKIN || ctx == null) {
			return;
		}
		String pkg = a.getPackageName();
		PPYCheckinEventDB.getDBInstance().appLaunched(pkg);
		if (isCheckinClosed(ctx) || !PPYCheckinDBBase.getDBInstance().isGame(pkg)) {
			return;
		}
		String host = PPYPluginGroupManager.getHostPackage(ctx, checkinGroup);
		if (host != null && !host.equals(pkg)) {
			return;
		}
		CheckinBanner.setCurrentPackage(pkg);
		if (checkinBanner == null) {
			checkinBanner = new CheckinBanner(ctx);
		}
		checkinBanner.show(CHECKIN_BANNER_LENGTH);
	}

	/**
	 * Takes the check-in banner away when an SDK screen comes to the front.
	 */
	public void tryHideCheckin(Activity a) {
		if (checkinBanner != null && checkinBanner.getParent() != null) {
			checkinBanner.hide();
		}
	}

	/**
	 * As the close dialog saved it: closed for good (GLOBAL_SETTING_DISABLE_TEMP 2), or closed for
	 * now (1) on the day (GMT) the close was saved.
	 */
	private static boolean isCheckinClosed(Context ctx) {
		if (!"1".equals(checkinSetting(ctx, "global_cache_checkin2_pop_closed"))) {
			return false;
		}
		if (!"1".equals(checkinSetting(ctx, "GLOBAL_SETTING_DISABLE_TEMP"))) {
			return true;
		}
		try {
			long day = 24 * 3600 * 1000L;
			return Date.parse(checkinSetting(ctx, "GLOBAL_SETTING_DISABLE_TEMP_DATE")) / day == System.currentTimeMillis() / day;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A check-in setting from the provider's store, else from the "settings" preferences; both are
	 * written by the close dialog.
	 */
	private static String checkinSetting(Context ctx, String key) {
		String v = null;
		try {
			v = PapayaWebContentProvider.queryProvider(key);
		} catch (Exception e) {
			LogUtils.w("failed to read %s from provider", key);
		}
		if (LangUtils.isEmpty(v)) {
			v = ctx.getSharedPreferences("settings", Context.MODE_WORLD_READABLE).getString(key, "");
		}
		return v;
	}

	public boolean isGameOn() {
		return CanvasActivity.instance != null;
	}

	/**
	 * Brings the running game back to the front; false when no game runs.
	 */
	public boolean gameOnback() {
		if (!isGameOn()) {
			return false;
		}
		PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext(), CanvasActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		return true;
	}

	/**
	 * Called after each POTP login.
	 */
	public void resumeGame() {
		if (LogUtils.D) {
			LogUtils.d("resumeGame, game on %b", isGameOn());
		}
	}
}
