/*
 * Subclass of PapayaConfigBase whose static block sets the build-wide flags, with DEV_BUILD set
 * first so that ENABLE_WEB_DEBUG and MIN_LOG_LEVEL can be derived from it. changeHost extends the
 * base host switch by setting social identifiers and building the game resource URL from
 * DEFAULT_WEB_HOST. getEntries builds the five tab entries, keyed by EntryActivity's indices, that
 * EntryActivity reads to build its tab bar.
 */
package com.jalvedex.base;

import com.jalvedex.chat.NewFriendsActivity;
import com.jalvedex.game.GameActivity;
import com.jalvedex.game.MoreGameActivity;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.web.WebActivity;

import java.util.HashMap;

public class PapayaConfig extends PapayaConfigBase {
	public static final String ASSETS_GAME = "game-resources";
	public static String DEFAULT_WEB_GAME_RES;

	public static boolean ENABLE_OFFLINE_NOTIFICATION = true;
	
	static {
		DEV_BUILD = false;
		ENABLE_LOCAL_PAGE_DB = true;
		ENABLE_MMIAP = false;
		ENABLE_CHECKIN = true;
		ENABLE_AVATAR = true;
		ENABLE_WEB_DEBUG = DEV_BUILD;
		// With DEV_BUILD false this gives 4, and ENABLE_WEB_DEBUG above is false.
		MIN_LOG_LEVEL = DEV_BUILD ? 3 : 4;
		SUB_VERSION = "android_150";
		CHAT_MODEL = 6;
		IS_PAPAYA_GAME = true;
	}

	@Override
	protected void changeHost(PPYSNSRegion region) {
		// The base method runs first, so DEFAULT_WEB_HOST already reflects the region when
		// DEFAULT_WEB_GAME_RES is built from it below.
		super.changeHost(region);
		SocialConfigBase.IDENTIFIER = PACKAGE_NAME;
		SocialConfigBase.SOCIAL_VERSION = 150;
		DEFAULT_WEB_GAME_RES = DEFAULT_WEB_HOST + "getgameresource?path=";

	}

	@Override
	protected HashMap<Integer, TabConfigInfo> getEntries() {
		// Each call returns a new map containing exactly the five keys that
		// EntryActivity.initTabIndice reads.
		HashMap<Integer, TabConfigInfo> EntriesMap = new HashMap<Integer, TabConfigInfo>();
		EntriesMap.put(EntryActivity.IDX_HOME, new TabConfigInfo("tab_home", WebActivity.class, "icons_home",
				"static_home"));
		// With IS_PAPAYA_GAME set true in the static block, the else branch is taken, and the game
		// tab's class depends on CLIENTTYPE.
		if (!IS_PAPAYA_GAME) {
			EntriesMap.put(EntryActivity.IDX_GAME, new TabConfigInfo(APP_LABEL.toString(), WebActivity.class,
					"icons_app", INIT_GAME_URL, false));
			EntriesMap.put(EntryActivity.IDX_CIRCLE, new TabConfigInfo("tab_circles", WebActivity.class, "icons_circle",
					"static_mycircles"));
		} else {
			EntriesMap.put(EntryActivity.IDX_CIRCLE, new TabConfigInfo("tab_circles", WebActivity.class, "icons_circle",
					"static_mycircles"));

			if (CLIENTTYPE == 0) {
				EntriesMap.put(EntryActivity.IDX_GAME, new TabConfigInfo(APP_LABEL.toString(), MoreGameActivity.class,
						"icons_app", PapayaConfigBase.INIT_GAME_URL, false));
			} else {
				EntriesMap.put(EntryActivity.IDX_GAME, new TabConfigInfo(APP_LABEL.toString(), GameActivity.class,
						"icons_app", PapayaConfigBase.INIT_GAME_URL, false));
			}
		}

		// The friends tab has an empty label and an empty start URL.
		EntriesMap.put(EntryActivity.IDX_FRIENDS, new TabConfigInfo("", NewFriendsActivity.class, "icons_friends", ""));
		EntriesMap
				.put(EntryActivity.IDX_MORE, new TabConfigInfo("button_more", WebActivity.class, "icons_more", "static_more"));
		return EntriesMap;
	}
}
