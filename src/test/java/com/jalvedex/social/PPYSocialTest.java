/*
 * Drives the social SDK's public PPYSocial calls inside Robolectric against the BackendServer that
 * AppHost serves. Each test checks what the server stored, which screens were started, which
 * dialogs and overlay windows appeared, and what the Heard delegate recorded. newProcess runs
 * before each test and resets the shared SocialSessionInternal singleton and the network. The
 * helpers wait on AppHost.runUntil, fill in and click the registration dialog, read the extras of
 * started activities, and find overlay views through the shadowed window manager. Many calls first
 * show the registration prompt, and a test must answer it before the result it waits for can
 * arrive.
 */
package com.jalvedex.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;
import backend.BillingBackend;
import backend.SocialBackend;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.social.internal.purchase.NewPaymentOverlayDialog;
import com.jalvedex.social.internal.purchase.PurchasePapayasOverlayDialog;
import com.jalvedex.social.internal.recommend.RecommendOverlayDialog;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.OverlayMessage;
import com.jalvedex.view.PPYOverlayCustomDialog;
import com.jalvedex.view.registration.RegistrationDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The social SDK API as a game calls it, from the running program, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PPYSocialTest {
	/**
	 * Numbers every generated email, so no two registrations made by this class share an address.
	 * It is static, so it keeps counting across tests in the same JVM.
	 */
	private static final AtomicInteger accounts = new AtomicInteger();
	/**
	 * Taken again in each newProcess; tests that swap a handler on it put the original back in a
	 * finally block.
	 */
	private BackendServer server;

	/** What the delegates heard. */
	static class Heard implements PPYSocial.Delegate, PPYSocialQuery.QueryDelegate, PPYAchievementDelegate, PPYPaymentDelegate {
		/**
		 * Callback records in arrival order; count and has scan a copy so that a record added
		 * meanwhile does not disturb the loop.
		 */
		final List<String> events = new ArrayList<String>();

		public void onAccountChanged(int oldUID, int newUID) {
			events.add("account " + oldUID + ">" + newUID);
		}

		public void onSessionUpdated() {
			// Reads the nickname at callback time, so after a sign-in the record shows which
			// account the session now holds, for example "session Bob".
			events.add("session " + SocialSessionInternal.getInstance().getNickname());
		}

		public void onScoreUpdated() {
			events.add("scores");
		}

		public void onQueryComplete(PPYSocialQuery q, JSONObject result) {
			// The record starts with the API name and is followed by the reply JSON, so tests can
			// match a prefix such as "send_friend_request {\"status\":0".
			events.add(q.getAPI() + " " + result);
		}

		public void onQueryFailed(PPYSocialQuery q, String error) {
			events.add(q.getAPI() + " failed " + error);
		}

		public void onListSuccess(JSONArray a) {
			events.add("list " + a.length());
		}

		public void onListFailed() {
			events.add("list failed");
		}

		public void onLoadSuccess(JSONObject a) {
			events.add("load " + a.optString("title"));
		}

		public void onLoadFailed(int aid) {
			events.add("load failed " + aid);
		}

		public void onPaymentFinished(PPYPayment p) {
			events.add("paid " + p.getTransactionID());
		}

		public void onPaymentFailed(PPYPayment p, int code, String message) {
			events.add("not paid " + message);
		}

		/**
		 * Exact match only: after three score updates, count("scores") is 3, and any other record
		 * is ignored.
		 */
		long count(String event) {
			return new ArrayList<String>(events).stream().filter(event::equals).count();
		}

		/**
		 * Prefix match: has("session") is true for any "session <nickname>" record.
		 */
		boolean has(String prefix) {
			for (String e : new ArrayList<String>(events)) {
				if (e.startsWith(prefix)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * JUnit makes a new test instance per test, so events start empty; tests that register it with
	 * PPYSocial remove it again so later tests are not fed callbacks.
	 */
	private final Heard heard = new Heard();

	/**
	 * Also called in the middle of scoresMadeBeforeLoginAddToTheServerScores to act as a restart,
	 * which is why it switches the network back on at the end.
	 */
	@Before
	public void newProcess() throws Exception {
		// a new process has no session yet; the SDK's singletons outlive earlier tests here
		SocialSessionInternal s = SocialSessionInternal.getInstance();
		s.setUID(0);
		s.setSessionKey(null);
		s.setCasual(false);
		((Map<?, ?>) ReflectionHelpers.getField(s, "scores")).clear();
		server = AppHost.server();
		// Turns the network back on for tests that ran offline; the first call also captures the
		// original NetworkInfo.
		setNetwork(true);
	}

	private static int uid() {
		return SocialSessionInternal.getInstance().getUID();
	}

	private static void until(BooleanSupplier c) {
		// All waits here go through the same limit of 8000 passed to AppHost.runUntil.
		AppHost.runUntil(c, 8000);
	}

	/**
	 * The device's real active network, saved the first time setNetwork runs so that going offline
	 * and back restores that same object.
	 */
	private NetworkInfo network;

	private void setNetwork(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null) {
			network = cm.getActiveNetworkInfo();
		}
		// A null active network is how offline is shown to the app.
		shadowOf(cm).setActiveNetworkInfo(up ? network : null);
	}

	private static RegistrationDialog registration() {
		// The SDK opens the prompt later than the call that causes it, so this waits for a showing
		// RegistrationDialog rather than reading the latest dialog at once.
		until(() -> ShadowDialog.getLatestDialog() instanceof RegistrationDialog && ShadowDialog.getLatestDialog().isShowing());
		return (RegistrationDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog d, int which) {
		((CustomDialog) d).getButton(which).performClick();
		// Lets the click's posted work run before the caller checks its effect.
		AppHost.idle(10);
	}

	/** Registers the guest in the prompt that is showing, and waits for the login that follows. */
	private static void register(RegistrationDialog d, String nickname) {
		// Form children in order: nickname at 0, email at 1, password at 2.
		ViewGroup form = (ViewGroup) d.getCustomView();
		((EditText) form.getChildAt(0)).setText(nickname);
		((EditText) form.getChildAt(1)).setText(nickname.toLowerCase() + accounts.incrementAndGet() + "@example.org");
		((EditText) form.getChildAt(2)).setText("secret");
		// The password field must mask its input.
		assertTrue(((EditText) form.getChildAt(2)).getTransformationMethod() instanceof PasswordTransformationMethod);
		click(d, DialogInterface.BUTTON_POSITIVE);
		// Done only when the prompt has closed, the session is no longer casual and the dispatcher
		// has finished logging in, meaning the new account's login has completed.
		until(() -> !d.isShowing() && !SocialSessionInternal.getInstance().isCasual() && !Papaya.webDispatcher.isLoggingin());
	}

	/** Another device registers an account on the stand-in; returns its email. */
	private static String registerElsewhere(String nickname) throws Exception {
		String email = nickname.toLowerCase() + accounts.incrementAndGet() + "@example.org";
		// Posts the form straight to the server's json_register path, so the app's own session is
		// left untouched.
		HttpURLConnection c = (HttpURLConnection) new URL(SocialConfigBase.RELEASE_WEB_PREFIX + "social/json_register").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("nickname=" + nickname + "&email=" + email + "&password=secret").getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("10001"));
		return email;
	}

	private static void drainStarted() {
		// Empties the queue of started activities, so that the next read sees only what the
		// following call starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** The page of the next screen started, waiting for it. */
	private static String nextPage() {
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent[] i = {shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()};
		for (String key : new String[] {"active_tab_url", EntryActivity.EXTRA_CHILD_URL, "init_url"}) {
			if (i[0].getStringExtra(key) != null) {
				return i[0].getStringExtra(key);
			}
		}
		return i[0].getComponent().getClassName();
	}

	private static List<View> windows() {
		// The shadowed window manager lists the views added directly as windows, which is where
		// OverlayMessage notices and overlay dialogs appear.
		ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		return new ArrayList<View>(wm.getViews());
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T window(Class<T> type) {
		// A one-slot array, so the lambda can hand the match back.
		Object[] found = new Object[1];
		until(() -> {
			// If several views match, the last one in the list is kept.
			for (View v : windows()) {
				if (type.isInstance(v)) {
					found[0] = v;
				}
			}
			return found[0] != null;
		});
		return (T) found[0];
	}

	/**
	 * Depth-first walk that appends each TextView's text followed by '|', for example "New best
	 * score: 12|"; other leaf views add nothing.
	 */
	private static String text(View v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof TextView) {
			b.append(((TextView) v).getText()).append('|');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(text(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	private static void press(PPYOverlayCustomDialog d, String idName) {
		// RR.id turns the id name into the resource id the dialog's layout uses.
		d.findViewById(RR.id(idName)).performClick();
		AppHost.idle(10);
	}

	/** A game's configuration: its own key and language, the welcome from the 5th launch (counts as 3rd). */
	static class GameConfig implements PPYSocial.Config {
		public String getApiKey() {
			// Checked by the initialization test, whose first login must carry this key with the
			// language "fr".
			return "my-game-key";
		}

		public String getChinaApiKey() {
			return "my-cn-key";
		}

		public PPYSNSRegion getSNSRegion() {
			return PPYSNSRegion.GLOBAL;
		}

		public String getPreferredLanguage() {
			return "fr";
		}

		public String getAndroidMapsAPIKey() {
			return null;
		}

		public int timeToShowRegistration() {
			return 5;
		}

		public int getBillingChannels() {
			return 1;
		}

		public boolean isLeaderboardVisible() {
			return true;
		}

		public boolean isSkipEnabledInRegistration() {
			return true;
		}

		public Class getRClass() {
			return null;
		}
	}

	@Test
	public void gameInitializesWithItsConfigAndHearsItsDelegate() throws Exception {
		BackendServer.Handler login = server.handler("social/json_login");
		List<String> logins = new ArrayList<String>();
		server.handle("social/json_login", r -> {
			logins.add(r.params.get("api_key") + " " + r.params.get("lang"));
			return login.handle(r);
		});
		try {
			// Quits the SDK first, so the initialize below is what logs in and the first recorded
			// login carries GameConfig's key and language.
			Papaya.quit();
			Activity game = Robolectric.buildActivity(Activity.class).setup().get();
			PPYSocial.addDelegate(heard, true);
			PPYSocial.initialize(game, new GameConfig());
			until(() -> heard.has("session"));
			assertTrue(PPYSocial.isInitialized());
			assertEquals("my-game-key fr", logins.get(0));
			int guest = uid();
			// A new guest's first session record carries the nickname "Player " followed by its
			// uid.
			assertEquals("session Player " + guest, heard.events.get(0));

			PPYSocial.setScore(game, 7, null);
			// The score call shows the registration prompt first; declining it with the negative
			// button lets the score go through as the guest.
			click(registration(), DialogInterface.BUTTON_NEGATIVE);
			until(() -> heard.has("scores"));
			assertEquals(7, PPYSocial.getScore(null));

			// signing in to another account on the welcome screen
			String email = registerElsewhere("Bob");
			drainStarted();
			PPYSocial.showURL(game, "login://");
			Intent welcome = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(SocialRegistrationActivity.class.getName(), welcome.getComponent().getClassName());
			Robolectric.buildActivity(SocialRegistrationActivity.class, welcome).setup();
			RegistrationDialog d = registration();
			ViewGroup form = (ViewGroup) d.getCustomView();
			((EditText) form.getChildAt(1)).setText(email);
			((EditText) form.getChildAt(2)).setText("secret");
			click(d, DialogInterface.BUTTON_NEUTRAL);
			until(() -> heard.has("account"));
			// The account change is reported from the guest's uid to the signed-in account's uid.
			assertTrue(heard.events.contains("account " + guest + ">" + uid()));
			until(() -> heard.events.get(heard.events.size() - 1).equals("session Bob"));
		} finally {
			// Restores the original login handler and detaches the delegate, even if an assertion
			// failed.
			server.handle("social/json_login", login);
			PPYSocial.removeDelegate(heard);
		}
	}

	@Test
	public void showOpensEachSocialScreen() throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		// Indexed by the UI id itself, so it lines up only if ids count from 0. The null entry is
		// UI_LOCATION, which shows a toast instead of a page, and two ids open static_moreapps.
		String[] pages = {"static_home", "static_friends", "static_photos", "static_mail", "static_newavatarnavi", "static_leaderboard",
				"static_localleaderboard", "static_invite", "static_achievement", "static_mycircles", null, "static_challenge_list",
				"static_moreapps", "static_signup_complete", "static_moreapps", "static_getpapayas", "static_findfriends", "static_request"};
		drainStarted();
		for (int id = PPYSocial.UI_HOME; id <= PPYSocial.UI_FRIENDS_REQUEST; id++) {
			PPYSocial.show(a, id);
			if (id == PPYSocial.UI_LOCATION) {
				assertEquals("LBS is not enabled", ShadowToast.getTextOfLatestToast());
			} else {
				assertEquals(pages[id], nextPage());
			}
		}
		// A user's home page carries the uid as a query parameter.
		PPYSocial.showHome(a, 1234);
		assertEquals("static_user_home?uid=1234", nextPage());
		// A named board with true opens the global leaderboard for that name; null with false
		// opens the local one, as checked below.
		PPYSocial.showLeaderboard(a, "speed", true);
		assertEquals("static_leaderboard?name=speed", nextPage());
		// the Games tab shows no page: the leaderboard opens as a page
		PPYSocial.show(a, PPYSocial.UI_LEADERBOARD);
		assertEquals("static_leaderboard", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(EntryActivity.EXTRA_CHILD_URL));
		PPYSocial.showLeaderboard(a, null, false);
		assertEquals("static_localleaderboard", nextPage());
		PPYSocial.showURL(a, "static_invite");
		assertEquals("static_invite", nextPage());
		PPYSocial.showURL(a, "login://");
		assertEquals(SocialRegistrationActivity.class.getName(), nextPage());
	}

	@Test
	public void scoresAreUpdatedSetPerBoardAndReadBack() throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		PPYSocial.addDelegate(heard, true);
		// updateScore adds to the board and setScore replaces it: 5 then 3 give 8 on the default
		// board, while "speed" holds 20.
		PPYSocial.updateScore(a, 5, null);
		click(registration(), DialogInterface.BUTTON_NEGATIVE);
		// Each call answers its own prompt, so the score count is awaited one step at a time.
		until(() -> heard.count("scores") == 1);
		PPYSocial.updateScore(a, 3, null);
		click(registration(), DialogInterface.BUTTON_NEGATIVE);
		until(() -> heard.count("scores") == 2);
		PPYSocial.setScore(a, 20, "speed");
		click(registration(), DialogInterface.BUTTON_NEGATIVE);
		until(() -> heard.count("scores") == 3);
		PPYSocial.removeDelegate(heard);
		assertEquals(Arrays.asList(8, 20), Arrays.asList(SocialBackend.score("", uid()), SocialBackend.score("speed", uid())));
		assertEquals(8, PPYSocial.getScore(null));
		assertEquals(20, PPYSocial.getScore("speed"));
		// the board's local history
		Cursor c = a.openOrCreateDatabase("com.jalvedex.social.score" + IOUtils.md5("speed"), 0, null)
				.rawQuery("select score from scores", null);
		assertTrue(c.moveToLast());
		assertEquals(20, c.getInt(0));
		c.close();
	}

	@Test
	public void achievementsAreListedAndLoaded() throws Exception {
		AppHost.launchLoggedIn();
		PPYSocial.getAchievementList(heard);
		PPYSocial.loadAchievement(2, heard);
		PPYSocial.loadAchievement(99, heard);
		// The three replies can arrive in any order, so the test waits for the count and then
		// checks membership.
		until(() -> heard.events.size() == 3);
		assertTrue(heard.events.containsAll(Arrays.asList("list " + SocialBackend.ACHIEVEMENTS.size(), "load Century", "load failed 99")));
	}

	@Test
	public void queriesAwardsChallengesAndFriendRequests() throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		registerElsewhere("Carol");
		// Takes the largest uid the server holds as Carol's, the account just registered.
		int carol = server.users.keySet().stream().mapToInt(Integer::intValue).max().getAsInt();
		PPYSocial.sendFriendRequest(a, carol, heard);
		// The guest's friend request brings up the prompt, and registering as Dave lets the
		// request go on.
		register(registration(), "Dave");
		until(() -> heard.has("send_friend_request"));
		assertTrue(heard.events.toString(), heard.has("send_friend_request {\"status\":0"));

		PPYSocialChallengeRecord r = new PPYSocialChallengeRecord();
		r.setChallengeDefinitionID(7);
		r.setReceiverUserID(carol);
		r.setMessage("Beat this");
		r.setPayload("level 3");
		PPYSocial.sendChallenge(a, r, heard);
		until(() -> heard.has("w_send_challenge"));
		// Finds the challenge this user sent, so its stored fields can be compared with the
		// record.
		SocialBackend.Challenge c = SocialBackend.challenges.values().stream().filter(x -> x.sender == uid()).findFirst().get();
		assertEquals(Arrays.asList(7, carol, "Beat this", "level 3"), Arrays.asList(c.cid, c.receiver, c.message, c.payload));
		// only the receiver may change its status
		PPYSocial.updateChallengeStatus(c.id, 1, heard);
		until(() -> heard.has("w_update_challenge_status"));
		// The sender is refused with the same message as for a challenge that does not exist.
		assertTrue(heard.has("w_update_challenge_status failed No such challenge"));

		PPYSocial.query(new PPYSocialQuery("get_user_infos", heard).put("uids", String.valueOf(carol)));
		until(() -> heard.has("get_user_infos"));
		assertTrue(heard.has("get_user_infos {\"status\":0,\"users\":[{\"uid\":" + carol + ",\"nickname\":\"Carol\"}]}"));

		PPYSocial.sendAward(new PPYSocialAward(30, "Level cleared"));
		// The award is credited to the user's papaya balance: 0 plus 30.
		until(() -> BillingBackend.balance(server.users.get(uid())) == 30);
	}

	@Test
	public void newsfeedScreenshotAndRecommendation() throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		PPYSocial.postNewsfeed("I scored 100!", "static_leaderboard", 1, null);
		// The trailing '+', '/' and '=' bytes check that the upload reaches the server byte for
		// byte.
		byte[] shot = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, '+', '/', '='};
		PPYSocial.uploadPictrue(shot);
		until(() -> SocialBackend.feeds.containsKey(uid()) && SocialBackend.screenshots.containsKey(uid()));
		JSONObject post = SocialBackend.feeds.get(uid()).get(0);
		// Joins message, type and uri with '|' so that a single comparison covers all three.
		assertEquals("I scored 100!|1|static_leaderboard", post.get("message") + "|" + post.get("type") + "|" + post.get("uri"));
		assertArrayEquals(shot, SocialBackend.screenshots.get(uid()).get(0));

		PPYSocial.recommendMyApp(a, "Try my game");
		// Recommending asks a guest to register first; the recommendation dialog comes after.
		register(registration(), "Erin");
		press(window(RecommendOverlayDialog.class), "dialog_button_positive");
		until(() -> SocialBackend.recommendations.containsKey(uid()));
		// Stored as the app's package name, a colon, then the message.
		assertEquals(a.getPackageName() + ":Try my game", SocialBackend.recommendations.get(uid()).get(0));
	}

	@Test
	public void payingWithPapayasAsksAGuestToRegisterThenTakesThem() throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		PPYSocial.sendAward(new PPYSocialAward(100, "Welcome gift"));
		until(() -> BillingBackend.balance(server.users.get(uid())) == 100);
		// The balance goes from 100 to 40, so this payment takes 60.
		PPYSocial.addPayment(a, new PPYPayment("Sword", 30, 2, heard));
		register(registration(), "Frank");
		press(window(NewPaymentOverlayDialog.class), "dialog_button_positive");
		until(() -> heard.has("paid"));
		// 100 minus the 60 the first payment took.
		assertEquals(40, BillingBackend.balance(server.users.get(uid())));
		// a registered user pays straight away
		PPYSocial.addPayment(a, new PPYPayment("Shield", 40, 1, heard));
		press(window(NewPaymentOverlayDialog.class), "dialog_button_positive");
		// Two records: one for each payment that went through.
		until(() -> heard.events.size() == 2);
		// The 40 left is spent exactly, leaving 0.
		assertEquals(0, BillingBackend.balance(server.users.get(uid())));
	}

	@Test
	public void paymentNotCoveredOffersPapayasThenTheBillingPage() throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		// With no papayas on the account, a cost of 250 brings up the buy-papayas dialog instead
		// of the payment dialog.
		PPYSocial.addPayment(a, new PPYPayment("Castle", 250, 1, heard));
		PurchasePapayasOverlayDialog d = window(PurchasePapayasOverlayDialog.class);
		drainStarted();
		press(d, "dialog_button_positive");
		// The billing page is given the missing amount, and no delegate callback is made.
		assertEquals("static_getpapayas?papayas=250", nextPage());
		assertTrue(heard.events.isEmpty());
	}

	@Test
	public void noticesShowHideAndOpenTheirLink() throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		// Hides notices left over from login, so the count below covers only this score's notices.
		windows().forEach(v -> {
			if (v instanceof OverlayMessage) {
				((OverlayMessage) v).hide();
			}
		});
		PPYSocial.setScore(a, 12, null);
		click(registration(), DialogInterface.BUTTON_NEGATIVE);
		// One notice for the new best score and one for the achievement.
		until(() -> windows().stream().filter(v -> v instanceof OverlayMessage).count() == 2);
		OverlayMessage best = null, achievement = null;
		for (View v : windows()) {
			if (v instanceof OverlayMessage) {
				if (text(v).contains("New best score: 12")) {
					best = (OverlayMessage) v;
				} else {
					achievement = (OverlayMessage) v;
				}
			}
		}
		assertTrue(text(achievement).contains("First points"));
		drainStarted();
		// Clicking the best-score notice opens the leaderboard and removes that notice.
		best.performClick();
		assertEquals("static_leaderboard", nextPage());
		assertFalse(windows().contains(best));
		// After 5000 the achievement notice shows its second line, and after another 5000 it is
		// gone.
		AppHost.idle(5000);
		assertTrue(text(achievement).contains("Score 10 points"));
		assertTrue(windows().contains(achievement));
		AppHost.idle(5000);
		assertFalse(windows().contains(achievement));
	}

	@Test
	public void aNoticeTakesNeitherFocusNorTouchesFromTheScreen() throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		PPYSocial.setScore(a, 12, null);
		click(registration(), DialogInterface.BUTTON_NEGATIVE);
		int flags = ((WindowManager.LayoutParams) window(OverlayMessage.class).getLayoutParams()).flags;
		int both = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// Masks out the other flags; both of these bits must be set.
		assertEquals(both, flags & both);
	}

	@Test
	public void installReferrerIsSentOnce() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The referrer arrives before the first launch, as it would from the store's install
		// broadcast.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=ad&utm_medium=banner"));
		AppHost.idle(10);
		AppHost.launchLoggedIn();
		int guest = uid();
		// the app marks the referrer sent once the server's reply reaches it
		until(() -> "1".equals(app.getSharedPreferences("ppy_preferences", 0).getString("referrer_sent", null)));
		// A second launch, then about a second more, gives the app a chance to send the referrer
		// again.
		AppHost.launchLoggedIn();
		long later = System.currentTimeMillis() + 1000;
		AppHost.runUntil(() -> System.currentTimeMillis() >= later, 3000);
		// The server holds it once, under the guest that first launched.
		assertEquals(Arrays.asList("utm_source=ad&utm_medium=banner"), SocialBackend.referrers.get(guest));
	}

	@Test
	public void loginIsRetriedWithAGrowingIntervalWhileOffline() throws Exception {
		BackendServer.Handler login = server.handler("social/json_login");
		// Uptime of the latest login request the server received, or -1 until one arrives.
		long[] at = {-1};
		server.handle("social/json_login", r -> {
			at[0] = SystemClock.uptimeMillis();
			return login.handle(r);
		});
		try {
			setNetwork(false);
			long start = SystemClock.uptimeMillis();
			AppHost.launch();
			// Stays offline for 2000 after launch, so the retry at 1.5 s happens offline and the
			// one that reaches the server comes at 1.5 + 3 = 4.5 s.
			AppHost.idle(2000);
			setNetwork(true);
			// retried 1.5 s after the start, then 3 s later
			until(() -> at[0] >= 0);
			// Allows 100 of slack above the expected 4500.
			assertTrue("login at " + (at[0] - start), at[0] - start >= 4500 && at[0] - start <= 4600);
			until(() -> SocialSessionInternal.getInstance().isConnected());
		} finally {
			server.handle("social/json_login", login);
		}
	}

	@Test
	public void welcomeOnTheConfiguredLaunchAndPromptOnTheThird() throws Exception {
		AppHost.launchLoggedIn();
		AppHost.launchLoggedIn();
		int guest = uid();
		drainStarted();
		// On this launch the welcome screen opens before any login is started.
		EntryActivity a = AppHost.launch();
		Intent welcome = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SocialRegistrationActivity.class.getName(), welcome.getComponent().getClassName());
		assertFalse(Papaya.webDispatcher.isLoggingin());
		Robolectric.buildActivity(SocialRegistrationActivity.class, welcome).setup();
		// Declining the welcome logs in as the same guest as before.
		click(registration(), DialogInterface.BUTTON_NEGATIVE);
		until(() -> SocialSessionInternal.getInstance().isConnected());
		assertEquals(guest, uid());
		// the first screen of the third launch asks first, the next doesn't
		drainStarted();
		PPYSocial.show(a, PPYSocial.UI_INVITE);
		click(registration(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("static_invite", nextPage());
		Dialog prompt = ShadowDialog.getLatestDialog();
		// A second screen in the same launch opens directly: the latest dialog is still the
		// earlier prompt.
		PPYSocial.show(a, PPYSocial.UI_INVITE);
		assertEquals("static_invite", nextPage());
		assertSame(prompt, ShadowDialog.getLatestDialog());
		// the fourth launch logs straight in
		AppHost.launchLoggedIn();
		assertEquals(guest, uid());
	}

	@Test
	public void scoresMadeBeforeLoginAddToTheServerScores() throws Exception {
		EntryActivity a = AppHost.launchLoggedIn();
		PPYSocial.addDelegate(heard, true);
		PPYSocial.setScore(a, 10, null);
		click(registration(), DialogInterface.BUTTON_NEGATIVE);
		int guest = uid();
		// the reply's scores reach the app before it goes offline
		until(() -> heard.has("scores"));
		PPYSocial.removeDelegate(heard);
		assertEquals(10, SocialBackend.score("", guest));
		// the next start is offline, a new process without a session
		setNetwork(false);
		// Launching offline with a fresh session, as a restart would give.
		a = AppHost.launch();
		newProcess();
		// newProcess switched the network back on, so it is cut again.
		setNetwork(false);
		PPYSocial.updateScore(a, 4, null);
		AppHost.idle(100);
		assertEquals(4, PPYSocial.getScore(null));
		// Offline, the 4 is counted only locally; the server still holds 10.
		assertEquals(10, SocialBackend.score("", guest));
		setNetwork(true);
		// Back online, the local 4 is added to the server's 10, and both read 14.
		until(() -> SocialBackend.score("", guest) == 14 && PPYSocial.getScore(null) == 14);
	}
}
