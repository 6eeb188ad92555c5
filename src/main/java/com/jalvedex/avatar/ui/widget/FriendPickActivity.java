/*
 * Lists the user's friends for a gift, lets the user filter them by nickname and returns the
 * chosen friend to the calling activity. onResume reads the aid extra once and sends a
 * non-cacheable request. requestFinished parses the reply into totalList and the filtered subset
 * shown by the adapter. Search text changes refilter the same list objects through the handler.
 * Tapping Send on a row sets RESULT_OK with the friend's id, avatar path and nickname, then
 * finishes.
 */
package com.jalvedex.avatar.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendPickActivity extends TitleActivity implements
    UrlRequest.RequestDelegate {
  /**
   * Relative path that WebUtils.createURL turns into a full URL, with the aid appended as a query
   * parameter.
   */
  private static final String GIFT_FRIENDLIST = "avatar/json_getgift_friendlist";

  /**
   * Stays -1 until onResume reads the aid extra.
   */
  int aid = -1;

  private ListView friendList;
  private EditText searchEditText;
  private ProgressBar progressBar;
  private RelativeLayout emptyLayout;

  /**
   * totalList holds every friend from the last reply and filteredList the matching subset; the
   * adapter wraps filteredList itself, so both are changed in place and never reassigned.
   */
  List<JSONObject> totalList;
  List<JSONObject> filteredList;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PPYActivityManager.onCreated(this);

    // Created in onCreate, so it posts to the main thread's looper; request callbacks use it for
    // UI updates.
    handler = new Handler();

    setContentView(RR.layoutID("friendpick_list"));

    searchEditText = (EditText) findViewById(RR.id("searchInput"));
    friendList = (ListView) findViewById(RR.id("friendList"));
    progressBar = (ProgressBar) findViewById(RR.id("progress"));
    emptyView = (TextView) findViewById(RR.id("emptyText"));
    emptyLayout = (RelativeLayout) findViewById(RR.id("emptyView"));

    filteredList = new ArrayList<JSONObject>();
    totalList = new ArrayList<JSONObject>();

    // The -1 resource id is never used for inflation because getView builds each row in code.
    friendList.setAdapter(new FriendListAdapter(this, -1, filteredList));
    searchEditText.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
        filterList(s);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {}

      @Override
      public void afterTextChanged(Editable s) {}
    });

    friendList.setEmptyView(emptyLayout);
  }

  /**
   * Rebuilds filteredList on the handler and refreshes the adapter. The match is a
   * case-insensitive substring test, so "an" matches "Anna" and "Dan". Empty text restores the
   * full list.
   */
  protected void filterList(final CharSequence s) {
    handler.post(new Runnable() {

      @Override
      public void run() {
        filteredList.clear();
        if (LangUtils.isEmpty(s)) {
          filteredList.addAll(totalList);
        } else {
          for (JSONObject obj : totalList) {
            // optString yields "" for a missing nickname, so such friends match only an empty
            // search.
            if (obj.optString("nickname").toLowerCase()
                .contains(s.toString().toLowerCase())) {
              filteredList.add(obj);
            }
          }
        }
        ((ArrayAdapter<JSONObject>) friendList.getAdapter())
            .notifyDataSetChanged();
      }

    });
  }

  class FriendListAdapter extends ArrayAdapter<JSONObject> {

    private Drawable defaultDrawable = getResources().getDrawable(
        RR.drawableID("avatar_unknown"));

    public FriendListAdapter(Context context, int textViewResourceId,
                             List<JSONObject> objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A new row is built on every call; convertView is not reused.
      LinearLayout ln = new LinearLayout(getContext());
      ln.setOrientation(LinearLayout.HORIZONTAL);
      ln.setBackgroundColor(Color.WHITE);
      ln.setGravity(Gravity.CENTER_VERTICAL);
      LazyImageView iv = new LazyImageView(getContext());
      final JSONObject user = getItem(position);
      try {
        // If the avatar key is missing, the exception skips both the default drawable and the URL
        // for this row.
        String url = user.getString("avatar");
        iv.setDefaultDrawable(defaultDrawable);
        iv.setImageUrl(WebUtils.createURL(url).toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }

      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewUtils.rp(48), ViewUtils.rp(48));
      lp.leftMargin = ViewUtils.rp(5);
      ln.addView(iv, lp);

      ImageView wishIcon = new ImageView(getContext());
      wishIcon.setImageResource(RR.drawableID("avatar_friendlist_want"));
      // INVISIBLE rather than GONE keeps the space, so names line up whether or not the wish icon
      // shows.
      if (user.optInt("iswish") > 0) {
        wishIcon.setVisibility(View.VISIBLE);
      } else {
        wishIcon.setVisibility(View.INVISIBLE);
      }

      ln.addView(wishIcon, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

      TextView name = new TextView(getContext());
      name.setGravity(Gravity.CENTER_VERTICAL);
      name.setText("" + user.optString("nickname"));
      name.setTextColor(Color.BLACK);

      ln.addView(name, LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);

      LinearLayout lln = new LinearLayout(getContext());
      lln.setOrientation(LinearLayout.HORIZONTAL);
      lln.setBackgroundColor(Color.TRANSPARENT);
      lln.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

      Button sendButton = new Button(getContext());
      sendButton.setBackgroundResource(RR.drawableID("button_bgs"));
      sendButton.setText("Send");

      sendButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          try {
            Intent resultIntent = new Intent();
            // optInt gives 0 when the id is missing.
            resultIntent.putExtra("picked", user.optInt("id"));
            // unescape the avatar url and strip its scheme prefix
            String url = user.getString("avatar").replace("&amp;", "&");
            if (url.contains("//")) {
              url = url.substring(url.indexOf("//") + "//".length());
            }
            resultIntent.putExtra("avatar", url);
            resultIntent.putExtra("name", user.optString("nickname"));
            setResult(RESULT_OK, resultIntent);
            finish();
          } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
          }
        }

      });
      LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewUtils.rp(96), ViewUtils.rp(48));
      lln.addView(sendButton, lp1);
      ln.addView(lln, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      ln.setPadding(ViewUtils.rp(2), ViewUtils.rp(2), ViewUtils.rp(2), ViewUtils.rp(2));
      return ln;
    }

  }

  /**
   * Empty subclass used only as a type tag so the delegate callbacks can recognise the friend list
   * request.
   */
  class FriendRequest extends UrlRequest {

  }

  private TextView emptyView;
  private Handler handler;

  @Override
  public void requestFailed(final UrlRequest failRequest, int errCode) {
    if (failRequest instanceof FriendRequest) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          progressBar.setVisibility(View.GONE);
          Toast.makeText(FriendPickActivity.this, RR.stringID("avatar_friendlist_failure"), Toast.LENGTH_LONG).show();
        }
      });
    }

  }

  @Override
  public void requestFinished(final UrlRequest finishedRequest) {
    if (finishedRequest instanceof FriendRequest) {// parse the friends and filter them by nickname with the current search string
      // The reply is a JSON array such as [0, [friends...]] or [-1, "message"]. A status of zero
      // or more means index 1 holds the friend objects; a negative status means index 1 is text
      // shown in the empty view.
      String result = IOUtils.decodeData(finishedRequest.getData(), "utf-8");
      // Both lists are cleared first so a repeated reply replaces the previous one instead of
      // appending to it.
      totalList.clear();
      filteredList.clear();
      // Applies the search text typed before the reply arrived, so the list matches it straight
      // away.
      String s = searchEditText.getText().toString();
      try {
        JSONArray array = new JSONArray(result);
        if (array.optInt(0) >= 0) {
          JSONArray objlist = array.getJSONArray(1);
          for (int i = 0; i < objlist.length(); i++) {
            totalList.add(objlist.getJSONObject(i));
            if (LangUtils.isEmpty(s)
                || objlist.getJSONObject(i)
                .optString("nickname", "")
                .toLowerCase()
                .contains(s.toLowerCase())) {
              filteredList.add(objlist.getJSONObject(i));
            }
          }
        } else {
          String s1 = array.optString(1);
          emptyView.setText(s1);
        }
      } catch (Exception e) {
        e.printStackTrace();
        handler.post(new Runnable() {

          @Override
          public void run() {
            Toast.makeText(FriendPickActivity.this, RR.stringID("avatar_friendlist_failure"), Toast.LENGTH_LONG).show();
          }
        });
      }

      // Hides the spinner, shows the empty text and refreshes the adapter from the rebuilt lists.
      handler.post(new Runnable() {

        @Override
        public void run() {
          progressBar.setVisibility(View.GONE);
          emptyView.setVisibility(View.VISIBLE);
          ((ArrayAdapter<JSONObject>) friendList.getAdapter()).notifyDataSetChanged();
        }
      });

    } else {
      handler.post(new Runnable() {

        @Override
        public void run() {
          progressBar.setVisibility(View.GONE);
          emptyView.setVisibility(View.VISIBLE);
          ((ArrayAdapter<JSONObject>) friendList.getAdapter()).notifyDataSetChanged();
        }
      });
    }
  }

  @Override
  protected void onResume() {
    // Removing the extra means only the first resume after an aid is delivered fetches the list;
    // later resumes keep the current list.
    if (getIntent().hasExtra("aid")) {
      aid = getIntent().getIntExtra("aid", -1);
      getIntent().removeExtra("aid");

      sendFriendListRequest();
    }

    super.onResume();
  }

  private void sendFriendListRequest() {
    emptyView.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
    UrlRequest friendListRequest = new FriendRequest();
    // For an aid of 12 this becomes avatar/json_getgift_friendlist?aid=12.
    friendListRequest.setUrl(WebUtils.createURL(LangUtils.format("%s?aid=%d",
        GIFT_FRIENDLIST, aid)));
    // Caching is disabled so each fetch reflects the current friend list.
    friendListRequest.setCacheable(false);
    friendListRequest.setDelegate(this);
    friendListRequest.start(true);
  }

  /**
   * Only calls super and does not call setIntent, so getIntent in onResume still returns the
   * original intent.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  @Override
  public void finish() {
    filteredList.clear();
    totalList.clear();
    super.finish();
  }

}
