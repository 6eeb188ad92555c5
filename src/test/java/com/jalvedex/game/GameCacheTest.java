package com.jalvedex.game;

import static org.junit.Assert.*;

import backend.BackendServer;
import backend.GameBackend;

import com.jalvedex.AppHost;
import com.jalvedex.CacheManager;
import com.jalvedex.utils.IOUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the game engine's resources resolve: a bundled asset, a downloaded file, or a request. */
@RunWith(RobolectricTestRunner.class)
public class GameCacheTest {
	@After
	public void tearDown() {
		GameBackend.resources.remove("level.dat");
	}

	private List<BackendServer.Connection> client;

	private int requests(String key) {
		int n = 0;
		for (BackendServer.Connection c : client) {
			for (Vector<Object> m : c.received) {
				n += ((Number) m.get(0)).intValue() == 76 && m.contains(key) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void cacheBeforeAssetsRefreshBySizeAndUnknownKeysAskedOnce() throws Exception {
		Games.launch();
		client = BackendServer.get().users.get(Games.uid()).connections;
		GameCache cache = CacheManager.getGameCache();
		byte[] bundled = IOUtils.dataFromStream(RuntimeEnvironment.getApplication().getAssets().open("game-resources/tile.png"));
		assertArrayEquals(bundled, cache.data("tile.png"));
		assertTrue(cache.isFile("game-resources/tile.png") && cache.isDirectory("game-resources"));
		// dot segments are dropped, so a key can't reach outside game-resources
		assertNull(cache.cacheOrBundleFD("x/../tile.png"));
		assertNull(cache.cacheOrBundleFD("../game.config"));

		// a missing key is fetched; a refresh sends the local size and gets the server's other copy
		byte[] first = GameBackend.png(8, 8, 0xff0000);
		byte[] second = GameBackend.png(9, 9, 0x00ff00);
		GameBackend.resources.put("level.dat", first);
		assertTrue(cache.requestData("level.dat", false));
		AppHost.runUntil(() -> Arrays.equals(first, cache.data("level.dat")), 5000);
		GameBackend.resources.put("level.dat", second);
		assertTrue(cache.requestData("level.dat", true));
		AppHost.runUntil(() -> Arrays.equals(second, cache.data("level.dat")), 5000);
		// a refresh of the same size changes nothing
		assertTrue(cache.requestData("level.dat", true));
		AppHost.runUntil(() -> requests("level.dat") == 3 && cache.existResource("level.dat"), 5000);
		assertArrayEquals(second, cache.data("level.dat"));

		// a downloaded copy of a bundled key is the one used
		cache.saveBytesWithKey("tile.png", second);
		assertArrayEquals(second, cache.data("tile.png"));

		// a key the server lacks is asked for once and stays missing
		assertTrue(cache.requestResource("none.png"));
		assertFalse(cache.existResource("none.png"));
		AppHost.runUntil(() -> requests("none.png") == 1, 5000);
		AppHost.idle(500);
		Thread.sleep(300);
		AppHost.idle(500);
		assertEquals(1, requests("none.png"));
		assertNull(cache.cacheOrBundleFD("none.png"));
	}
}
