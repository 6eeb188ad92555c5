package com.jalvedex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import backend.BackendServer;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialSessionInternal;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test; run it with `mvn -B test -Dtest=Start`): the backend stand-in on loopback,
 * then EntryActivity launched as the launcher does, through the splash, the login and the first
 * tab, printing each step; the window is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static void step(String fmt, Object... args) {
		System.out.println("[start] " + String.format(fmt, args));
	}

	@Test
	public void run() throws Exception {
		BackendServer server = AppHost.server();
		step("backend stand-in: POTP %s:%d, HTTP %s", BackendServer.HOST, BackendServer.POTP_PORT, PapayaConfigBase.DEFAULT_WEB_HOST == null ? "(set at init)" : PapayaConfigBase.DEFAULT_WEB_HOST);
		EntryActivity a = AppHost.launch();
		step("EntryActivity launched (MAIN/LAUNCHER, no extras): splash shown, web host %s", PapayaConfigBase.DEFAULT_WEB_HOST);
		AppHost.idle(3000);
		step("after 3 s: tab bar with %d tabs", EntryActivity.TAB_INFOS.size());
		AppHost.runUntil(() -> SocialSessionInternal.getInstance().isConnected(), 20000);
		step("logged in over HTTP as uid %d", SocialSessionInternal.getInstance().getUID());
		AppHost.runUntil(() -> Papaya.getSession().isLoggedIn(), 20000);
		step("connected over POTP (%d connection(s) on the stand-in)", server.connections.size());
		AppHost.idle(1000);
		step("tab shown: %s", a.getLocalActivityManager().getCurrentActivity().getClass().getName());
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		step("screenshot: target/start.png (%dx%d)", v.getWidth(), v.getHeight());
	}
}
