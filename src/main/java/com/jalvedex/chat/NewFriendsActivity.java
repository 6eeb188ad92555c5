/*
 * Friends screen: a list of all session friends, with a header holding three suggestion slots and
 * a search box, and a footer that reports no matches. Typing filters friends by title prefix and
 * swaps in a new adapter; clearing the text restores the shared unfiltered adapter. init fills the
 * suggestion slots from SuggestionManager, and each slot's start and finish callbacks update
 * isLoading and start or stop a Timer that cycles the header background. The scroll listener and
 * the adapter cooperate so that avatar images load only while the list is idle.
 */
package com.jalvedex.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.ClientTitleActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.LoadingView;
import com.jalvedex.view.SuggestionImageView;

import java.util.Timer;
import java.util.TimerTask;

public class NewFriendsActivity extends ClientTitleActivity implements
		View.OnClickListener, TextWatcher {

	/**
	 * The adapter currently set on the list, which may be a filtered one; allAdapter keeps the
	 * unfiltered instance so it can be restored.
	 */
	NewFriendsAdapter adapter;
	NewFriendsAdapter allAdapter;
	private RelativeLayout relaLayout;
	private TextView bottomText;

	private ListView list;
	private int bgIndex = 0;
	/**
	 * One flag per suggestion slot; the animation stops once every slot has finished loading.
	 */
	private boolean[] isLoading = { true, true, true };

	LoadingView loadingView;
	private TextView suggestionText;
	private SuggestionImageView[] suggestionView;
	private RelativeLayout titleLayout;
	private EditText editText;
	Timer timer;
	public static final int DIALOG_CHAT_GROUP_LEAVE = 0;
	public static final int DIALOG_REMOVE_FRIEND = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isGame = getIntent().getBooleanExtra("isGame", false);
		list = (ListView) ViewUtils.find(this, "friendlist");
		titleLayout = (RelativeLayout) ViewUtils.find(this, "previous_content");
		// Both fields start out as the same instance.
		adapter = allAdapter = new NewFriendsAdapter(this,
				Papaya.getSession().getFriendsAllList());
		LinearLayout layoutHeader = (LinearLayout) View.inflate(this,
				RR.layoutID("friends_list_header"), null);
		list.addHeaderView(layoutHeader);

		LinearLayout layoutFooter = (LinearLayout) View.inflate(this,
				RR.layoutID("friends_list_footer"), null);
		bottomText = (TextView) ViewUtils.find(layoutFooter, "noresult");
		list.addFooterView(layoutFooter);
		bottomText.setVisibility(View.GONE);

		list.setAdapter(adapter);
		// While the list moves, the adapter skips setImage; once scrolling goes idle, the visible
		// children's holders load their images here. Children without a holder tag are skipped by
		// the null check.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					adapter.setScroll(false);
					for (int i = 0; i < list.getChildCount(); i++) {
						FriendsFriendViewHolder holder = null;

						if (list.getChildAt(i) == null) {
							holder = null;
						} else {
							holder = (FriendsFriendViewHolder) list
									.getChildAt(i).getTag();
						}
						if (holder != null) {
							holder.setImage();
						}
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				adapter.setScroll(true);
			}
		});

		relaLayout = (RelativeLayout) ViewUtils.find(layoutHeader, "suggestion");
		suggestionText = (TextView) ViewUtils
				.find(layoutHeader, "suggestions");
		suggestionView = new SuggestionImageView[3];
		GATrackWrapperBase.trackEvent("page_static_friends",
				"brief_suggest_show", "client", 0);
		for (int i = 0; i < 3; i++) {
			suggestionView[i] = (SuggestionImageView) ViewUtils.find(
					layoutHeader, "suggestion" + (i + 1));
		}
		// No slot counts as loading until its onStarted callback marks it.
		resetLoadingState(false);
		// The check itself calls getSuggetsion, which removes a card from the queue when one is
		// available. When none is available, the delegate reruns init once the manager has filled
		// its list.
		if (SuggestionManager.getInstance().getSuggetsion() == null) {
			SuggestionManager.getInstance().setDelegate(
					new SuggestionManager.FinishDelegate() {

						public void onFinished() {
							init();
						}

					});
		}
		// Runs immediately as well; a slot may receive null if the queue is still empty.
		init();

		// button[1] opens the add-friends page and button[0] refreshes the suggestions; both route
		// clicks to onClick here.
		button[1].setImageText(Papaya.getString("chat_add_friends"),
				Papaya.getDrawable("friends_add"), this);
		button[0].setImageText(null, Papaya.getDrawable("friends_refresh"),
				this);
		editText = (EditText) ViewUtils.find(layoutHeader, "input");
		editText.addTextChangedListener(this);
		setInGame(isGame);
		// The loading view appears only when the friend list is empty; giving the adapter this
		// activity lets its notifyDataSetChanged dismiss the view later.
		if (Papaya.getSession().getFriendsAllList().size() <= 0) {
			loadingView = new LoadingView(this);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			addContentView(loadingView, param);
			adapter.setActivity(this);
		}

		setTitle(Papaya.getString("friend_friends"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops further background updates after the screen is gone.
		stopAnimation();
	}

	/**
	 * Clearing the field makes repeated calls from the adapter do nothing.
	 */
	public void dismissProgress() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			loadingView = null;
		}
	}

	@Override
	public int myLayout() {
		return RR.layoutID("new_friends");
	}

	public void onClick(View v) {
		if (button[1].isInnerView(v)) {
			PPYActivityManager.openPRIALink(this, "static_findfriends?testa=3");
			GATrackWrapperBase.trackEvent("page_static_friends",
					"click_entrance_add_friends", "client", 0);

		} else if (button[0].isInnerView(v)) {
			// Refresh marks all slots as loading, starts the animation and pulls three new
			// suggestions.
			resetLoadingState(true);
			startAnimation();
			init();
			adapter.notifyDataSetChanged();
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Case-insensitive prefix match on each card's title: the query "jo" matches "John" and
	 * "Joanna" but not "Bjorn". Each non-empty query builds a new adapter, and its constructor
	 * registers it with the session as a monitor.
	 */
	public void afterTextChanged(Editable s) {
		CardList<Card> friendList = Papaya.getSession().getFriendsAllList();

		String t = s.toString();
		if (LangUtils.isEmpty(t)) {
			adapter = allAdapter;
			list.setAdapter(adapter);
			bottomText.setVisibility(View.GONE);
		} else {
			CardList<Card> matcherList = new CardList<Card>();
			for (int i = 0; i < friendList.size(); i++) {
				Card card = friendList.get(i);
				if (card != null) {
					String toFind = card.getTitle().toLowerCase();
					if (toFind.startsWith(t.toLowerCase())) {
						matcherList.add(card);
					}
				}
			}
			if (matcherList.size() <= 0) {
				bottomText.setVisibility(View.VISIBLE);
			} else {
				bottomText.setVisibility(View.GONE);
			}
			adapter = new NewFriendsAdapter(this, matcherList);
			list.setAdapter(adapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Unpausing triggers notifyDataSetChanged, so changes that arrived while paused are shown.
		adapter.setPaused(false);
		GATrackWrapperBase.trackEvent("page_static_friends",
				"display_for_who", "me_client", 0);
		if (Papaya.getSession().hasUnreadChatMsg()) {
			GATrackWrapperBase.trackEvent("page_static_friends",
					"display_newmsg", "client", 0);
		}
		GATrackWrapperBase.trackPageView("static_friends");
	}

	@Override
	protected void onPause() {
		super.onPause();
		adapter.setPaused(true);
	}

	/**
	 * Every tick posts a UI update that cycles the header background through
	 * friends_suggestion_bg_0 to _3: bgIndex goes 0, 1, 2, 3, then wraps back to 0 when it reaches
	 * 4.
	 */
	private class RunTimer extends TimerTask {
		@Override
		public void run() {
			ViewUtils.runInHandlerThread(new Runnable() {

				public void run() {
					if (bgIndex >= 4 || bgIndex < 0) {
						bgIndex = 0;
					}
					relaLayout
							.setBackgroundResource(RR
									.drawableID("friends_suggestion_bg_"
											+ bgIndex++));
				}
			});

		}
	}

	private void startAnimation() {
		// The null check lets several slots call startAnimation while a single timer runs.
		if (timer == null) {
			timer = new Timer();
			// First tick after 150 ms, then every 150 ms.
			timer.schedule(new RunTimer(), 150, 150);
		}

	}

	private void stopAnimation() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Writes go through this synchronized method, while the loop in onFinished reads the array
	 * directly.
	 */
	private synchronized void changeLoadingState(int index, boolean loading) {
		isLoading[index] = loading;
	}

	private void setInGame(boolean inGame) {
		if (inGame) {
			relaLayout.setVisibility(View.GONE);
			titleLayout.setVisibility(View.GONE);
			suggestionText.setVisibility(View.GONE);
		}
	}

	private void resetLoadingState(boolean loadingState) {
		for (int i = 0; i < isLoading.length; i++) {
			isLoading[i] = loadingState;
		}
	}

	/**
	 * Requests one card per slot, so each pass consumes up to three cards from the manager's
	 * queue.
	 */
	private void init() {
		for (int i = 0; i < 3; i++) {
			final int index = i;
			suggestionView[i].setSuggetsion(
					SuggestionManager.getInstance().getSuggetsion(),
					new SuggestionImageView.LoadFinishedDelegate() {
						public void onFinished(boolean result) {
							changeLoadingState(index, false);
							// The slot's own index is skipped because it was just cleared.
							// Example: if slots 0 and 2 are done and slot 1 is still loading,
							// isStop stays false; when slot 1 finishes, every flag is false and
							// the timer is cancelled.
							boolean isStop = true;
							for (int i = 0; i < suggestionView.length; i++) {
								if (i != index && isLoading[i]) {
									isStop = false;
									break;
								}
							}
							if (isStop) {
								stopAnimation();
							}
						}

						public void onStarted() {
							changeLoadingState(index, true);
							startAnimation();
						}

					});
		}
	}
}
