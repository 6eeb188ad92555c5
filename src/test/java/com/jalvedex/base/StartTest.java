package com.jalvedex.base;

import static org.junit.Assert.*;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialSessionInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launchLogsInOverHttpThenPotp() throws Exception {
		AppHost.launchLoggedIn();
		int uid = SocialSessionInternal.getInstance().getUID();
		assertTrue(uid > 0);
		assertEquals(uid, Papaya.getSession().getUserID());
	}
}
