/*
 * Checks that the package declares one wallpaper service, guarded by BIND_WALLPAPER and naming
 * PPYLiveWallpaper, and then drives that service's engine directly. The engine gets a surface 320
 * pixels wide and the display's height, is panned from the left home screen to the right one, and
 * draws frames into a bitmap. colours() tallies each pixel by its dominant channel: red and blue
 * measure the panned background, and green counts star pixels.
 */
package com.jalvedex.widget;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;

import com.jalvedex.AppHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The live wallpaper as the system's picker finds it and binds it, before the app has run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperTest {
	/** pixels of the frame, by colour: {red, green, blue} dominant */
	private static int[] colours(Bitmap b, int x0, int x1) {
		int[] n = new int[3];
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = x0; x < x1; x++) {
				int p = b.getPixel(x, y);
				int r = Color.red(p), g = Color.green(p), bl = Color.blue(p);
				// Green wins only when it is strictly greater than both other channels; otherwise
				// red wins if it beats blue, else blue. So black (0,0,0) counts as blue and
				// (200,200,10) counts as red.
				n[g > r && g > bl ? 1 : r > bl ? 0 : 2]++;
			}
		}
		return n;
	}

	@Test
	public void wallpaperIsRegisteredAndDrawsPannedBackgroundWithTwinklingStars() throws Exception {
		AppHost.server();
		Application app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		WallpaperInfo info = new WallpaperInfo(app, found.get(0));
		assertEquals(PPYLiveWallpaper.class.getName(), info.getServiceName());

		PPYLiveWallpaper service = Robolectric.setupService(PPYLiveWallpaper.class);
		PPYLiveWallpaper.WallEngine engine = (PPYLiveWallpaper.WallEngine) service.onCreateEngine();
		int w = 320, h = app.getResources().getDisplayMetrics().heightPixels;
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, w, h);
		Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		// the left home screen shows the red left end of the picture, the right one its blue end
		engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
		engine.drawBitmap(new Canvas(frame));
		int[] left = colours(frame, 0, w);
		// Red-dominant pixels must outnumber blue ones more than nine to one.
		assertTrue(left[0] > 9 * left[2]);
		// Offset 1 with xPixels -w scrolls one frame width to the right end.
		engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, -w, 0);
		engine.drawBitmap(new Canvas(frame));
		int[] right = colours(frame, 0, w);
		assertTrue(right[2] > 9 * right[0]);

		// the stars come and go over the frames
		int least = Integer.MAX_VALUE, most = 0;
		for (int i = 0; i < 51; i++) {
			// Erased to black (counted as blue, not green) so that no green pixel from an earlier
			// frame is counted again.
			frame.eraseColor(Color.BLACK);
			engine.drawBitmap(new Canvas(frame));
			int stars = colours(frame, 0, w)[1];
			least = Math.min(least, stars);
			most = Math.max(most, stars);
		}
		assertTrue(most > 0);
		// Some frame shows stars, and the count differs between frames, so the stars change over
		// time.
		assertTrue(least < most);
	}
}
