/*
 * Runs a live wallpaper that paints a height-fitted background image, scrolled sideways with the
 * home-screen offset, and eight twinkling star sprites at random spots. The service builds one
 * WallEngine per wallpaper instance, and that engine loads and scales both images once in its
 * constructor. Visibility, surface and offset callbacks each call drawFrame. drawFrame paints
 * through drawBitmap and then re-posts itself on the shared Handler every 40 ms while the
 * wallpaper is visible. Each Star keeps its own frame counter, so its position and on/off state
 * advance by one step per drawn frame.
 */
package com.jalvedex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;

import java.util.Random;

public class PPYLiveWallpaper extends WallpaperService {
  private final Handler mHandler = new Handler();

  @Override
  public void onCreate() {
    // The library setup and config are prepared before super.onCreate, so they are ready before
    // any engine is created.
    PPYInterfaceBase.getInstance().makesurePapayaInit(getApplication());
    PapayaConfig.setup(getApplication());
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public Engine onCreateEngine() {
    return new WallEngine();
  }

  class WallEngine extends Engine {

    private float mOffset;
    private float mCenterX;
    private float mCenterY;

    private Star star[] = new Star[8];
    private int lw;
    private int lh;

    private Bitmap starImage;
    private float scale;

    private final Runnable mDrawCube = new Runnable() {
      public void run() {
        drawFrame();
      }
    };
    private boolean mVisible;

    /**
     * Field initializers run before the constructor body, so the raw background is already loaded
     * when the constructor derives scale from its height.
     */
    private Bitmap bit = ViewUtils.bitmapFromFD(new PPYFileDescriptor("diamondbg.jpg"),getAssets());

    WallEngine() {
      WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
      lw = wm.getDefaultDisplay().getWidth();
      lh = wm.getDefaultDisplay().getHeight();
      // The background is fitted to the screen height and keeps its aspect ratio, e.g. a 400 px
      // tall image on an 800 px screen gives scale 2. The star sprite is scaled by that same
      // factor, so both stay in proportion.
      scale = lh * 1.f / bit.getHeight();
      bit = ViewUtils.createScaledBitmap(bit, (int) (bit.getWidth() * scale), lh);

      Bitmap cl = ViewUtils.bitmapFromFD(new PPYFileDescriptor("star.png"),getAssets());
      starImage = ViewUtils.createScaledBitmap(cl, (int) (cl.getWidth() * scale), (int) (cl.getHeight() * scale));

      for (int i = 0; i < star.length; ++i) star[i] = new Star(starImage, lh, lw);
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
      super.onCreate(surfaceHolder);
      // By default we don't get touch events, so enable them.
      setTouchEventsEnabled(true);
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      mHandler.removeCallbacks(mDrawCube);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
      mVisible = visible;
      if (visible) {
        // Drawing at once restarts the 40 ms redraw loop, because drawFrame re-posts itself while
        // mVisible is true.
        drawFrame();
      } else {
        mHandler.removeCallbacks(mDrawCube);
      }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      super.onSurfaceChanged(holder, format, width, height);
      mCenterX = width / 2f;
      mCenterY = height / 2f;
      drawFrame();
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
      super.onSurfaceCreated(holder);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
      super.onSurfaceDestroyed(holder);
      mVisible = false;
      mHandler.removeCallbacks(mDrawCube);
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                                 float yOffsetStep, int xPixelOffset, int yPixelOffset) {
      // xOffset runs from 0 to 1 across the home screens and picks how far the background is
      // scrolled in drawBitmap.
      mOffset = xOffset;
      drawFrame();
    }

    void drawFrame() {
      final SurfaceHolder holder = getSurfaceHolder();

      Canvas c = null;
      try {
        // lockCanvas can return null while the surface is not ready, so painting and unlocking
        // happen only when a canvas was obtained. The finally block still posts the canvas if
        // drawing throws.
        c = holder.lockCanvas(null);
        if (c != null) {
          c.drawColor(Color.BLACK);
          drawBitmap(c);
        }
      } finally {
        if (c != null) holder.unlockCanvasAndPost(c);
      }

      // Reschedule the next redraw
      mHandler.removeCallbacks(mDrawCube);
      if (mVisible) {
        mHandler.postDelayed(mDrawCube, 1000 / 25);
      }
    }

    void drawBitmap(Canvas canvas) {
      canvas.save();
      // The x position slides the image across its width beyond the surface. For example, a 960 px
      // image on a 480 px surface at offset 0.5 is drawn at -240, and offset 1 aligns its right
      // edge with the screen.
      canvas.drawBitmap(bit, (bit.getWidth() - mCenterX * 2.0f) * -mOffset, 0, null);

      for (int i = 0; i < star.length; ++i) {
        star[i].updateStar();
        star[i].drawStar(canvas);
      }
      canvas.restore();
    }

    private class Star {
      private int star_count = 0;
      private int pos_X = 0;
      private int pos_Y = 0;
      private boolean is_visible = true;
      Paint paint = new Paint();
      private int lh;
      private int lw;
      private Bitmap starImage;

      Star(Bitmap image, int h, int w) {
        lh = h;
        lw = w;
        starImage = image;

        Random random = new Random();
        // A random start in 0..39 spreads the stars over different points of their cycle, so they
        // do not blink together.
        star_count = random.nextInt(40);
        setAlaph(200 + random.nextInt(55));
      }

      public void setAlaph(int alpha) {
        paint.setAlpha(alpha);
      }

      public void updateStar() {
        // Each star runs a 51-frame cycle of about 2 s at 25 fps. At count 0 it moves and shows,
        // at 20 it hides, and at 30 it shows again. At 50 it is set to -1, so the increment
        // returns it to 0.
        if (star_count == 0) {
          Random random = new Random();
          // The position is 10 plus a random value below the screen size minus sprite size minus
          // 15. For lw 480 and a 30 px sprite, x falls in 10..444. If the bound is not positive,
          // Random.nextInt throws.
          pos_X = 10 + random.nextInt(lw - starImage.getWidth() - 15);
          pos_Y = 10 + random.nextInt(lh - starImage.getHeight() - 15);

          is_visible = true;
        } else if (star_count == 50) {
          star_count = -1;
        } else if (star_count == 30) {
          is_visible = true;
        } else if (star_count == 20) {
          is_visible = false;
        }

        ++star_count;
      }

      public void drawStar(Canvas canvas) {
        if (is_visible) canvas.drawBitmap(starImage, pos_X, pos_Y, paint);
      }
    }
  }
}
