/*
 * Composites the layers of the avatar's dressed items into a single 406x406 bitmap and shows it as
 * this layout's background, with a centred progress mask that callers can show or hide from any
 * thread. redraw posts its work to the view's message queue. It gathers every image source from
 * the dressed items, sorts them by z coordinate and loads each large picture. It then folds the
 * pictures one by one into a running composite through mergeBM. The latest composite is held
 * weakly so it can be recycled when redraw replaces it or when destroy runs.
 */
package com.jalvedex.avatar.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.avatar.model.Avatar;
import com.jalvedex.avatar.model.AvatarImageSrc;
import com.jalvedex.avatar.model.AvatarItem;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.TransparentMaskView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AvatarView extends RelativeLayout {
  TransparentMaskView progressMask;
  /**
   * The composite currently set as the background; redraw recycles the previous one after
   * installing a new one.
   */
  WeakReference<Bitmap> cachedBitmap;
  int width;
  int height;

  /**
   * Pixel size of the empty canvas redraw starts from; mergeBM scales every layer to this size.
   */
  public static final int WIDTH = 406;
  public static final int HEIGHT = 406;

  /**
   * Scratch list that redraw reuses to gather sources; it is cleared before and after each use.
   */
  private List<AvatarImageSrc> imageSrcs;

  public AvatarView(Context ctx) {
    super(ctx);

    progressMask = new TransparentMaskView(getContext());
    progressMask.setBackgroundColor(Color.TRANSPARENT);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.addRule(CENTER_IN_PARENT);
    addView(progressMask, lp);
    setDrawingCacheEnabled(true);

    imageSrcs = new ArrayList<AvatarImageSrc>();
  }

  /**
   * Changes visibility directly on the main thread and otherwise posts the change through
   * ViewUtils; the message argument is not read.
   */
  public void showProgress(CharSequence message) {
    if (ViewUtils.isMainThread())
      progressMask.setVisibility(VISIBLE);
    else {
      ViewUtils.post(new Runnable() {
        @Override
        public void run() {
          progressMask.setVisibility(VISIBLE);
        }
      });
    }
  }

  public void dismissProgress() {
    if (ViewUtils.isMainThread())
      progressMask.setVisibility(GONE);
    else {
      ViewUtils.post(new Runnable() {
        @Override
        public void run() {
          progressMask.setVisibility(GONE);
        }
      });
    }
  }

  /**
   * Runs on the view's queue so the background swap happens on the UI thread.
   */
  public void redraw() {
    post(new Runnable() {

      @Override
      public void run() {
        Object[] items = Avatar.getInstance().getDressedItems().toArray();
        imageSrcs.clear();
        for (Object i : items) {
          imageSrcs.addAll(((AvatarItem) i).imageSources);
        }
        AvatarImageSrc[] array = new AvatarImageSrc[imageSrcs.size()];
        imageSrcs.toArray(array);
        imageSrcs.clear();
        // Sorting ascending by zcoordinate draws lower layers first, so higher ones cover them; z
        // values 3, 1, 2 are drawn in the order 1, 2, 3.
        Arrays.sort(array, new Comparator<AvatarImageSrc>() {
          @Override
          public int compare(AvatarImageSrc object1,
                             AvatarImageSrc object2) {
            return object1.zcoordinate - object2.zcoordinate;
          }
        });
        // Each layer is merged onto a fresh empty ARGB canvas of the fixed size.
        Bitmap drawBm = Bitmap.createBitmap(AvatarView.WIDTH,
            AvatarView.HEIGHT, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < array.length; i++) {
          AvatarImageSrc src = array[i];
          // The large picture is resolved through the web cache from both the full URL built by
          // WebUtils and the raw largePic path.
          CacheFileDescriptor fd = CacheManagerBase.getWebCache()
              .cacheOrBundleFD(
                  WebUtils.createURL(src.largePic).toString(),
                  src.largePic);
          Bitmap bitmap = ViewUtils.bitmapFromFD(fd);
          // mergeBM returns a new bitmap and recycles both inputs, so drawBm is the only live
          // composite after each step.
          drawBm = mergeBM(drawBm, bitmap);
          // A null result means a layer failed to decode; the run stops and the previous
          // background stays in place.
          if (drawBm == null)
            return;
        }

        setBackgroundDrawable(new BitmapDrawable(drawBm));
        // The old bitmap is recycled only after the new drawable has replaced it as the
        // background.
        if (cachedBitmap != null && cachedBitmap.get() != null) {
          cachedBitmap.get().recycle();
        }
        cachedBitmap = new WeakReference<Bitmap>(drawBm);
      }

    });
  }


  public void destroy() {
    setBackgroundDrawable(null);
    if (cachedBitmap != null) {
      LogUtils
          .d("destroy avatar: %s", cachedBitmap.get());
    }
    // A bitmap that has already been recycled is skipped before recycle is called.
    if (cachedBitmap != null && cachedBitmap.get() != null
        && !cachedBitmap.get().isRecycled())
      cachedBitmap.get().recycle();
    cachedBitmap = null;
  }


  /**
   * Draws base at the origin, then scales the canvas by the base-to-overlay size ratio so the
   * overlay covers the whole base. For example, a 203x203 overlay on a 406x406 base gives a scale
   * of 2.0. Both inputs are recycled after drawing. If either input is null, it returns null and
   * recycles neither.
   */
  private Bitmap mergeBM(Bitmap base, Bitmap overlay) {
    Bitmap newBitmap = null;
    if (base != null && overlay != null) {

      newBitmap = Bitmap
          .createBitmap(base.getWidth(), base.getHeight(),
              Bitmap.Config.ARGB_8888);

      Canvas cv = new Canvas(newBitmap);
      Paint p = new Paint();
      p.setAntiAlias(true);
      cv.drawBitmap(base, 0f, 0f, p);

      cv.scale((float) base.getWidth() / overlay.getWidth(),
          (float) base.getHeight() / overlay.getHeight());

      cv.drawBitmap(overlay, 0, 0, p);

      cv.save(Canvas.ALL_SAVE_FLAG);
      cv.restore();

      base.recycle();
      overlay.recycle();
    }
    return newBitmap;
  }
}
