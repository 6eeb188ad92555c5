package com.jalvedex.game;

/**
 * One resource request queued by GameCache: the key, and the length of the local copy that the
 * server may refresh (-1 when there is none).
 */
class GameCacheRequest {
	final String key;
	final int localSize;

	GameCacheRequest(String key, int localSize) {
		this.key = key;
		this.localSize = localSize;
	}
}
