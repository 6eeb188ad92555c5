/*
 * Fetches recommendation JSON from a fixed relative URL and hands the parsed result to a caller's
 * delegate. getInfo may first replay the cached ad, then always starts a new request and maps that
 * request to its delegate. requestFinished removes the mapping and dispatches on the reply's first
 * array element: 0 gives friend suggestion cards, 1 gives an ad. parseCircleAd keeps currentInfo
 * as the cache that later getInfo calls replay. Failed requests, unparseable replies and other
 * message types reach no delegate method.
 */
package com.jalvedex.game.ad;

import com.jalvedex.chat.SuggestionManager;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleAdManager
  implements UrlRequest.RequestDelegate
{
  private static CircleAdManager instance;
  private static final String checkURL = "games/json_snsgames_rec";
  /**
   * Pairs each in-flight request with the delegate that asked for it; both callbacks remove the
   * entry, so it only lives while the request is pending.
   */
  private HashMap<UrlRequest, InfoDelegate> delegateMap = new HashMap();
  /**
   * Last parsed ad, shared between replies and later getInfo calls; null until the first ad reply.
   */
  private CircleAdInfo currentInfo = null;

  private CircleAdManager()
  {
  }

  /**
   * Lazily creates the single instance on first call.
   */
  public static CircleAdManager getInstance()
  {
    if (instance == null) {
      instance = new CircleAdManager();
    }
    return instance;
  }

  public void getInfo(InfoDelegate delegate)
  {
    if (delegate != null) {
      // An unclicked cached ad is delivered at once with a null request, and a fresh request still
      // goes out, so the delegate can get two ad callbacks for one call.
      if ((this.currentInfo != null) && (!this.currentInfo.clicked)) {
        delegate.onCircleAdRecommendFinish(null, this.currentInfo);
      }

      UrlRequest request = new UrlRequest(WebUtils.createURL("games/json_snsgames_rec"), false);
      request.setDelegate(this);
      this.delegateMap.put(request, delegate);
      request.start(false);
    }
  }

  public void requestFailed(UrlRequest failRequest, int statusCode)
  {
    this.delegateMap.remove(failRequest);
  }

  public void requestFinished(UrlRequest finishedRequest) {
    String result = LangUtils.stringValue(finishedRequest.getData());
    // The mapping is removed before parsing, so a parse error still clears it.
    InfoDelegate delegate = this.delegateMap.remove(finishedRequest);
    try {
      JSONArray jsa = new JSONArray(result);
      // A missing or non-numeric first element gives -1, which matches neither branch, so nothing
      // is called.
      int msgType = jsa.optInt(0, -1);
      JSONObject adObj;
      if (msgType == 0) {
        if (delegate != null)
          delegate.onFriendRecommendFinish(finishedRequest, parseFriends(jsa.optJSONObject(1)));
      }
      else if (msgType == 1) {
        adObj = jsa.optJSONObject(1);
        if (delegate != null)
          delegate.onCircleAdRecommendFinish(finishedRequest, parseCircleAd(adObj));
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private synchronized CircleAdInfo parseCircleAd(JSONObject adJson) {
    CircleAdInfo info = null;
    if (adJson != null) {
      info = new CircleAdInfo();
      info.id = adJson.optInt("id", -1);
      info.title = adJson.optString("title", "");
      info.imgsrc = adJson.optString("imgsrc", "");
      int schemeEnd = info.imgsrc.lastIndexOf("://");
      if (schemeEnd >= 0)
        info.imgsrc = info.imgsrc.substring(schemeEnd + "://".length());
      info.link = adJson.optString("link", "");
      // A newly parsed ad becomes the cached one for getInfo; the same ad again hands back the
      // cached one, so whichever reply is shown first, a tap on it marks the cached ad.
      if ((this.currentInfo == null) || (this.currentInfo.id != info.id))
        this.currentInfo = info;
      info = this.currentInfo;
    }
    return info;
  }

  private List<SuggestionManager.SuggestionCard> parseFriends(JSONObject jsonObj) {
    List result = new ArrayList();
    try
    {
      JSONObject jsonFriend = jsonObj.optJSONObject("friends_recommend");
      JSONArray recommends = jsonFriend.optJSONArray("recommends");
      // At most three cards are built, however many recommendations arrive.
      int len = recommends.length() > 3 ? 3 : recommends.length();
      for (int i = 0; i < len; i++) {
        // Any missing object here throws a NullPointerException that is swallowed below, returning
        // the cards built so far; a null jsonObj gives an empty list.
        JSONObject userObj = recommends.optJSONObject(i).optJSONObject("user");
        SuggestionManager.SuggestionCard suggest = new SuggestionManager.SuggestionCard(userObj.optInt("id", -1), userObj.optString("name", ""));

        suggest.setThumbUrl(userObj.optString("thumb", ""));
        result.add(suggest);
      }
    } catch (NullPointerException e) {
    }
    return result;
  }

  /**
   * Of these callbacks, this class only calls onCircleAdRecommendFinish and
   * onFriendRecommendFinish.
   */
  public static abstract interface InfoDelegate
  {
    public abstract void onCircleAdRecommendFinish(UrlRequest finishedRequest, CircleAdInfo info);

    public abstract void onCircleAdFail(UrlRequest failedRequest, int statusCode, String response);

    public abstract void infoRequestFailed(UrlRequest failedRequest, int statusCode);

    public abstract void onFriendRecommendFinish(UrlRequest finishedRequest, List<SuggestionManager.SuggestionCard> suggestionCards);

    public abstract void onFriendRecommendFail(UrlRequest failedRequest, int statusCode);
  }
}
