/*
 * Acts as the base Activity for these screens. Each lifecycle event is reported to
 * PPYActivityManager, the subclass layout is wrapped in a title frame with up to three title
 * buttons, and one shared options menu is built and handled. Subclasses supply content by
 * overriding myLayout or createContentView, and choose whether they get the custom title through
 * needCustomTitle. The fields set up in onCreate (titleView, contentLayout, relative, button) are
 * only non-null on the custom-title path, and every later method checks them before use.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.mmbilling.MMPurchase;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ResourceConsumer;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.PPYTitleButton;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebHistory;
import com.jalvedex.web.WebViewController;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class TitleActivity extends Activity implements ResourceConsumer {
  ProgressDialog progressDialog;

  /**
   * Menu item ids. The values 10 and 11 are also used directly as ids in the two menu methods.
   */
  private static final int MENU_REFRESH = 0, MENU_MORE = 1, MENU_HOME = 2, MENU_GET_PAPAYAS = 3, MENU_PRIA_DEMO = 4,
      MENU_WEINRE = 5, MENU_FEEDBACK = 6, MENU_BACKTOGAME = 7;

  private static final String MENU_GA_CATEGORY = "client_system_menu";
  private static final String GA_ACTION_HOME = "click_button_home";
  private static final String GA_ACTION_PAPAYAS = "click_button_getpapayas";
  private static final String GA_ACTION_REFRESH = "click_button_refresh";
  private static final String GA_ACTION_FEEDBACK = "click_button_feedback";

  @CheckForNull
  protected String title() {
    return null;
  }

  protected int myLayout() {
    return 0;
  }

  protected boolean isRouteDisplayed() {
    return false;
  }

  protected TextView titleView;
  LinearLayout contentLayout;
  RelativeLayout relative;
  protected PPYTitleButton[] button;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The three branches that set content are mutually exclusive. requestWindowFeature has to come
    // before setContentView, as Android requires, which is why it is called first in the branches
    // that hide the window title.
    if (!PPYActivityManager.onCreated(this) && !PapayaConfigBase.IS_PAPAYA_GAME) {
      finish();
    } else if (getIntent().getBooleanExtra("no_title", false)) { // full screen, no title, no
                                                                 // toolbar
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(createContentView(savedInstanceState));
    } else if (!needCustomTitle()) {
      setContentView(createContentView(savedInstanceState));
    } else {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      // RR.layoutID adds the prefix, while RR.id below does not.
      contentLayout = ((LinearLayout) getLayoutInflater().inflate(RR.layoutID("content_notabbar"), null));
      relative = (RelativeLayout) ViewUtils.find(contentLayout, "previous_content");
      titleView = (TextView) contentLayout.findViewById(RR.id("custom_title"));
      contentLayout.addView(createContentView(savedInstanceState), new LayoutParams(LayoutParams.FILL_PARENT,
          LayoutParams.FILL_PARENT));
      // Buttons are stored right, middle, left, so index 0 in a setTitleButton array refers to the
      // right button.
      button = new PPYTitleButton[3];
      button[0] = (PPYTitleButton) ViewUtils.find(contentLayout, "right_button");
      button[1] = (PPYTitleButton) ViewUtils.find(contentLayout, "middle_button");
      button[2] = (PPYTitleButton) ViewUtils.find(contentLayout, "left_button");
      setContentView(contentLayout);
      // This runs after titleView is assigned, so the overridden setTitle also updates the custom
      // title text.
      setTitle(getHintedTitle());
    }
  }

  protected CharSequence getHintedTitle() {
    CharSequence hintedTitle = getIntent().getStringExtra("hinted_title");
    // Falls back to the app label when the "hinted_title" extra is missing or LangUtils.isEmpty
    // reports it empty.
    return LangUtils.isEmpty(hintedTitle) ? PapayaConfigBase.APP_LABEL : hintedTitle;
  }

  protected boolean needCustomTitle() {
    return true;
  }

  /**
   * The subclass layout is inflated straight into the ViewGroup whose id is "title". A myLayout of
   * 0 leaves that group empty.
   */
  protected View createContentView(Bundle savedInstanceState) {
    View contentView = getLayoutInflater().inflate(RR.layoutID("title"), null);
    ViewGroup titleView = (ViewGroup) contentView.findViewById(RR.id("title"));
    int layoutId = myLayout();
    if (layoutId != 0) {
      getLayoutInflater().inflate(layoutId, titleView);
    }
    return contentView;
  }

  @Override
  public void onDestroy() {
    PPYActivityManager.onDestroyed(this);
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    PPYActivityManager.onPaused(this);
    super.onPause();
  }

  @Override
  protected void onResume() {
    PPYActivityManager.onResumed(this);
    super.onResume();
  }

  @Override
  public void finish() {
    PPYActivityManager.onFinished(this);
    super.finish();
  }

  @Override
  public void setTitle(CharSequence title) {
    super.setTitle(title);
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * The title can only be removed, and only once. relative is nulled afterwards, and
   * showTitle(true) does nothing. The parent of relative must be a LinearLayout, or the cast
   * fails.
   */
  public void showTitle(boolean show) {
    if (contentLayout != null) {
      if (!show) {
        if (relative != null) {
          LinearLayout l = (LinearLayout) relative.getParent();
          l.removeView(relative);
          relative = null;
        }
      }
    }
  }

  /**
   * Entry i of the array updates button[i], and entries that getJsonObject yields as null are
   * skipped. A null or empty array hides every visible button. Nothing happens when no buttons
   * were created.
   */
  public void setTitleButton(JSONArray array, PPYWebView web) {
    if (array != null && array.length() > 0) {
      for (int i = 0; i < array.length(); i++) {
        JSONObject json = WebUtils.getJsonObject(array, i);
        if (json != null && button != null) {
          button[i].updateView(json, web);
        }
      }
    } else if (button != null) {
      for (int j = 0; j < button.length; j++) {
        if (button[j].getVisibility() == View.VISIBLE) {
          button[j].setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Inside an EntryActivity the key is not consumed here and false is returned, without
      // calling super.
      if (!(getParent() instanceof EntryActivity)) {
        finish();
        result = true;
      }
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The menu is cleared and rebuilt every time it is about to be shown. On API level 11 or
    // higher it stays empty unless this is a dev build.
    menu.clear();
    if (Integer.valueOf(Build.VERSION.SDK) >= 11 && !PapayaConfigBase.DEV_BUILD) {
      LogUtils.d("API Level is %d, abandon menu button", Integer.valueOf(Build.VERSION.SDK));
      return true;
    }
    // Outside an EntryActivity, Home is shown while no game is on and Back to game while one is.
    // Inside an EntryActivity, only Back to game can appear, and only while a game is on.
    if (!(getParent() instanceof EntryActivity)) {
      if (!PPYInterfaceBase.getInstance().isGameOn()) {
        menu.add(0, MENU_HOME, 1, RR.stringID("base_menu_0")).setIcon(
            RR.drawableID("menu_home_new"));
      } else {
        menu.add(0, MENU_BACKTOGAME, 1, RR.stringID("base_menu_10")).setIcon(
            RR.drawableID("menu_backtogame"));
      }
    } else if (PPYInterfaceBase.getInstance().isGameOn()) {
      menu.add(0, MENU_BACKTOGAME, 1, RR.stringID("base_menu_10")).setIcon(
          RR.drawableID("menu_backtogame"));
    }
    menu.add(0, MENU_GET_PAPAYAS, 2, RR.stringID("base_menu_7")).setIcon(RR.drawableID("menu_6_new"));
    if (this instanceof WebActivity) {
      // Refresh has order 0, so it is placed before the order-1 Home or Back to game item.
      menu.add(0, MENU_REFRESH, 0, RR.stringID("base_menu_8")).setIcon(
          RR.drawableID("menu_refresh"));
    }
    menu.add(0, MENU_FEEDBACK, 3, RR.stringID("base_menu_9")).setIcon(RR.drawableID("menu_feedback"));

    if (PapayaConfigBase.DEV_BUILD && Integer.valueOf(Build.VERSION.SDK) > 3 && PapayaConfigBase.ENABLE_MMIAP) {
      // add mm in app product developer
      menu.add(0, 10, 3, "mmbilling").setIcon(RR.drawableID("menu_feedback"));
      menu.add(0, 11, 3, "mmbilling 2").setIcon(RR.drawableID("menu_feedback"));
    }

    if (PapayaConfigBase.ENABLE_WEB_DEBUG) {
      menu.add(0, MENU_PRIA_DEMO, 4, RR.stringID("base_menu_6")).setIcon(RR.drawableID("menu_5"));
      menu.add(0, MENU_WEINRE, 5, "Remote debug").setIcon(RR.drawableID("menu_5"));
    }
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // The cases must match the ids added in onPrepareOptionsMenu, including the literal 10 and 11.
    switch (item.getItemId()) {
    case MENU_REFRESH:
      if (this instanceof WebActivity) {
        WebViewController webViewController = ((WebActivity) this).getWebViewController();
        // The last history entry is reloaded by freeing its web view and reopening it at its own
        // URL. Nothing is reloaded when the history is empty.
        WebHistory lastWebHistory = webViewController.getHistories().isEmpty() ? null : webViewController
            .getHistories().getLast();
        if (lastWebHistory != null) {
          lastWebHistory.freeWebView();
          lastWebHistory.openWebView(webViewController, lastWebHistory.getURL(), false);
        }
        GATrackWrapperBase.trackEvent(MENU_GA_CATEGORY, GA_ACTION_REFRESH, null, 0);
      }
      break;
    case MENU_HOME:
      if (!(getParent() instanceof EntryActivity)) {
        PPYActivityManager.finishAllActivities();
        PPYActivityManager.openPRIALink(this, "static_home", "home", true, null);
      }
      break;
    case MENU_MORE:
      PPYActivityManager.openPRIALink(this, "static_more");
      break;
    case MENU_FEEDBACK:
      PPYActivityManager.openPRIALink(this, "static_feedback");
      GATrackWrapperBase.trackEvent(MENU_GA_CATEGORY, GA_ACTION_FEEDBACK, null, 0);
      break;
    case MENU_GET_PAPAYAS:
      if (SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA) {
        PPYActivityManager.openPRIALink(this, "static_getpapayasv2");
      } else {
        PPYActivityManager.openPRIALink(this, "static_getpapayas");
      }
      break;
    case MENU_PRIA_DEMO:
      PPYActivityManager.openPRIALink(this, "static_pria143");
      break;
    case MENU_WEINRE:
      // A version string that cannot be parsed counts as 0, so the toast is shown.
      if (LangUtils.intValue(Build.VERSION.SDK, 0) < 8) {
        ViewUtils.showToast("Remote debug requires OS 2.2+", Toast.LENGTH_LONG);
      } else if (this instanceof WebActivity) {
        final WebActivity web = (WebActivity) this;
        final EditText input = new EditText(this);
        input.setText(PPYWebView.REMOTE_DEBUG_SERVER);
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("Debug server address");
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The address entered is stored in the static field before remote debugging is
            // enabled, so that call reads the new value.
            PPYWebView.REMOTE_DEBUG_SERVER = input.getText().toString();
            web.enableRemoteDebug();
          }
        });
        builder.show();
      }
      break;
    case MENU_BACKTOGAME:
      PPYInterfaceBase.getInstance().gameOnback();
      break;
    case 10:
      MMPurchase.getInstance().purchaseMM(this);
      break;
    case 11:
      MMPurchase.getInstance().purchaseMM(this, 2);
      break;
    default:
      LogUtils.e("Unknown menu item id: %d", item.getItemId());
      // Returning false reports the item as not handled.
      return false;
    }
    return true;
  }

  protected void showPd() {
    if (progressDialog == null) {
      // The dialog is created once with an empty title, as indeterminate and cancelable, and later
      // calls show it again.
      progressDialog = ProgressDialog.show(this, "", Papaya.getString("web_loading"), true, true);
    } else {
      progressDialog.show();
    }
  }

  protected void dismissPd() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }
}
