/*
 * Cycles an ImageView through a list of drawable ids every 150 ms, like a frame animation. A Timer
 * starts when the view is attached or made visible and stops when it is detached or hidden. Each
 * tick reads the next id on the timer thread and posts the drawable change to the handler thread.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.jalvedex.Papaya;
import com.jalvedex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class GIFView extends ImageView {
  private ArrayList<String> list;
  
  private int playCount;
  
  Timer timer;
  
  public GIFView(Context context) {
    super(context);
    setBackgroundColor(0);
    setScaleType(ImageView.ScaleType.CENTER_INSIDE);
  }
  
  /**
   * Sets the frame ids and restarts from the first frame; the running timer picks up the new list
   * on its next tick.
   */
  public void setGifImage(ArrayList<String> list) {
    this.list = list;
    playCount = 0;
  }
  
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    if (visibility == View.VISIBLE) {
      startAnimation();
    } else {
      stopAnimation();
    }
  }
  
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }
  
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    startAnimation();
  }
  
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stopAnimation();
  }
  
  /**
   * Does nothing if a timer is already running, so repeated attach and visibility calls never
   * stack timers; the first frame appears after 150 ms.
   */
  public void startAnimation() {
    if (timer == null) {
      timer = new Timer();
      timer.schedule(new RunTimer(), 150L, 150L);
    }
  }
  
  public void stopAnimation() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }
  
  private class RunTimer extends TimerTask {
    private RunTimer() {}
    
    public void run() {
      // Frames are skipped while the view or an ancestor is hidden, and playCount does not advance
      // then.
      if (isShown()) {
        final String id = list.get(playCount);
        playCount += 1;
        // Wraps to the start; with three ids the sequence is 0, 1, 2, 0, 1.
        if (playCount >= list.size()) {
          playCount = 0;
        }
        // Timer tasks run off the UI thread, so the drawable is set through the handler thread.
        ViewUtils.runInHandlerThread(new Runnable() {
          public void run() {
            GIFView.this.setImageDrawable(Papaya.getDrawable(id));
          }
        });
      }
    }
  }
}
