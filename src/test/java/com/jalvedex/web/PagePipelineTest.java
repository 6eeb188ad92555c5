/*
 * Drives the app's web tab pages against the WebBackend test server and checks where each page's
 * HTML comes from: the unpacked page store, store-version updates learned at login or through POTP
 * 107, pages and web files pushed with their content, and the web cache. Each test opens a tab
 * through Pages, waits with Pages.shown until the top page holds a marker and has run webloaded(),
 * and then reads what the PageEngine shadow recorded. Tests that change a page on the backend put
 * the original back in a finally block.
 */
package com.jalvedex.web;

import static org.junit.Assert.*;

import backend.WebBackend;

import com.jalvedex.AppHost;
import com.jalvedex.CacheManagerBase;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.WebUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class PagePipelineTest {
	@Test
	public void pagesComeFromTheStoreAndServerUpdatesReplaceThem() throws Exception {
		AppHost.server();
		// changed on the server before this first run: the unpacked store learns it through misc/json_update
		WebBackend.putPage("inc_news", "<p>news of the day</p>");
		// Splices an include marker right after the home heading, so the home page only shows the
		// news text if the marker is replaced by the inc_news content.
		WebBackend.putPage("static_home", WebBackend.pages.get("static_home").replace("<h1>Home</h1>", "<h1>Home</h1><!---include(\"inc_news\")-->"));
		WebActivity home = Pages.tab(EntryActivity.IDX_HOME);
		WebViewController c = home.getWebViewController();
		// Waiting for the news text proves the include was expanded in the HTML the engine loaded.
		PPYWebView v = Pages.shown(c, "<p>news of the day</p>");
		// Besides the expanded include, the loaded HTML must still carry the footer paragraph.
		assertTrue(PageEngine.of(v).getLastLoadDataWithBaseURL().data.contains("<p class=\"footer\">"));
		// The page's request JSON names the page it was opened as under __page__, with a /social/
		// prefix.
		assertEquals("/social/static_home", new JSONObject(v.getPapayaScript().getRequestJson_()).getString("__page__"));

		// changed while the app runs: POTP 107 names the new store version
		WebBackend.putPage("static_more", WebBackend.pages.get("static_more").replace("<h1>More</h1>", "<h1>More</h1><p>more and more</p>"));
		// Waits until the manager's store version equals the backend's current one; tapping
		// earlier could still show the old static_more.
		AppHost.runUntil(() -> WebPageManager.getInstance().getVersion() == WebBackend.version(), 10000);
		// A slidenewpage link opens the named page on the controller's stack, and Pages.shown then
		// finds it as the top view.
		Pages.tap(v, "papaya://slidenewpage?static_more");
		Pages.shown(c, "<p>more and more</p>");

		// pushed with their content over the JSON channel (command -1): a page, and a web file that
		// pages then load from the web cache
		String pushed = WebBackend.pages.get("static_mycircles").replace("<h1>Circles</h1>", "<h1>Circles</h1><p>pushed</p>");
		WebBackend.changePage("static_mycircles", pushed);
		WebBackend.changePage("static_app.js", "function app() {}");
		// Hands the push straight to the response handler, so the store holds the new content as
		// soon as the call returns.
		SocialInternalBase.getInstance().handleResponse(WebBackend.pagePush("static_mycircles", "static_app.js"));
		// With a push, newPageContent gives back the pushed HTML, while a page changed only by
		// version (see the second test) gives null.
		assertEquals(pushed, WebPageManager.getInstance().newPageContent("static_mycircles", true));
		assertEquals(WebBackend.version(), WebPageManager.getInstance().getVersion());
		Pages.tap(c.getTopWebView(), "papaya://slidenewpage?static_mycircles");
		String shown = PageEngine.of(Pages.shown(c, "<p>pushed</p>")).getLastLoadDataWithBaseURL().data;
		// Finds the pushed web file in the cache by its full URL, so the page's script tag can be
		// checked for the content-provider prefix plus the cache's URI path.
		File js = CacheManagerBase.getWebCache().cachedFile(WebUtils.createURL("static_app.js").toString(), true);
		assertTrue(shown.contains("<script src=\"" + WebConstants.CONTENT_WEB_CACHE_PREFIX + CacheManagerBase.getWebCache().getUriPath(js) + "\">"));

		// a web file changed later (POTP 107, then misc/json_update) is dropped from the web cache
		WebBackend.putPage("static_app.js", "function app2() {}");
		// The cached file disappearing is the only outward sign that the later version update
		// dropped it.
		AppHost.runUntil(() -> !js.exists(), 10000);

		// changed while the app was off: the restarted app learns the store version at its login
		WebBackend.changePage("inc_news", "<p>news again</p>");
		// Launching logged in once more acts as the restart, and Pages.tab waits for the update
		// status to reach done before the version is compared.
		Pages.tab(EntryActivity.IDX_HOME);
		assertEquals(WebBackend.version(), WebPageManager.getInstance().getVersion());
	}

	/**
	 * A page whose version has moved on but that the server can no longer give must still open
	 * from the stale copy in the store.
	 */
	@Test
	public void aPageTheServerCannotGiveComesFromTheStoreEvenWhenStale() throws Exception {
		WebActivity home = Pages.tab(EntryActivity.IDX_HOME);
		WebViewController c = home.getWebViewController();
		PPYWebView v = Pages.shown(c, "<h1>Home</h1>");
		String circles = WebBackend.pages.get("static_mycircles");
		WebBackend.putPage("static_mycircles", circles.replace("<h1>Circles</h1>", "<h1>New circles</h1>"));
		AppHost.runUntil(() -> WebPageManager.getInstance().getVersion() == WebBackend.version(), 10000);
		// Null means the version changed without pushed content, so opening the page needs a fetch
		// from the server.
		assertNull(WebPageManager.getInstance().newPageContent("static_mycircles", true));
		// Removing the page from the backend makes that fetch fail.
		WebBackend.pages.remove("static_mycircles");
		try {
			Pages.tap(v, "papaya://slidenewpage?static_mycircles");
			// The old heading shows that the stored copy was used.
			Pages.shown(c, "<h1>Circles</h1>");
		} finally {
			// Restores the original page even when the wait above fails.
			WebBackend.changePage("static_mycircles", circles);
		}
	}

	@Test
	public void textBeforeAnIncludeMarkerWithoutItsEndIsShown() throws Exception {
		WebActivity home = Pages.tab(EntryActivity.IDX_HOME);
		WebViewController c = home.getWebViewController();
		PPYWebView v = Pages.shown(c, "<h1>Home</h1>");
		String circles = WebBackend.pages.get("static_mycircles");
		// The quoted include name is never closed, so the marker has no proper end; the page must
		// still render with the text placed before it.
		WebBackend.putPage("static_mycircles", circles.replace("</body>", "<p>before</p><!---include(\"inc_news)--><p>after</p></body>"));
		AppHost.runUntil(() -> WebPageManager.getInstance().getVersion() == WebBackend.version(), 10000);
		try {
			Pages.tap(v, "papaya://slidenewpage?static_mycircles");
			// Waiting on the text after the marker and checking for the text before it shows that
			// both sides survive.
			assertTrue(PageEngine.of(Pages.shown(c, "<p>after</p>")).getLastLoadDataWithBaseURL().data.contains("<p>before</p>"));
		} finally {
			WebBackend.changePage("static_mycircles", circles);
		}
	}
}
