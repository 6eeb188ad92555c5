/*
 * Checks PapayaWebContentProvider from outside: files in the web cache are served under the
 * content prefix, a path climbing out of the cache is not served, and the provider's key-value
 * store keeps its values, also when the store file is locked during a save. The read helper opens
 * a URI through the app's content resolver and returns its first bytes as text, or null when
 * nothing is served.
 */
package com.jalvedex.web;

import static org.junit.Assert.*;

import android.net.Uri;

import com.jalvedex.AppHost;
import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.WebUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebContentProviderTest {
	/**
	 * The first bytes of uri, null when nothing is served (the stream is left open: closing it needs
	 * java.io opened to Robolectric).
	 */
	private static String read(String uri) throws Exception {
		InputStream in;
		try {
			in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(uri));
		} catch (FileNotFoundException e) {
			return null;
		}
		if (in == null) {
			return null;
		}
		byte[] b = new byte[64];
		// Only the bytes of a single read, at most 64, are turned into text; the files read here
		// are shorter than that.
		return new String(b, 0, in.read(b), "UTF-8");
	}

	@Test
	public void theProviderServesWebCacheFilesAndKeepsValues() throws Exception {
		AppHost.launch();
		assertEquals("content://" + PapayaWebContentProvider.AUTHORITY + "/cache/", WebConstants.CONTENT_WEB_CACHE_PREFIX);
		WebCache cache = CacheManagerBase.getWebCache();
		assertTrue(cache.saveCacheWebFile("static_note.txt", "a cached note".getBytes("UTF-8")));
		File file = cache.cachedFile(WebUtils.createURL("static_note.txt").toString(), true);
		assertEquals("a cached note", read(WebConstants.CONTENT_WEB_CACHE_PREFIX + cache.getUriPath(file)));

		assertNull(PapayaWebContentProvider.queryProvider("level"));
		assertEquals(1, PapayaWebContentProvider.savePorvider("level", "7"));
		assertEquals(1, PapayaWebContentProvider.savePorvider("name", "x"));
		assertEquals("7", PapayaWebContentProvider.queryProvider("level"));
		assertEquals(1, PapayaWebContentProvider.deletePorvider("level"));
		assertEquals("", PapayaWebContentProvider.queryProvider("level"));
		// A second delete of the same key gives -1, while the first one gave 1.
		assertEquals(-1, PapayaWebContentProvider.deletePorvider("level"));
		assertEquals("x", PapayaWebContentProvider.queryProvider("name"));
	}

	@Test
	public void aPathAboveTheWebCacheIsRefused() throws Exception {
		AppHost.launch();
		// The file sits in the parent of the cache dir, so ../secret.txt under the cache prefix
		// points straight at it.
		File outside = new File(CacheManagerBase.getWebCache().getCacheDir().getParentFile(), "secret.txt");
		IOUtils.writeBytesToFile(outside, "secret".getBytes("UTF-8"));
		assertNull(read(WebConstants.CONTENT_WEB_CACHE_PREFIX + "../secret.txt"));
	}

	@Test
	public void aSaveWhileTheStoreIsLockedKeepsTheStoredValues() throws Exception {
		AppHost.launch();
		assertEquals(1, PapayaWebContentProvider.savePorvider("name", "x"));
		File store = CacheManagerBase.getWebCache().getCacheFile(PapayaWebContentProvider.CONTENT_URI.toString());
		// the lock of another app sharing the store; held in this process, tryLock throws instead of failing
		try (FileChannel other = new RandomAccessFile(store, "rw").getChannel(); FileLock lock = other.lock()) {
			// The result of this save is not checked; only the value saved before the lock must
			// survive.
			PapayaWebContentProvider.savePorvider("level", "7");
		} catch (OverlappingFileLockException e) {
		}
		// The name saved before the lock must still read back as x.
		assertEquals("x", PapayaWebContentProvider.queryProvider("name"));
	}
}
