/*
 * Loads a page's HTML and expands its include markers before handing the finished text to the
 * delegate. start() takes a "static_" page from the local page store when that store is enabled,
 * and otherwise fetches it through PageContentDelegate, falling back to a stored copy on failure.
 * analyzePageContent() then splits the text into segments, using stored include content where it
 * exists and queuing an IncludeRequest for each missing piece. SegmentDelegate replaces each
 * placeholder as its response arrives, and combineSegments() joins the pieces once no request is
 * pending. The delegate is read through getDelegate() and may be null by then, so every
 * notification checks it first.
 */
package com.jalvedex.web;

import android.net.Uri;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakReferenceDelegateContainer;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;
import java.util.ArrayList;

public class PageRequest extends WeakReferenceDelegateContainer<PageRequestDelegate> {
  /**
   * Ends an include prefix that has no proper suffix; analyzePageContent drops the whole marker up
   * to and including this text.
   */
  private static final String COMMENTS_END = "-->";

  /**
   * A full marker reads <!---include("name")-->, and the name between prefix and suffix is the
   * include to load.
   */
  private static final String SEG_INCLUDE_PREFIX = "<!---include(\"";

  private static final String SEG_INCLUDE_SUFFIX = "\")-->";

  private URL url;

  private URL redirectUrl;

  private String pageContent;

  private String pageName;

  /**
   * Page pieces in order: literal Strings, plus IncludeRequest placeholders until a segment
   * callback swaps each one for text or removes it. combineSegments casts every element to String,
   * so it must run only after all placeholders are gone.
   */
  private ArrayList segments;

  /**
   * Include requests still pending; the segment callbacks also lock on this list.
   */
  private ArrayList<UrlRequest> segmentRequests;

  private SegmentDelegate segmentDelegate;

  private UrlRequest contentRequest;

  private PageContentDelegate contentDelegate;

  /**
   * Receives the main page response, then clears the request fields so start() can run again if
   * content stays null.
   */
  private final class PageContentDelegate implements UrlRequest.RequestDelegate {

    public void requestFailed(UrlRequest request, int responseCode) {
      contentRequest = null;
      contentDelegate = null;
      // Falls back to the page store, passing false where start() passes true; failure is reported
      // only when that also yields nothing.
      pageContent = WebPageManager.getInstance().newPageContent(pageName, false);
      if (LangUtils.isEmpty(pageContent)) {
        ViewUtils.runInHandlerThread(new Runnable() {
          public void run() {
            PageRequestDelegate d = getDelegate();
            if (d != null) {
              d.onPageContentLoadFailed(PageRequest.this);
            }
          }
        });
      } else {
        analyzePageContent();
      }
    }

    public void requestFinished(UrlRequest request) {
      contentRequest = null;
      contentDelegate = null;
      pageContent = LangUtils.utf8String(request.getData(), null);
      redirectUrl = request.getRedirectUrl();
      // Only non-empty "static_" pages are stored, so a later start() with the local store enabled
      // can skip the network.
      if (PapayaConfigBase.ENABLE_LOCAL_PAGE_DB && pageName != null && pageName.startsWith("static_") && !LangUtils.isEmpty(pageContent)) {
        WebPageManager.getInstance().savePage(pageName, pageContent);
      }

      analyzePageContent();
    }
  }

  /**
   * Each callback finishes one IncludeRequest; whichever callback empties segmentRequests runs
   * combineSegments, under the lock, after its removal.
   */
  private final class SegmentDelegate implements UrlRequest.RequestDelegate {

    public void requestFailed(@CheckForNull UrlRequest request, int responseCode) {
      synchronized (segmentRequests) {
        if (request != null) {
          IncludeRequest r = (IncludeRequest) request;
          segmentRequests.remove(r);
          // indexOf uses equals on the request itself, finding the placeholder this response
          // belongs to.
          int index = segments.indexOf(r);
          if (index != -1) {
            String content = WebPageManager.getInstance().newPageContent(r.name, false);
            if (LangUtils.isEmpty(content)) {
              // Dropping the placeholder removes that include from the page, so no IncludeRequest
              // is left for the String cast in combineSegments.
              segments.remove(r);
            } else {
              segments.set(index, content);
            }
          } else {
            LogUtils.w("Can't find segment: " + r);
          }
          LogUtils.w("Failed to load include segment: " + r.getUrl());
        }

        if (segmentRequests.isEmpty()) {
          combineSegments();
        }
      }
    }

    public void requestFinished(@CheckForNull UrlRequest request) {
      synchronized (segmentRequests) {
        if (request != null) {
          IncludeRequest r = (IncludeRequest) request;
          segmentRequests.remove(r);
          int index = segments.indexOf(r);
          if (index != -1) {
            // Null data becomes "" here, so the placeholder is still replaced by a String.
            String content = LangUtils.utf8String(request.getData(), "");
            if (PapayaConfigBase.ENABLE_LOCAL_PAGE_DB && !LangUtils.isEmpty(content)) {
              WebPageManager.getInstance().savePage(r.name, content);
            }
            segments.set(index, content);
          } else {
            LogUtils.w("Can't find segment: " + r);
          }
        }

        if (segmentRequests.isEmpty()) {
          combineSegments();
        }
      }
    }
  }

  /**
   * Request for one include, built with the same query shape as the page URL in start(); d is 1
   * only on dev builds with the local store off.
   */
  private static final class IncludeRequest extends UrlRequest {
    String name;

    public IncludeRequest(String name) {
      this.name = name;
      URL includeURL = WebUtils.createURL(LangUtils.format("misc/include?name=%s&identifier=%s&version=%d&m=%s&d=%d&lang=%s", Uri.encode(name),
          SocialConfigBase.IDENTIFIER, SocialConfigBase.SOCIAL_VERSION, PapayaConfigBase.SUB_VERSION, (PapayaConfigBase.DEV_BUILD && !PapayaConfigBase.ENABLE_LOCAL_PAGE_DB) ? 1 : 0, PapayaConfigBase.LANG));
      // A URL that cannot be built is only logged; the request is still created with a null URL.
      if (includeURL == null) {
        LogUtils.e("invalid include URL: " + name);
      }
      setUrl(includeURL);
      setCacheable(false);
      setRequireSid(false);
    }
  }

  public PageRequest(@CheckForNull URL url) {
    this.url = url;
  }

  public URL getUrl() {
    return url;
  }

  public URL getRedirectUrl() {
    return redirectUrl;
  }

  public String getPageContent() {
    return pageContent;
  }

  public String getPageName() {
    return pageName;
  }

  /**
   * Does nothing once content is present or a request is in flight. Example: path
   * "/web/static_home" gives pageName "static_home", or "static_home.zh_CN" when LANG is zh_CN; a
   * path without "/static_" leaves pageName null.
   */
  public void start() {
    DurationTrackerBase.getInstance().endTrack("client_firedatachange");

    if (pageContent == null && contentRequest == null) {
      // url must be non-null here, even though the constructor accepts null.
      String path = url.getPath();
      int start = path.indexOf("/static_");
      if (start != -1) {
        pageName = appendLang(path.substring(start + 1));
        if (PapayaConfigBase.ENABLE_LOCAL_PAGE_DB) {
          pageContent = WebPageManager.getInstance().newPageContent(pageName, true);
        }
      }
      if (pageContent == null) {
        if (DurationTrackerBase.isRecordPage(pageName)) {
          DurationTrackerBase.getInstance().startLoadEvent(pageName);
          // Load mode is true on the remote path and false on the local path at the matching call
          // below.
          DurationTrackerBase.getInstance().setPageLoadMode(pageName, true);
        }
        DurationTrackerBase.getInstance().startRemotePageLoadTrack(pageName);
        if (!LangUtils.isEmpty(pageName)) {
          URL pageUrl = WebUtils.createURL(LangUtils.format("misc/page?name=%s&identifier=%s&version=%d&m=%s&d=%d&lang=%s", Uri.encode(pageName),
              SocialConfigBase.IDENTIFIER, SocialConfigBase.SOCIAL_VERSION, PapayaConfigBase.SUB_VERSION, (PapayaConfigBase.DEV_BUILD && !PapayaConfigBase.ENABLE_LOCAL_PAGE_DB) ? 1 : 0, PapayaConfigBase.LANG));
          if (pageUrl != null) {
            contentRequest = new UrlRequest(pageUrl, false);
          } else {
            LogUtils.e("page url is null " + pageName);
          }
        }
        // If no page-service URL was built, the original url is requested as is.
        if (contentRequest == null) {
          contentRequest = new UrlRequest(url, false);
        }
        contentRequest.setRequireSid(false);
        contentDelegate = new PageContentDelegate();
        contentRequest.setDelegate(contentDelegate);
        contentRequest.start(true);
      } else {
        if (DurationTrackerBase.isRecordPage(pageName)) {
          DurationTrackerBase.getInstance().startLoadEvent(pageName);
          DurationTrackerBase.getInstance().setPageLoadMode(pageName, false);
        }
        DurationTrackerBase.getInstance().startLocalPageLoadTrack(pageName);
        analyzePageContent();
      }
    }
  }

  public void cancel() {
  }

  /**
   * Scans for markers from readIndex. Example: "A<!---include(\"x\")-->B" yields ["A", x's stored
   * content or an IncludeRequest, "B"]. A prefix with no suffix but a later "-->" has that text
   * dropped. A prefix with neither stops the scan, and the rest is kept from readIndex onward.
   */
  protected void analyzePageContent() {
    if (pageContent != null) {
      segments = new ArrayList();
      segmentRequests = new ArrayList<UrlRequest>();
      segmentDelegate = new SegmentDelegate();

      int readIndex = 0;
      boolean error = false;
      int prefixIndex, suffixIndex;
      WebPageManager pageManager = WebPageManager.getInstance();
      do {
        prefixIndex = pageContent.indexOf(SEG_INCLUDE_PREFIX, readIndex);
        if (prefixIndex != -1) {
          suffixIndex = pageContent.indexOf(SEG_INCLUDE_SUFFIX, prefixIndex);
          if (suffixIndex != -1) {
            segments.add(pageContent.substring(readIndex, prefixIndex));
            readIndex = suffixIndex + SEG_INCLUDE_SUFFIX.length();
            String segName = pageContent.substring(prefixIndex + SEG_INCLUDE_PREFIX.length(), suffixIndex);
            segName = appendLang(segName);
            String content = pageManager.newPageContent(segName, true);
            if (content != null) {
              segments.add(content);
            } else {
              IncludeRequest r = new IncludeRequest(segName);
              r.setDelegate(segmentDelegate);
              r.setRequireSid(false);
              segments.add(r);
              segmentRequests.add(r);
            }
          } else {
            suffixIndex = pageContent.indexOf(COMMENTS_END, prefixIndex);
            if (suffixIndex != -1) {
              segments.add(pageContent.substring(readIndex, prefixIndex));
              readIndex = suffixIndex + COMMENTS_END.length();
            } else {
              error = true;
            }
          }
        }
      } while (prefixIndex != -1 && !error);

      if (error) {
        LogUtils.e("Failed to parse include syntax: " + url);
      }
      // readIndex 0 means no marker was consumed, so the content is kept as a single segment.
      if (readIndex == 0) {
        segments.add(pageContent);
      } else if (readIndex < pageContent.length()) {
        segments.add(pageContent.substring(readIndex, pageContent.length()));
      }

      // With every include found locally, the page is finished at once; otherwise all pending
      // requests go to the dispatcher together.
      if (segmentRequests.isEmpty()) {
        combineSegments();
      } else {
        Papaya.webDispatcher.insertRequests(segmentRequests);
      }

    }
  }

  /**
   * Totals the segment lengths first so the builder is sized once; a single segment is used
   * without copying.
   */
  protected void combineSegments() {
    if (segmentRequests.isEmpty()) {
      if (segments.size() == 1) {
        pageContent = (String) segments.get(0);
      } else {
        int length = 0;
        for (int i = 0; i < segments.size(); i++) {
          length += ((String) segments.get(i)).length();
        }
        StringBuilder b = LangUtils.acquireStringBuilder(length);
        for (int i = 0; i < segments.size(); i++) {
          b.append((String) segments.get(i));
        }
        pageContent = LangUtils.releaseStringBuilder(b);
      }

      // The delegate is called directly on the main thread and is otherwise posted through the
      // handler.
      if (ViewUtils.isMainThread()) {
        PageRequestDelegate d = getDelegate();
        if (d != null) {
          d.onPageContentLoaded(this);
        }
      } else {
        ViewUtils.runInHandlerThread(new Runnable() {
          public void run() {
            PageRequestDelegate d = getDelegate();
            if (d != null) {
              d.onPageContentLoaded(PageRequest.this);
            }
          }
        });
      }
    } else {
      LogUtils.w("segment requests are not empty: " + segmentRequests);
    }
  }

  protected void parseRequires() {

  }

  /**
   * Used for page and include names alike, e.g. "header" becomes "header.zh_CN" only when LANG is
   * "zh_CN".
   */
  public static String appendLang(String name) {
    return "zh_CN".equals(PapayaConfigBase.LANG) ? name + ".zh_CN" : name;
  }
}
