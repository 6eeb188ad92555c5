/*
 * Tests the web dispatcher's two routes for UrlRequests, plain HTTP and HTTP tunnelled over the
 * POTP socket (connection type 1), together with the response cache for cacheable requests. The
 * start helper builds and starts a request whose delegate records its reply or failure status in
 * outcome, and await polls that map until the request has an entry. The tunnelled helper counts
 * the code-400 messages the test server received for a path. The second test reads the
 * dispatcher's private lists by reflection, so it can hold requests in flight and age them.
 */
package com.jalvedex.web;

import static org.junit.Assert.*;

import backend.BackendServer;
import backend.WebBackend;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.WebUtils;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebDispatcherTest {
	/** Outcome of each request: its reply text, or "failed <status>". */
	private final ConcurrentHashMap<UrlRequest, String> outcome = new ConcurrentHashMap<UrlRequest, String>();

	private UrlRequest start(String path, boolean cacheable, int type) {
		return start(path, cacheable, type, false);
	}

	private UrlRequest start(String path, boolean cacheable, int type, boolean first) {
		// The second argument marks whether the reply may come from, and go into, the cache.
		UrlRequest r = new UrlRequest(WebUtils.createURL(path), cacheable);
		r.setConnectionType(type);
		r.setDelegate(new UrlRequest.RequestDelegate() {
			public void requestFinished(UrlRequest q) {
				outcome.put(q, new String(q.getData()));
			}

			public void requestFailed(UrlRequest q, int status) {
				outcome.put(q, "failed " + status);
			}
		});
		r.start(first);
		return r;
	}

	private String await(UrlRequest r) {
		AppHost.runUntil(() -> outcome.containsKey(r), 10000);
		return outcome.get(r);
	}

	/** How many HTTP-over-POTP requests for path the server got. */
	private static int tunnelled(BackendServer s, String path) {
		int n = 0;
		for (BackendServer.Connection c : s.connections) {
			for (Vector<Object> m : c.received) {
				// A tunnelled request shows up as a message with 400 as its first element and a
				// second element that ends with the path, so a suffix such as "n=plain" is enough
				// to match.
				if (((Number) m.get(0)).intValue() == 400 && ((String) m.get(1)).endsWith(path)) {
					n++;
				}
			}
		}
		return n;
	}

	private static boolean inFlight(List<UrlPotpConnection> connections, UrlRequest r) {
		for (UrlPotpConnection c : connections) {
			if (c.getRequest() == r) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void requestsGoOverHttpOrTheSocketAndCacheableOnesComeFromTheCache() throws Exception {
		BackendServer s = AppHost.server();
		AppHost.launchLoggedIn();
		WebBackend.changePage("inc_counter", "one");
		UrlRequest tunnelled = start("misc/include?name=inc_counter", false, 1);
		assertEquals("one", await(tunnelled));
		// Exactly one tunnelled message for the include shows that type 1 took the socket route.
		assertEquals(1, tunnelled(s, "misc/include?name=inc_counter"));

		assertEquals("one", await(start("misc/page?name=inc_counter", true, 0)));
		WebBackend.changePage("inc_counter", "two");
		// After the change, the cacheable request still gets "one" from the cache and the
		// non-cacheable one gets "two"; no page request went through the socket.
		assertEquals("one", await(start("misc/page?name=inc_counter", true, 0)));
		assertEquals("two", await(start("misc/page?name=inc_counter", false, 0)));
		assertEquals(0, tunnelled(s, "misc/page?name=inc_counter"));

		// a photo posted over HTTP (multipart) arrives with its bytes
		UrlRequest photo = new UrlRequest(WebUtils.createURL("json_uploadphoto"), false);
		photo.addPostParam("uploadid", "0-1");
		// The bytes include 0, 13 and 10 (NUL, CR, LF), which must reach the server unchanged
		// inside the multipart body.
		photo.addPostParam("photo", new byte[] {7, 0, 13, 10}, 2);
		photo.start(false);
		int uid = SocialSessionInternal.getInstance().getUID();
		AppHost.runUntil(() -> WebBackend.photos.containsKey(uid), 10000);
		assertArrayEquals(new byte[] {7, 0, 13, 10}, WebBackend.pictures.get(Integer.parseInt(WebBackend.photos.get(uid).get(0)[2])));
	}

	@Test
	public void aTunnelledRequestWithoutReplyIsRequeuedOrFailsWithTimeout() throws Exception {
		BackendServer s = AppHost.server();
		CountDownLatch release = new CountDownLatch(1);
		// The handler blocks until release is counted down, for at most 20 s, so these requests
		// stay without a reply.
		s.handle("social/test_hold", r -> {
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return null;
			}
			return "held " + r.params.get("n");
		});
		AppHost.launchLoggedIn();
		List<?> http = ReflectionHelpers.getField(Papaya.webDispatcher, "httpConnections");
		List<?> queue = ReflectionHelpers.getField(Papaya.webDispatcher, "requestQueue");
		// Waits until the dispatcher is idle, so the four held HTTP requests that follow take up
		// its HTTP workers.
		AppHost.runUntil(() -> http.isEmpty() && queue.isEmpty(), 10000);
		for (int i = 0; i < 4; i++) {
			start("test_hold?n=http" + i, false, 0);
		}
		// the HTTP workers are all busy, so a plain request goes through the socket too
		UrlRequest plain = start("test_hold?n=plain", false, 0, true);
		UrlRequest socketOnly = start("test_hold?n=socket", false, 1, true);
		List<UrlPotpConnection> waiting = ReflectionHelpers.getField(Papaya.webDispatcher, "potpConnections");
		AppHost.runUntil(() -> waiting.size() == 2 && inFlight(waiting, plain) && inFlight(waiting, socketOnly), 10000);
		for (UrlPotpConnection c : waiting) {
			// Backdating startTime by 61 s makes both waiting socket connections look overdue.
			ReflectionHelpers.setField(c, "startTime", System.currentTimeMillis() - 61000);
		}
		start("test_hold?n=later", false, 1);
		// After the later request is started, the socket-only request fails with status 408.
		assertEquals("failed 408", await(socketOnly));
		release.countDown();
		assertEquals("held plain", await(plain));
		// The plain request was tunnelled twice, before and after its requeue, and was finally
		// answered once the handler was released.
		assertEquals(2, tunnelled(s, "n=plain"));
	}
}
