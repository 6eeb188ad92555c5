/*
 * Tabbed host activity that embeds one child activity per tab through the LocalActivityManager,
 * under ids "papaya" plus the tab index. A static table, TAB_INFOS, maps each index to a label,
 * activity class, icon and start URL, filled once from PapayaConfigBase.getEntryConfig(). onCreate
 * builds the layout and the tab bar and preloads the active tab, and may show a timed splash
 * first. addTabbar then attaches the bar and calls setCurrentTab, which swaps the child's decor
 * view into the layout. Badge labels come from local overrides or the shared TabBadgeValues. Key,
 * menu and back events go to the current child first.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.location.LBSWrapperBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.DataStateProvider;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CropImageView;
import com.jalvedex.view.TabBar;
import com.jalvedex.view.TabBarContentView;
import com.jalvedex.view.TransparentMaskView;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashMap;

public class EntryActivity extends ActivityGroup implements DataStateMonitor {
	public static final String EXTRA_CHILD_URL = "child_url";

	public static final int IDX_HOME = 0;
	public static final int IDX_CIRCLE = 1;
	public static final int IDX_GAME = 2;
	public static final int IDX_FRIENDS = 3;
	public static final int IDX_MORE = 4;
	/**
	 * Tab slot count, 6 when LBSWrapperBase.SUPPORT_LBS is set and 5 otherwise; it is the loop
	 * bound in setupTabbar and refreshBadgeValues and the range check in the tab selection
	 * listener.
	 */
	public static final int IDX_MAX = (LBSWrapperBase.SUPPORT_LBS) ? 6 : 5;

	public static final String TAB_HOME = "home";
	public static final String TAB_CIRCLE = "circle";
	public static final String TAB_GAME = "game";
	public static final String TAB_FRIENDS = "friends";
	public static final String TAB_MORE = "more";
	public static final String TAB_NGAME = "games";

	public static final String TAB_LOCATION = "location";

	// GA Tab track const
	public static final String TAB_CATEGORY = "client_menu_bar";
	public static final String TAB_ACTION_HOME = "click_button_home";
	public static final String TAB_ACTION_GAME = "click_button_game";
	public static final String TAB_ACTION_CIRCLE = "click_button_circle";
	public static final String TAB_ACTION_FRIENDS = "click_button_friends";
	public static final String TAB_ACTION_MORE = "click_button_more";

	/**
	 * Only the five base tab names are mapped, so TAB_NGAME and TAB_LOCATION resolve to -1 in
	 * getTabIndex.
	 */
	public static final HashMap<String, Integer> TAB_NAME_IDX = new HashMap<String, Integer>(IDX_MAX);
	static {
		TAB_NAME_IDX.put(TAB_HOME, IDX_HOME);
		TAB_NAME_IDX.put(TAB_CIRCLE, IDX_CIRCLE);
		TAB_NAME_IDX.put(TAB_GAME, IDX_GAME);
		TAB_NAME_IDX.put(TAB_FRIENDS, IDX_FRIENDS);
		TAB_NAME_IDX.put(TAB_MORE, IDX_MORE);

	}

	public static final HashMap<Integer, String> TAB_IDX_NAME = new HashMap<Integer, String>(IDX_MAX);
	public static final HashMap<Integer, String> TAB_IDX_ACTION = new HashMap<Integer, String>(IDX_MAX);

	static {
		TAB_IDX_NAME.put(IDX_HOME, TAB_HOME);
		TAB_IDX_NAME.put(IDX_CIRCLE, TAB_CIRCLE);
		TAB_IDX_NAME.put(IDX_GAME, TAB_GAME);
		TAB_IDX_NAME.put(IDX_FRIENDS, TAB_FRIENDS);
		TAB_IDX_NAME.put(IDX_MORE, TAB_MORE);

		TAB_IDX_ACTION.put(IDX_HOME, TAB_ACTION_HOME);
		TAB_IDX_ACTION.put(IDX_GAME, TAB_ACTION_GAME);
		TAB_IDX_ACTION.put(IDX_CIRCLE, TAB_ACTION_CIRCLE);
		TAB_IDX_ACTION.put(IDX_FRIENDS, TAB_ACTION_FRIENDS);
		TAB_IDX_ACTION.put(IDX_MORE, TAB_ACTION_MORE);
	}

	/**
	 * Filled lazily by initTabIndice, which reads the five entries keyed by IDX_HOME through
	 * IDX_MORE.
	 */
	@NonNull
	public static final HashMap<Integer, TabInfo> TAB_INFOS = new HashMap<Integer, TabInfo>();

	/**
	 * Returns -1 for a null or unmapped name; for example "friends" gives 3 and "location" gives
	 * -1.
	 */
	public static int getTabIndex(String tabName) {
		Integer i = TAB_NAME_IDX.get(tabName);
		return i == null ? -1 : i;
	}

	private static void initTabIndice() {
		// The early return means the table is built once per process, and later config changes are
		// not picked up.
		if (!TAB_INFOS.isEmpty()) return;
		HashMap<Integer, PapayaConfigBase.TabConfigInfo> h = PapayaConfigBase.getEntryConfig();
		PapayaConfigBase.TabConfigInfo info = h.get(IDX_HOME);
		// When needMapTitleName is set, nameID is a string resource key resolved through
		// Papaya.getString; otherwise it is used as the label itself.
		TAB_INFOS.put(
				IDX_HOME,
				new TabInfo(info.needMapTitleName ? Papaya.getString(info.nameID) : info.nameID, info.activityClass,
						Papaya.getDrawable(info.iconID), info.initUrl));

		info = h.get(IDX_GAME);
		TAB_INFOS.put(
				IDX_GAME,
				new TabInfo(info.needMapTitleName ? Papaya.getString(info.nameID) : info.nameID, info.activityClass,
						Papaya.getDrawable(info.iconID), info.initUrl));

		info = h.get(IDX_CIRCLE);
		TAB_INFOS.put(
				IDX_CIRCLE,
				new TabInfo(info.needMapTitleName ? Papaya.getString(info.nameID) : info.nameID, info.activityClass,
						Papaya.getDrawable(info.iconID), info.initUrl));

		info = h.get(IDX_FRIENDS);
		TAB_INFOS.put(
				IDX_FRIENDS,
				new TabInfo(info.needMapTitleName ? Papaya.getString(info.nameID) : info.nameID, info.activityClass,
						Papaya.getDrawable(info.iconID), info.initUrl));

		info = h.get(IDX_MORE);
		TAB_INFOS.put(
				IDX_MORE,
				new TabInfo(info.needMapTitleName ? Papaya.getString(info.nameID) : info.nameID, info.activityClass,
						Papaya.getDrawable(info.iconID), info.initUrl));
	}

	protected static final class TabInfo {
		public String name;
		public Class activityClass;
		public Drawable icon;
		public String initUrl;

		private TabInfo(String name, Class activityClass, Drawable icon, String initUrl) {
			this.name = name;
			this.activityClass = activityClass;
			this.icon = icon;
			this.initUrl = initUrl;
		}
	}

	/**
	 * Both start at -1, so the first setCurrentTab call never matches currentTab and records -1 as
	 * prevTab.
	 */
	private int currentTab = -1;
	private int prevTab = -1;
	protected View contentView;
	protected TabBar tabBar;
	protected RelativeLayout contentLayout;

	HashMap<String, String> localBadgeValues = new HashMap<String, String>();

	/**
	 * Any badge provider change redraws every tab badge through refreshBadgeValues.
	 */
	private DataStateMonitor<TabBadgeValues> badgeMonitor = new DataStateMonitor<TabBadgeValues>() {
		@Override
		public boolean onDataStateChanged(TabBadgeValues provider) {
			refreshBadgeValues();
			return false;
		}
	};

	private TransparentMaskView mask;

	/**
	 * The extra is removed and the intent stored back, so a later onResume does not open the same
	 * link a second time.
	 */
	private void tryOpenChildLink() {
		Intent intent = getIntent();
		String childUrl = intent.getStringExtra(EXTRA_CHILD_URL);
		if (LangUtils.isNotEmpty(childUrl)) {
			PPYActivityManager.openPRIALink(this, childUrl);
			intent.removeExtra(EXTRA_CHILD_URL);
			setIntent(intent);
		}
	}

	/**
	 * Runs only after setupTabbar has created tabBar; the rule and orientation values differ
	 * between landscape and portrait.
	 */
	private void addTabbar() {
		RelativeLayout.LayoutParams params;
		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				params.addRule(11);
				tabBar.setOrientation(2);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
			default:
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(12);
				tabBar.setOrientation(1);
		}
		contentLayout.addView(tabBar, params);

		// setCurrentTab returns early while tabBar is null, so it can only take effect here, after
		// the bar exists and has been attached.
		refreshBadgeValues();
		setCurrentTab(getExtraActiveTabIndex());
		tryOpenChildLink();
	}

	private void recordGA() {
		// The "from_not" extra marks a launch from a notification; "game" is tracked as its own
		// event, and any other value is passed as the event label.
		String where = getIntent().getStringExtra("from_not");
		if (LangUtils.isNotEmpty(where)) {
			if (where.equals("game"))
				GATrackWrapperBase.trackEvent("client_openfrom_notif_game", "", "", 6544);
			else
				GATrackWrapperBase.trackEvent("client_openfrom_notif_sns", where, "", 6544);
		}
	}

	/**
	 * Registers the badge monitor before the bar exists, then builds one tab per slot with its
	 * text hidden, leaving the icon and badge visible.
	 */
	private void setupTabbar() {
		Papaya.getTabBadgeValues().registerMonitor(badgeMonitor);
		initTabIndice();
		tabBar = new TabBar(this);
		// A fixed id lets setCurrentTab place content relative to the bar with the LEFT_OF and
		// ABOVE rules.
		tabBar.setId(3456);

		for (int i = 0; i < IDX_MAX; i++) {
			final TabInfo t = TAB_INFOS.get(i);
			tabBar.getTabsView().addTab(t.icon, t.name);
			tabBar.getTabsView().getTabItem(i).getTextView().setVisibility(View.GONE);
		}

		tabBar.getTabsView().setOnTabSelectionListener(new TabBarContentView.OnTabSelectionListener() {
			@Override
			public void onTabSelected(TabBarContentView tabBar, int index) {
				// Only the analytics call is range-checked; setCurrentTab applies its own bounds
				// check.
				if (index < IDX_MAX && index >= 0) GATrackWrapperBase.trackEventMenuSelect(getResources().getConfiguration().orientation, TAB_INFOS.get(index).name);
				setCurrentTab(index);
			}
		});

		// Starts the active tab's child activity early; setCurrentTab later fetches the same id
		// and reuses it without FLAG_ACTIVITY_CLEAR_TOP.
		loadTab(getExtraActiveTabIndex());
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Must run before super.onCreate and setContentView, because window features cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Looked up before onCreated(this) is called; a null result here is one of the conditions
		// for showing the splash.
		final EntryActivity instance = PPYActivityManager.findActivity(EntryActivity.class);
		if (!PPYActivityManager.onCreated(this) && !PapayaConfigBase.IS_PAPAYA_GAME) {
			finish();
		} else {
			// Focus changes go only to the current tab's decor view, and the default dispatch to
			// all children is skipped.
			contentLayout = new RelativeLayout(this) {
				@Override
				public void dispatchWindowFocusChanged(boolean hasFocus) {
					if (contentView != null) contentView.dispatchWindowFocusChanged(hasFocus);
				}
			};
			setContentView(contentLayout);

			setupTabbar();

			final Bundle bundle = getIntent().getExtras();
			// should show splash.
			if (PapayaConfigBase.IS_PAPAYA_GAME && instance == null && bundle == null) {
				CropImageView splash = new CropImageView(this);
				splash.setImageDrawable(Papaya.getDrawable(Papaya.getString("splash_image")));
				contentLayout.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				// After 3000 ms the splash is cleared and the tab bar is attached. If the social
				// session is not yet connected, a transparent mask covers the UI until
				// onDataStateChanged removes it.
				ViewUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						contentLayout.removeAllViews();
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						addTabbar();

						if (!SocialSessionInternal.getInstance().isConnected()) {
							Papaya.getSession().registerMonitor(EntryActivity.this);
							mask = new TransparentMaskView(EntryActivity.this);
							contentLayout.addView(mask);
						}

						PPYInterfaceBase.getInstance().showNetErrorDialog(EntryActivity.this);

					}
				}, 3000);
			} else
				addTabbar();
			recordGA();
		}
	}

	private Window loadTab(int idx) {
		Intent intent = new Intent(this, TAB_INFOS.get(idx).activityClass);
		String initUrl = null;
		// The "active_tab_url" extra overrides the start URL only for the tab named by
		// "active_tab"; an empty value falls back to the configured initUrl.
		if (getExtraActiveTabIndex() == idx) initUrl = getIntent().getStringExtra("active_tab_url");
		if (LangUtils.isEmpty(initUrl)) initUrl = TAB_INFOS.get(idx).initUrl;

		intent.putExtra("init_url", initUrl);
		intent.putExtra("hinted_title", TAB_INFOS.get(idx).name);

		LocalActivityManager m = getLocalActivityManager();
		Activity a = m.getActivity("papaya" + idx);
		// FLAG_ACTIVITY_CLEAR_TOP is added only when no child with this id exists yet. For
		// example, after loadPrevTab destroys "papaya2", the next load of tab 2 creates it again
		// with the flag.
		if (a == null) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Window w = m.startActivity("papaya" + idx, intent);
		return w;
	}

	public void setCurrentTab(int idx) {
		// The bound is TAB_INFOS.size() rather than IDX_MAX. Reselecting the current tab does
		// nothing, so prevTab is not overwritten.
		if ((idx < 0 || idx >= TAB_INFOS.size()) || tabBar == null || currentTab == idx) return;
		prevTab = currentTab;
		currentTab = idx;
		tabBar.getTabsView().setFocusedTab(idx);

		Window w = loadTab(idx);
		// The old decor view is detached and hidden before the new one is added, so only one
		// child's view sits in contentLayout.
		ViewUtils.removeFromSuperView(contentView);
		if (contentView != null) contentView.setVisibility(ViewGroup.GONE);

		contentView = w.getDecorView();
		contentView.setVisibility(ViewGroup.VISIBLE);
		contentView.requestFocus();
		RelativeLayout.LayoutParams params;
		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.LEFT_OF, tabBar.getId());
				// The negative margin makes the content overlap the bar by 6 scaled units, and
				// bringChildToFront below keeps the bar drawn over that overlap.
				params.rightMargin = -ViewUtils.rp(6);
				contentLayout.addView(contentView, params);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
			default:
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ABOVE, tabBar.getId());
				params.bottomMargin = -ViewUtils.rp(6);

				contentLayout.addView(contentView, params);
		}
		contentLayout.bringChildToFront(tabBar);
	}

	@Override
	public void onDestroy() {
		PPYActivityManager.onDestroyed(this);
		// Also unregisters the session monitor, which was registered only when the splash ran with
		// the session disconnected.
		Papaya.getTabBadgeValues().unregisterMonitor(badgeMonitor);
		Papaya.getSession().unregisterMonitor(this);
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
		PPYInterfaceBase.getInstance().tryHideCheckin(this);
		super.onResume();

		tryOpenChildLink();
	}

	@Override
	public void finish() {
		PPYActivityManager.onFinished(this);
		// The badge monitor is unregistered here as well as in onDestroy, so it stops updating as
		// soon as finish is called.
		Papaya.getTabBadgeValues().unregisterMonitor(badgeMonitor);
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		LocalActivityManager m = getLocalActivityManager();
		Activity current = m.getCurrentActivity();
		// The current child activity gets the key first; the game-build back handling runs only if
		// the child does not consume it.
		if (current != null && current.onKeyDown(keyCode, event))
			b = true;
		else if (keyCode == KeyEvent.KEYCODE_BACK && PapayaConfigBase.IS_PAPAYA_GAME
				&& !PPYInterfaceBase.getInstance().gameOnback()) {
			b = true;
			if (currentTab != IDX_GAME && tabBar != null)
				setCurrentTab(IDX_GAME);
			else {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared so that only the current child's items are shown.
		menu.clear();
		Activity ca = getLocalActivityManager().getCurrentActivity();
		if (ca != null) ca.onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Takes effect only at the next refreshBadgeValues call; a stored value, even an empty one,
	 * takes precedence over the shared label for that tab name.
	 */
	public void setLocalBadgeValue(String tabName, String badge) {
		localBadgeValues.put(tabName, badge);
	}

	public void refreshBadgeValues() {
		for (int i = 0; i < IDX_MAX; i++) {
			String tabName = TAB_IDX_NAME.get(i);
			String badge = localBadgeValues.get(tabName);
			// A null local value falls back to the shared label, with null as the default.
			if (badge == null) badge = Papaya.getTabBadgeValues().getLabel(tabName, null);
			tabBar.getTabsView().getTabItem(i).getBadgeView().setBadgeValue(badge);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu selections go to the current child only, never to this activity's own handling.
		return getLocalActivityManager().getCurrentActivity().onMenuItemSelected(featureId, item);
	}

	/**
	 * An absent or unknown "active_tab" extra gives -1 from getTabIndex, which falls back to the
	 * game tab; "friends" gives 3 and "location" gives IDX_GAME.
	 */
	protected int getExtraActiveTabIndex() {
		Intent i = getIntent();
		int index = getTabIndex(i.getStringExtra("active_tab"));
		if (index == -1) index = IDX_GAME;
		return index;
	}

	@Override
	public boolean onDataStateChanged(DataStateProvider provider) {
		if (mask != null) ViewUtils.removeFromSuperView(mask);
		return false;
	}

	/**
	 * Posted so the switch runs after the current event. When finish is true, the current tab's
	 * child is destroyed before switching, and prevTab is read at run time.
	 */
	public void loadPrevTab(final boolean finish) {
		LogUtils.i("loadprevTab %s", prevTab);
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				if (finish) getLocalActivityManager().destroyActivity("papaya" + currentTab, false);
				setCurrentTab(prevTab);
			}
		});
	};

}
