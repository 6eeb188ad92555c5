package com.jalvedex;

import android.content.Context;

import com.jalvedex.game.GameCache;

/**
 * Adds the game resource cache of the game build to the SDK's caches.
 */
public class CacheManager extends CacheManagerBase {
	public static final String GAME_CACHE_DIR = "__ppy_gamecache";

	private static GameCache gameCache;

	private CacheManager() {
	}

	static void initialize(Context ctx) {
		CacheManagerBase.initialize(ctx);
		gameCache = new GameCache(GAME_CACHE_DIR, ctx);
		gameCache.initCache();
	}

	static void close() {
		if (gameCache != null) {
			gameCache.close();
		}
		gameCache = null;
		CacheManagerBase.close();
	}

	public static GameCache getGameCache() {
		return gameCache;
	}
}
