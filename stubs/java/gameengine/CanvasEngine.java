/*
 * Stand-in for the game engine that CanvasActivity hosts, a host program that is not part of this
 * project and is not rebuilt here. It does only what lets the project's game code run: it takes
 * its bitmap font from the game resources (GameCache, asking the server when missing) and draws
 * the game's status with it (vFont): the game id in palette 0 recoloured with setColor, and
 * "READY" in a palette added with addColor.
 */
package gameengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.jalvedex.CacheManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameCache;
import com.jalvedex.game.vFont;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

public class CanvasEngine implements CanvasActivity.Engine {
	public static final String FONT = "font.vf";
	public static final int ID_COLOR = 0x0000ff;
	public static final int READY_COLOR = 0xff0000;

	private final int gameId;
	private final ImageView screen;

	public CanvasEngine(CanvasActivity host, int gameId) {
		this.gameId = gameId;
		screen = new ImageView(host);
		host.setContentView(screen);
		host.engine = this;
	}

	public void start() {
		if (CacheManager.getGameCache().cacheOrBundleFD(FONT, true) != null) {
			draw();
		}
	}

	@Override
	public void requestResponsed(final String key, int status) {
		if (FONT.equals(key)) {
			ViewUtils.post(new Runnable() {
				public void run() {
					draw();
				}
			});
		}
	}

	private void draw() {
		GameCache cache = CacheManager.getGameCache();
		byte[] data = cache != null ? cache.data(FONT) : null;
		if (data == null) {
			LogUtils.w("no font for game %d", gameId);
			return;
		}
		vFont font = new vFont(data);
		Bitmap b = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		font.setColor(0, (byte) 0xff, ID_COLOR);
		font.drawString(String.valueOf(gameId), 2, 2, 7, c);
		font.setColorIndex(font.addColor(READY_COLOR, (byte) 0xff));
		font.drawString("READY", 60, 38, 2, c);
		font.release();
		screen.setImageBitmap(b);
	}
}
