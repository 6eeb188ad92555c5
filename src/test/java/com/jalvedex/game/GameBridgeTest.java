package com.jalvedex.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import backend.BackendServer;
import backend.GameBackend;

import com.jalvedex.AppHost;
import com.jalvedex.CacheManager;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.GameDownloadView;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebViewController;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Games started and downloaded through the game bridge, from the game's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameBridgeTest {
	/** Logs in and taps Play on the start page, which opens the game's page; waits until the page offers link. */
	private static WebViewController gamePage(String link) throws Exception {
		// Games.launch first closes activities opened by earlier follow calls, so each page starts
		// from a new login.
		GameActivity start = (GameActivity) Games.tab(Games.launch());
		ViewUtils.find(start, "btn_play").performClick();
		WebViewController page = Games.follow(WebActivity.class).getWebViewController();
		// The page is loaded as data with a base URL, so the wait searches the HTML of that last
		// load for the link. The null checks cover the time before the web view and its first load
		// exist.
		AppHost.runUntil(() -> page.getTopWebView() != null && shadowOf(page.getTopWebView()).getLastLoadDataWithBaseURL() != null
				&& shadowOf(page.getTopWebView()).getLastLoadDataWithBaseURL().data.contains(link), 8000);
		return page;
	}

	/** The POTP messages of a command that the logged-in client sent. */
	private static List<Vector<Object>> sent(int cmd) throws Exception {
		List<Vector<Object>> l = new ArrayList<Vector<Object>>();
		// Connections are scanned in order, with each one's messages in received order. Only
		// messages whose first element equals cmd are kept, so get(0) is the first one found.
		for (BackendServer.Connection c : BackendServer.get().users.get(Games.uid()).connections) {
			for (Vector<Object> m : c.received) {
				if (((Number) m.get(0)).intValue() == cmd) {
					l.add(m);
				}
			}
		}
		return l;
	}

	@Test
	public void startedGameFetchesItsFontAndDrawsWithIt() throws Exception {
		WebViewController page = gamePage("papaya://startgame?1300");
		// Calls the override directly, as a tap on the link in the page would.
		page.shouldOverrideUrlLoading(page.getTopWebView(), "papaya://startgame?1300");
		CanvasActivity game = Games.follow(CanvasActivity.class);
		// The game screen is the first child of the content view, and it has a bitmap once the
		// first frame is drawn.
		ImageView screen = (ImageView) ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		AppHost.runUntil(() -> Games.bitmap(screen) != null, 8000);

		// The font request is sent as command 76 with the key and -1.
		assertEquals(List.of(76, "font.vf", -1), sent(76).get(0));
		byte[] font = GameBackend.resources.get("font.vf");
		assertArrayEquals(font, CacheManager.getGameCache().data("font.vf"));
		Bitmap b = Games.bitmap(screen);
		// (0, 0) lies outside the drawn text and stays transparent.
		assertEquals(0, b.getPixel(0, 0));
		assertEquals(0xff0000ff, b.getPixel(3, 4)); // "1300", palette 0 recoloured
		assertEquals(0xffff0000, b.getPixel(58, 34)); // "READY", an added palette
	}

	@Test
	public void downloadsGameFilesOnceAndSkipsThoseOfTheSameSize() throws Exception {
		String link = "papaya://downloadgame~{\"id\":1300,\"lang\":\"en\",\"name\":\"Papaya Diamond\"}";
		WebViewController page = gamePage(link);
		PPYWebView view = page.getTopWebView();
		// The download count is taken before the link, so only this test's downloads are compared
		// below.
		int before = GameBackend.downloads.size();
		page.shouldOverrideUrlLoading(view, link);
		GameVersion version = CacheManager.getGameCache().getVersion();
		GameDownloadView progress = version.getDownloadView();
		// The progress view is attached to the page's content layout during the download, and the
		// wait below needs it removed.
		assertSame(page.getContentLayout(), progress.getParent());
		AppHost.runUntil(() -> version.getLocalVersion(1300, "en") == 2 && progress.getParent() == null, 8000);

		// A separately created GameVersion also reports 2.
		assertEquals(2, new GameVersion().getLocalVersion(1300, "en"));
		String js = "javascript:gameDownloaded(1300, 'en', 'Papaya Diamond');";
		// At the end the page is called through a javascript: URL with the id, language and name
		// taken from the link.
		assertEquals(js, shadowOf(view).getLastLoadedUrl());
		// The first version query carries -1; the repeat below carries 2, the version saved by
		// this download.
		assertEquals(List.of(406, 1300, "en", -1), sent(406).get(0));
		List<String> files = List.of("font.vf", "bg.png", "games/1300/intro.html", "data/levels.txt");
		// The four files arrive in this order, font first. The intro page lands in the web cache
		// and bg.png in the game cache.
		assertEquals(files, GameBackend.downloads.subList(before, GameBackend.downloads.size()));
		assertArrayEquals(GameBackend.resources.get("bg.png"), CacheManager.getGameCache().data("bg.png"));
		String intro = PapayaConfigBase.DEFAULT_WEB_ADDRESS + "games/1300/intro.html";
		assertNotNull(CacheManager.getWebCache().cachedFile(intro, true));
		assertEquals("Downloading 0KB", ((TextView) progress.getChildAt(1)).getText().toString());
		assertEquals(((ProgressBar) progress.getChildAt(0)).getMax(), ((ProgressBar) progress.getChildAt(0)).getProgress());

		// the next session sends the saved version and downloads nothing
		view.loadUrl("about:blank");
		page.shouldOverrideUrlLoading(view, link);
		AppHost.runUntil(() -> js.equals(shadowOf(view).getLastLoadedUrl()), 8000);
		assertEquals(List.of(406, 1300, "en", 2), sent(406).get(1));
		// Nothing more was downloaded on the second request.
		assertEquals(before + files.size(), GameBackend.downloads.size());
	}
}
