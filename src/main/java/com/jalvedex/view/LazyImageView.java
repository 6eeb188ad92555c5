/*
 * Shows an image loaded lazily from a URL, with a default drawable in place until it arrives.
 * setImageUrl reads content URLs from the web cache, uses a cached bitmap if one exists, or else
 * starts a request whose callback delivers the bitmap. New images are faded out and in, and rcSize
 * selects circle or rounded-corner processing. A greyscale color filter can be turned on or off.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.net.URL;

public class LazyImageView extends ImageView
  implements UrlRequest.RequestDelegate, MainThreadCallback
{
  /**
   * The three color rows share the same weights, so every channel gets the same weighted sum and
   * the image turns grey; the alpha row passes alpha through unchanged.
   */
  public static final ColorMatrixColorFilter GREYSCALE_FILTER = new ColorMatrixColorFilter(new float[] { 0.3F, 0.59F, 0.11F, 0.0F, 0.0F, 0.3F, 0.59F, 0.11F, 0.0F, 0.0F, 0.3F, 0.59F, 0.11F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });

  private Drawable defaultDrawable;
  private String imageUrl;
  /**
   * The request in flight for the current URL; it is cancelled when the URL changes.
   */
  private UrlRequest request;
  private boolean roundedCorner = false;
  /**
   * 9 crops the image to a circle. Any other positive value is passed to ViewUtils as the rounding
   * mode. Zero or less leaves the image as it is.
   */
  private int rcSize = -1;
  /**
   * 0 disables the fade. A positive value fades that many more images, counting down each time. A
   * negative value always fades. With the default of 1, only the first image fades.
   */
  private int maxAnimationCount = 1;
  private boolean grayscaled = false;

  public LazyImageView(Context context) {
    super(context);
    setScaleType(ImageView.ScaleType.FIT_CENTER);
  }

  public LazyImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setScaleType(ImageView.ScaleType.FIT_CENTER);
  }

  public LazyImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setScaleType(ImageView.ScaleType.FIT_CENTER);
  }

  public int getRcSize() {
    return this.rcSize;
  }

  public void setRcSize(int rcSize) {
    this.rcSize = rcSize;
  }

  public int getMaxAnimationCount() {
    return this.maxAnimationCount;
  }

  public void setMaxAnimationCount(int maxAnimationCount) {
    this.maxAnimationCount = maxAnimationCount;
  }

  public boolean isRoundedCorner() {
    return this.roundedCorner;
  }

  public void setRoundedCorner(boolean roundedCorner) {
    this.roundedCorner = roundedCorner;
  }

  /**
   * rcSize must be set first. When it is positive, the rounded default replaces whatever is shown.
   * Otherwise the default is shown only if nothing, or the previous default, is shown now, so a
   * loaded image is not overwritten.
   */
  public void setDefaultDrawable(Drawable defaultDrawable) {
    if (this.rcSize > 0) {
      Bitmap bitmap = ViewUtils.getLeftRoundedCornerBitmap(ViewUtils.drawableToBitmap(defaultDrawable), ViewUtils.rp(4), this.rcSize);

      setImageBitmap(bitmap);
      this.defaultDrawable = new BitmapDrawable(bitmap);
    } else {
      if ((getDrawable() == null) || (getDrawable() == this.defaultDrawable))
      {
        setImageDrawable(defaultDrawable);
      }
      this.defaultDrawable = defaultDrawable;
    }
  }

  public String getImageUrl() {
    return this.imageUrl;
  }

  public void setAnimationDrawable(Drawable drawable) {
    startOutAnimation(drawable);
  }

  /**
   * Setting the same URL again does nothing. A new URL shows the default and cancels the pending
   * request; null or empty leaves the default in place. Exceptions are logged rather than thrown.
   */
  public void setImageUrl(String imageUrl) {
    try {
      if ((this.imageUrl == null) || (!this.imageUrl.equals(imageUrl))) {
        this.imageUrl = imageUrl;
        setImageDrawable(this.defaultDrawable);
        if (this.request != null) {
          this.request.cancel();
          this.request = null;
        }
        if ((imageUrl != null) && (imageUrl.length() > 0)) {
          if (WebCache.isContentUrl(imageUrl)) {
            // Content URLs are read synchronously from a file descriptor supplied by the web
            // cache.
            setBitmapWithAnimation(ViewUtils.bitmapFromFD(CacheManagerBase.getWebCache().fdFromContentUrl(imageUrl)));
          } else {
            URL url = WebUtils.createURL(imageUrl);
            if (url != null) {
              Bitmap bitmap = UrlRequest.getCachedBitmap(url);
              if (bitmap != null) {
                setBitmapWithAnimation(bitmap);
              } else {
                // Requests are sent without a session id.
                this.request = new UrlRequest(url, true);
                this.request.setRequireSid(false);
                this.request.setDelegate(this);
                this.request.start(false);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      LogUtils.w("Failed to setImageUrl: %s", new Object[] { e });
    }
  }

  protected void onAnimationEnd()
  {
    super.onAnimationEnd();
    // Clears the finished animation so it is not kept on the view.
    setAnimation(null);
  }

  protected void setBitmapWithAnimation(Bitmap bm) {
    Bitmap bitmap = bm;
    if (this.rcSize == 9)
      bitmap = ViewUtils.circleBitmap(bm, 2);
    else if (this.rcSize > 0)
      bitmap = ViewUtils.getLeftRoundedCornerBitmap(bm, ViewUtils.rp(4), this.rcSize);

    // Rounding is applied here, so every loaded bitmap gets the same shape.
    startOutAnimation(new BitmapDrawable(bitmap));
  }

  public void requestFailed(UrlRequest request, int statusCode)
  {
  }

  public void requestFinished(UrlRequest request) {
    // Responses for a URL that has since been replaced are ignored.
    if (request == this.request)
      try {
        this.request = null;

        Bitmap bitmap = request.getBitmap();
        setBitmapWithAnimation(bitmap);
      } catch (Exception e) {
        LogUtils.w("Failed to execute bitmap callback: %s", new Object[] { e });
      }
  }

  public boolean isGrayscaled()
  {
    return this.grayscaled;
  }

  public void setGrayScaled(boolean grayScale) {
    this.grayscaled = grayScale;
    setColorFilter(grayScale ? GREYSCALE_FILTER : null);
  }

  /**
   * Fades the current image out over 400 ms, then swaps in the new drawable and fades it in over
   * 400 ms, for 800 ms in all.
   */
  private void startOutAnimation(final Drawable drawable)
  {
    if (this.maxAnimationCount == 0) {
      setImageDrawable(drawable);
    } else {
      Animation animation = new AlphaAnimation(1.0F, 0.0F);
      animation.setDuration(400L);
      animation.setAnimationListener(new Animation.AnimationListener()
      {
        public void onAnimationStart(Animation outAnimation) {
        }

        public void onAnimationRepeat(Animation outAnimation) {
        }

        public void onAnimationEnd(Animation outAnimation) {
          LazyImageView.this.startInAnimation(drawable);
        }
      });
      startAnimation(animation);
      if (this.maxAnimationCount > 0)
        this.maxAnimationCount -= 1;
    }
  }

  private void startInAnimation(Drawable drawable) {
    setImageDrawable(drawable);
    AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
    animation.setDuration(400L);
    startAnimation(animation);
  }
}
