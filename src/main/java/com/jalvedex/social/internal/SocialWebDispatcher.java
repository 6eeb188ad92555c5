/*
 * Extends the base WebDispatcher with a single login request and a retry delay that doubles on
 * each retry. tryLogin creates at most one UrlLoginRequest at a time and reschedules itself while
 * the network is unavailable or after the login request fails. Each overridden queue change or
 * connection callback calls the superclass first and then poll(), so queued requests are
 * dispatched at once. A finished login resets the delay, and a failed one notifies the weakly held
 * LoginDelegate before scheduling another attempt.
 */
package com.jalvedex.social.internal;

import android.content.Context;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.social.internal.web.UrlLoginRequest;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebDispatcher;

import java.lang.ref.WeakReference;
import java.util.List;

public class SocialWebDispatcher extends WebDispatcher {

  private static final int DEFAULT_LOGIN_INTERVAL = 1500;
  private UrlLoginRequest loginRequest;
  /**
   * Delay in milliseconds before the next login retry; it starts at 1500 and returns to 1500 when
   * the login request finishes.
   */
  private int loginInterval = DEFAULT_LOGIN_INTERVAL;
  /**
   * Weakly held, so the dispatcher does not keep the delegate alive; null until setLoginDelegate
   * is called.
   */
  private WeakReference<LoginDelegate> loginDelegate = null;

  public void setLoginDelegate(LoginDelegate d) {
    loginDelegate = new WeakReference<LoginDelegate>(d);
  }

  public void unsetLoginDelegate() {
    if (loginDelegate != null) {
      // clear keeps the reference object, so get() later returns null and loginFailed is not
      // called.
      loginDelegate.clear();
    }
  }

  @Override
  public boolean encapsuleHttpInTcp() {
    // HTTP is tunnelled over TCP only while the Papaya singleton exists and reports that it is
    // connected.
    return Papaya.papaya != null ? Papaya.papaya.isConnected() : false;
  }

  private void increateLoginInterval() {
    // Doubles only while the result stays under 45000 ms: 1500, 3000, 6000, 12000, 24000; 48000
    // would pass the limit, so the delay stays at 24000.
    if (loginInterval * 2 < 45 * 1000) {
      loginInterval *= 2;
    }
  }

  /**
   * synchronized, so two tryLogin calls cannot both see a null loginRequest and each create one.
   */
  public synchronized void tryLogin() {
    if (loginRequest == null) {
      Context c = Papaya.getApplicationContext();
      // A null context skips the network check and goes on to log in. With no network, the call
      // reschedules itself at the current delay and then doubles the delay for the following
      // retry.
      if (c != null && !SysUtils.isNetworkAvailable(c)) {
        ViewUtils.postDelayed(new Runnable() {
          @Override
          public void run() {
            tryLogin();
          }
        }, loginInterval);
        increateLoginInterval();
        return;
      }
      if (LogUtils.D) {
        LogUtils.d("send login request");
      }
      loginRequest = new UrlLoginRequest();
      loginRequest.start(true);
      if (PPYActivityManager.getActiveActivity() != null) {
        ViewUtils.showToast(Papaya.getString("base_login"), Toast.LENGTH_LONG);
      }
    }
    // poll runs even when a login is already in progress.
    poll();
  }

  @Override
  public void appendRequest(UrlRequest request) {
    super.appendRequest(request);
    poll();
  }

  @Override
  public void appendRequests(List<UrlRequest> requests) {
    super.appendRequests(requests);
    poll();
  }

  @Override
  public void insertRequest(UrlRequest request) {
    super.insertRequest(request);
    poll();
  }

  @Override
  public void insertRequests(List<UrlRequest> requests) {
    super.insertRequests(requests);
    poll();
  }

  @Override
  public boolean removeRequest(UrlRequest request) {
    boolean ret = super.removeRequest(request);
    poll();
    return ret;
  }

  @Override
  public void connectionFinished(UrlConnection con) {
    // Identity check: only this dispatcher's own pending login request clears the login state.
    if (con.getRequest() == loginRequest) {
      loginRequest = null;
      loginInterval = DEFAULT_LOGIN_INTERVAL;
    }
    super.connectionFinished(con);
    poll();
  }

  @Override
  public void connectionFailed(UrlConnection con, int statusCode) {
    if (con.getRequest() == loginRequest) {
      loginRequest = null;
      // The delegate may have been cleared or garbage-collected, so get() is checked before
      // loginFailed is called.
      if (loginDelegate != null && loginDelegate.get() != null) {
        loginDelegate.get().loginFailed();
      }
      // The delay grows before the retry is scheduled, so the first failure retries after 3000 ms.
      increateLoginInterval();
      ViewUtils.postDelayed(new Runnable() {
        @Override
        public void run() {
          tryLogin();
        }
      }, loginInterval);
    }
    super.connectionFailed(con, statusCode);
    poll();
  }

  public boolean isLoggingin() {
    return loginRequest != null;
  }

  public interface LoginDelegate {
    public void loginFailed();
  }

}
