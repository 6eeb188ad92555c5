/*
 * Draws a group avatar as a grid of up to four member head images. setAvatarList starts one cached
 * web request per user id. Each loaded bitmap is appended in the order the responses arrive and
 * triggers a redraw. Until at least one bitmap exists, a placeholder avatar is drawn instead.
 */
package com.jalvedex.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.ImageVersion;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.Vector;

public class GroupAvatarDrawable extends Drawable
  implements UrlRequest.RequestDelegate
{
  private Vector<Object> avatarList;
  /**
   * Filled in response-arrival order, so a tile's grid position depends on when its request
   * completes, not on its place in avatarList.
   */
  private Vector<Bitmap> bitmapList;
  /**
   * With 1, the first tile gets a rounded corner; with 2, the third tile does. Any other value
   * means no rounding.
   */
  private int roundedCorner = -1;

  public Vector<Object> getAvatarList()
  {
    return this.avatarList;
  }

  public void setAvatarList(Vector<Object> avatarList) {
    this.avatarList = avatarList;
    init();
  }

  public void setRoundedCorner(int r) {
    this.roundedCorner = r;
  }

  /**
   * Starts with an empty bitmap list, so bitmaps from an earlier list are dropped. A known image
   * version (greater than 0) is added to the URL; otherwise only the uid is sent.
   */
  private void init() {
    if (this.avatarList != null) {
      this.bitmapList = new Vector();
      for (int i = 0; i < this.avatarList.size(); i++) {
        int type = 2;
        int id = ((Integer)this.avatarList.get(i)).intValue();

        ImageVersion imageVersion = CacheManagerBase.getImageVersion();
        int version = imageVersion.getVersion(type, id);
        String url;
        if (version > 0) {
          url = LangUtils.format("getavatarhead?uid=%d&amp;v=%d", new Object[] { Integer.valueOf(id), Integer.valueOf(version) });
        } else
          url = "getavatarhead?uid=" + id;
        UrlRequest request = new UrlRequest(WebUtils.createURL(url), true);
        request.setDelegate(this);
        request.start(true);
      }
    }
  }

  public void draw(Canvas canvas)
  {
    if ((this.bitmapList == null) || (this.bitmapList.size() == 0))
    {
      // The placeholder is drawn with its own bounds, not this drawable's bounds.
      Papaya.getDrawable("avatar_unknown").draw(canvas);
      return;
    }
    Rect bounds = getBounds();
    int top = bounds.top;
    int bottom = bounds.bottom;
    int left = bounds.left;
    int right = bounds.right;
    int width = right - left;
    int height = bottom - top;
    for (int i = 0; i < this.bitmapList.size(); i++) {
      Bitmap bitmap = this.bitmapList.get(i);
      // Each tile is scaled to half the bounds less rp(1) in each direction, which leaves a gap
      // between cells; with 100×100 bounds, the cells are 50 wide.
      bitmap = ViewUtils.createScaledBitmap(bitmap, width / 2 - ViewUtils.rp(1), height / 2 - ViewUtils.rp(1));
      int bitmapWidth = bitmap.getWidth();
      int bitmapHeight = bitmap.getHeight();
      if (((i == 0) && (this.roundedCorner == 1)) || ((i == 2) && (this.roundedCorner == 2)))
        bitmap = ViewUtils.getLeftRoundedCornerBitmap(bitmap, ViewUtils.rp(4), this.roundedCorner);
      canvas.save();
      // i % 2 picks the column and i < 2 picks the row, and each bitmap is centred in its cell.
      // For i = 3 in 100×100 bounds, x = left + (50 - bitmapWidth) / 2 + 50, and y is computed the
      // same way from top.
      canvas.drawBitmap(bitmap, left + (width / 2 - bitmapWidth) / 2 + i % 2 * width / 2, top + (height / 2 - bitmapHeight) / 2 + (i < 2 ? 0 : 1) * height / 2, null);

      canvas.restore();
    }
  }

  public void setAlpha(int alpha)
  {
  }

  public void setColorFilter(ColorFilter cf)
  {
  }

  public int getOpacity()
  {
    return 0;
  }

  /**
   * A failure is only logged, so later avatars take the missing avatar's place in the grid.
   */
  public void requestFailed(UrlRequest failRequest, int statusCode) {
    LogUtils.w("group avatar   request failederror code = %d", new Object[] { Integer.valueOf(statusCode) });
  }

  /**
   * A response without a bitmap is skipped but still triggers a redraw.
   */
  public void requestFinished(UrlRequest finishedRequest) {
    if (this.bitmapList == null) this.bitmapList = new Vector();
    if (finishedRequest.getBitmap() != null)
      this.bitmapList.add(finishedRequest.getBitmap());
    invalidateSelf();
  }
}
