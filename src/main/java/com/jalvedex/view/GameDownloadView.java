/*
 * Downloads the resource files a game needs and shows the progress in a bar overlaid with a text
 * label. startDownload registers for server command 406 and sends the game id, language and local
 * version. handleServerResponse turns the returned file list into a queue of requests for files
 * whose cached length differs from the server size, then starts a worker thread (run) that streams
 * them one at a time into temp files. Progress and completion are posted to the handler thread.
 * checkFinish runs once the queue is empty: it removes the view, records the server version and
 * notifies the web page. Setting close stops the worker between reads.
 */
package com.jalvedex.view;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.game.GameCache;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

public class GameDownloadView extends RelativeLayout
  implements CmdHandler, UrlRequest.RequestDelegate, Runnable
{
  private int _id;
  private String _lang;
  private String _name;
  /**
   * Stays -1 until a 406 response arrives; checkFinish passes it on as the finished version.
   */
  private int _serverVersion = -1;
  private ProgressBar _progressBar;
  private TextView _textView;
  /**
   * Sum in bytes of the server-reported sizes of the queued files; the progress bar maximum.
   */
  private int _downloadSize = 0;
  /**
   * Bytes written so far, increased by the worker per read and by requestFinished.
   */
  private int _downloadedSize = 0;
  private ArrayList<UrlRequest> _requests = new ArrayList();
  private ArrayList<URL> _failedUris = new ArrayList();
  /**
   * Checked by the worker before each request and after each read, so setting it stops the
   * download part way.
   */
  private boolean _close = false;

  public GameDownloadView(Context context)
  {
    super(context);
    setupViews();
  }

  /**
   * Must be called before any response can be handled, since it is what registers this view for
   * command 406.
   */
  public void startDownload(int id, String lang, String name)
  {
    this._textView.setText(RR.stringID("startdown"));
    this._id = id;
    this._lang = lang;
    this._name = name;
    Papaya.papaya.registerCmds(this, 406);
    Papaya.papaya.send(406, Integer.valueOf(id), lang, Integer.valueOf(CacheManager.getGameCache().getVersion().getLocalVersion(this._id, this._lang)));
  }

  private void setupViews() {
    this._progressBar = new ProgressBar(getContext(), null, 16842872);
    this._progressBar.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
    addView(this._progressBar);
    this._textView = new TextView(getContext());
    this._textView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
    this._textView.setBackgroundColor(0);
    addView(this._textView);
  }

  public boolean isClose() {
    return this._close;
  }

  public void setClose(boolean close) {
    this._close = close;
  }

  /**
   * Expects data as [406, id, lang, serverVersion, files], where files is a flat list of (path,
   * type, size) triples; for example ["a.png", 0, 2048, "b.js", 1, 512] describes two files.
   */
  public synchronized void handleServerResponse(Vector<Object> data) {
    if (LangUtils.intValue(data.get(0)) != 406) return;

    this._id = LangUtils.intValue(data.get(1));
    this._lang = ((String)data.get(2));
    this._serverVersion = LangUtils.intValue(data.get(3));
    Vector files = (Vector)data.get(4);
    GameCache gameCache = CacheManager.getGameCache();
    WebCache webCache = CacheManager.getWebCache();
    for (int i = 0; i < files.size(); i += 3) {
      String path = (String)files.elementAt(i);
      int type = LangUtils.intValue(files.elementAt(i + 1));
      int size = LangUtils.intValue(files.elementAt(i + 2));
      // Paths with a ".." segment are dropped so a save file cannot land outside the cache
      // directory.
      if (hasParentSegment(path)) {
        LogUtils.w("Skipping invalid resource path: %s", new Object[] { path });
        continue;
      }

      String key = path;
      String uri;
      // Type 1 files come from the web address and are cached under their full URL. Every other
      // type comes from the game resource base, and type 0 files are looked up in the game cache
      // by path.
      if (type == 1)
        uri = PapayaConfig.DEFAULT_WEB_ADDRESS + path;
      else {
        uri = PapayaConfig.DEFAULT_WEB_GAME_RES + path;
      }
      if (type == 1)
        key = uri;
      CacheFileDescriptor fd;
      if (type == 0) {
        fd = gameCache.cacheOrBundleFD(path);
      } else {
        fd = webCache.cacheOrBundleFD(key, path);
      }
      // A missing file counts as length -1, so it never matches and is always queued, even when
      // the server size is 0.
      if ((fd == null ? -1 : fd.length()) == size)
        continue;
      UrlRequest request = new UrlRequest();
      request.setUrl(WebUtils.createURL(uri, null));
      request.setCacheable(false);
      File file = type == 0 ? gameCache.getCacheFile(path) : webCache.getCacheFile(key);
      IOUtils.mkdirs(file);
      request.setSaveFile(file);
      request.setConnectionType(0);
      request.setDelegate(this);
      this._requests.add(request);
      // Only queued files count toward the total, so files already cached do not affect the
      // progress bar.
      this._downloadSize += size;
    }
    if (this._requests.size() > 0) {
      new Thread(this).start();
      // The label shows whole kilobytes by integer division; 5000 bytes reads as 4KB.
      ViewUtils.runInHandlerThread(new Runnable() {
        public void run() {
          GameDownloadView.this._progressBar.setProgress(0);
          GameDownloadView.this._progressBar.setMax(GameDownloadView.this._downloadSize);
          GameDownloadView.this._textView.setText(Papaya.getString("game_download") + GameDownloadView.this._downloadSize / 1024 + "KB");
        }
      });
    }
    else {
      // Nothing needs downloading, so the completion steps run at once.
      checkFinish();
    }
  }

  /**
   * Splits on both forward and back slashes: "a/../b" and "a\..\b" return true, "a..b" returns
   * false, and null returns false.
   */
  private static boolean hasParentSegment(String path) {
    if (path == null) return false;
    for (String segment : path.split("[/\\\\]")) {
      if ("..".equals(segment)) return true;
    }
    return false;
  }

  /**
   * Returns at once while requests remain, so only the call that empties the queue does the work.
   * The UI steps are posted, while the command is unregistered at once on the calling thread.
   */
  private void checkFinish() {
    if (!this._requests.isEmpty()) return;

    ViewUtils.runInHandlerThread(new Runnable() {
      public void run() {
        ViewUtils.removeFromSuperView(GameDownloadView.this);
        CacheManager.getGameCache().getVersion().downloadFinished(GameDownloadView.this._id, GameDownloadView.this._lang, GameDownloadView.this._serverVersion);
        ViewUtils.showToast(Papaya.getString("downfinish"), 1);
        Papaya.getWebGameBridge().callJS(LangUtils.format("gameDownloaded(%d, '%s', '%s');", Integer.valueOf(GameDownloadView.this._id), WebUtils.escapeJS(GameDownloadView.this._lang), WebUtils.escapeJS(GameDownloadView.this._name)));
      }
    });
    // The failure notice appears only in dev builds; in other builds failed files still count as
    // finished.
    if ((!this._failedUris.isEmpty()) && (PapayaConfig.DEV_BUILD)) {
      ViewUtils.showToast(Papaya.getString("game_downfail"), 1);
    }
    Papaya.papaya.unregisterCmd(this, 406);
  }

  /**
   * Records the failure and removes the request so the queue can still drain and finish.
   */
  public synchronized void requestFailed(UrlRequest request, int statusCode) {
    this._failedUris.add(request.getUrl());
    this._requests.remove(request);
    checkFinish();
  }

  /**
   * Requests no longer in the queue are ignored, so a repeated callback does not count its bytes
   * twice.
   */
  public synchronized void requestFinished(UrlRequest request) {
    int index = this._requests.indexOf(request);
    if (index != -1) {
      this._requests.remove(index);
      if (request.getDataLength() > 0L) {
        this._downloadedSize = ((int)(this._downloadedSize + request.getDataLength()));
        ViewUtils.runInHandlerThread(new Runnable() {
          public void run() {
            GameDownloadView.this._progressBar.setProgress(GameDownloadView.this._downloadedSize);
            GameDownloadView.this._textView.setText(Papaya.getString("game_download") + (GameDownloadView.this._downloadSize - GameDownloadView.this._downloadedSize) / 1024 + "KB");
          }
        });
      }
      checkFinish();
    }
  }

  /**
   * Runs on its own thread and takes requests from the front of the queue. lastProgress throttles
   * UI updates to one per 1024 bytes: reads totalling 1000 bytes post nothing, and reaching 2048
   * posts one update.
   */
  public void run() {
    byte[] buf = new byte[2048];
    int lastProgress = 0;

    // When close stops this loop, the requests still queued are left there, so checkFinish never
    // completes.
    while ((!this._requests.isEmpty()) && (!this._close)) {
      UrlRequest request = this._requests.remove(0);
      boolean succ = false;
      try {
        HttpURLConnection connection = (HttpURLConnection)request.getUrl().openConnection();
        connection.setRequestProperty("Connection", "keep-alive");
        // The social session key is sent only when the session is logged in.
        if (Papaya.getSession().isLoggedIn()) {
          connection.setRequestProperty("social-sid", SocialSessionInternal.getInstance().getSessionKey());
        }
        InputStream input = null;
        OutputStream output = null;
        File tmpFile = null;
        try {
          // A non-200 status is thrown as an exception and logged below; succ stays false, so the
          // URL is recorded as failed.
          if (connection.getResponseCode() != 200) {
            throw new Exception("invalid response code " + connection.getResponseCode() + " " + request.getUrl());
          }
          input = connection.getInputStream();
          File saveFile = request.getSaveFile();
          // Download into a temporary file, then replace the save file with it
          tmpFile = new File(saveFile.getAbsolutePath() + ".tmp");

          output = new FileOutputStream(tmpFile);
          while (!this._close) {
            int len = input.read(buf);
            if (len == -1) {
              break;
            }
            output.write(buf, 0, len);
            this._downloadedSize += len;
            if (this._downloadedSize - lastProgress >= 1024) {
              lastProgress = this._downloadedSize;
              ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                  GameDownloadView.this._progressBar.setProgress(GameDownloadView.this._downloadedSize);
                  GameDownloadView.this._textView.setText(Papaya.getString("game_download") + (GameDownloadView.this._downloadSize - GameDownloadView.this._downloadedSize) / 1024 + "KB");
                }
              });
            }
          }
          // The old file is replaced only after a full read. succ is the result of the rename, so
          // a failed rename also counts as a failure.
          if (!this._close) {
            IOUtils.deleteFile(saveFile);
            succ = tmpFile.renameTo(saveFile);
            ViewUtils.runInHandlerThread(new Runnable() {
              public void run() {
                GameDownloadView.this._progressBar.setProgress(GameDownloadView.this._downloadedSize);
                GameDownloadView.this._textView.setText(Papaya.getString("game_download") + (GameDownloadView.this._downloadSize - GameDownloadView.this._downloadedSize) / 1024 + "KB");
              }
            });
          }
        } catch (Exception e)
        {
          LogUtils.e(e, "Error occurred in run() of GameDownloadView");
        }
        finally
        {
          // Deleting the temp file here removes a partial download; after a successful rename
          // nothing is left at the temp path.
          IOUtils.close(input);
          IOUtils.close(output);
          IOUtils.deleteFile(tmpFile);
        }
      } catch (Exception e) {
        LogUtils.e(e, "Error occurred in run() of GameDownloadView 2");
      }
      if (!succ) {
        this._failedUris.add(request.getUrl());
      }
      // Called after every request; it completes only once this was the last one.
      checkFinish();
    }
  }
}
