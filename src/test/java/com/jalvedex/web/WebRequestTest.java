/*
 * Runs the web layer under Robolectric after AppHost.launch and checks three things: how
 * WebUtils.createURL resolves paths against the default web host, how a UrlRequest's reply or
 * failure status reaches its delegate through a BackendServer handler, and how RR finds resource
 * ids by name. The dispatcher test registers its handler before launching and then polls with
 * AppHost.runUntil until the delegate has recorded a result.
 */
package com.jalvedex.web;

import static org.junit.Assert.*;

import backend.BackendServer;

import com.jalvedex.AppHost;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.WebUtils;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebRequestTest {
	@Test
	public void createUrlResolvesAgainstTheConfiguredHost() throws Exception {
		AppHost.launch();
		assertEquals(SocialConfigBase.RELEASE_WEB_PREFIX + "social/", PapayaConfigBase.DEFAULT_WEB_HOST);
		// A relative path is appended to DEFAULT_WEB_HOST, which the line above pins to the
		// release prefix plus "social/".
		assertEquals(new URL(SocialConfigBase.RELEASE_WEB_PREFIX + "social/misc/page?name=a"), WebUtils.createURL("misc/page?name=a"));
		assertEquals("http://other.example/x", WebUtils.createURL("http://other.example/x").toString());
		// Empty input gives null rather than the bare host.
		assertNull(WebUtils.createURL(""));
	}

	@Test
	public void dispatcherDeliversTheReplyToTheDelegate() throws Exception {
		BackendServer server = AppHost.server();
		// createURL("test_echo?v=7") resolves under the host's "social/" path, so this handler
		// gets the request, and v=7 comes back as "echo 7".
		server.handle("social/test_echo", r -> "echo " + r.params.get("v"));
		AppHost.launch();
		final AtomicInteger failed = new AtomicInteger(0);
		final UrlRequest[] done = new UrlRequest[1];
		// Stores a finished request in done[0] and a failure's status in failed, which the
		// runUntil conditions poll.
		class Delegate implements UrlRequest.RequestDelegate, MainThreadCallback {
			public void requestFinished(UrlRequest r) { done[0] = r; }
			public void requestFailed(UrlRequest r, int status) { failed.set(status); }
		}
		UrlRequest ok = new UrlRequest(WebUtils.createURL("test_echo?v=7"), false);
		ok.setRequireSid(false);
		ok.setDelegate(new Delegate());
		ok.start(false);
		AppHost.runUntil(() -> done[0] != null, 10000);
		assertEquals("echo 7", new String(done[0].getData(), "UTF-8"));

		UrlRequest missing = new UrlRequest(WebUtils.createURL("no_such_path"), false);
		missing.setRequireSid(false);
		missing.setDelegate(new Delegate());
		missing.start(false);
		// No handler serves "no_such_path", so the delegate gets 404; failed starts at 0, so any
		// nonzero status ends the wait.
		AppHost.runUntil(() -> failed.get() != 0, 10000);
		assertEquals(404, failed.get());
	}

	@Test
	public void rrResolvesByNameAndGivesZeroForMissing() throws Exception {
		AppHost.launch();
		assertNotEquals(0, RR.layoutID("content_notabbar"));
		assertNotEquals(0, RR.id("custom_title"));
		// Names with no resource give 0 instead of throwing.
		assertEquals(0, RR.layoutID("no_such_layout"));
		assertEquals(0, RR.stringID("no_such_string"));
	}
}
