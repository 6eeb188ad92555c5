/*
 * A static facade that cannot be instantiated. Each call gets the SocialInternalBase singleton and
 * forwards its arguments unchanged, except getScore, which reads the SocialSessionInternal
 * singleton. The Config and Delegate interfaces describe what the game supplies to initialize and
 * addDelegate. The UI_ constants are the page codes that show takes as its ui argument.
 */
package com.jalvedex.social;

import android.content.Context;

import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.social.internal.SocialSessionInternal;

/**
 * The API a game calls. Each method hands on to SocialInternalBase.
 */
public class PPYSocial {
	/**
	 * Page codes for show, numbered 0 to 17 with no gaps or repeats.
	 */
	public static final int UI_HOME = 0;
	public static final int UI_FRIENDS = 1;
	public static final int UI_PHOTO = 2;
	public static final int UI_PMAIL = 3;
	public static final int UI_AVATAR = 4;
	public static final int UI_LEADERBOARD = 5;
	public static final int UI_OFFLINE_LEADERBOARD = 6;
	public static final int UI_INVITE = 7;
	public static final int UI_ACHIEVEMENT = 8;
	public static final int UI_CIRCLE = 9;
	public static final int UI_LOCATION = 10;
	public static final int UI_CHALLENGE = 11;
	public static final int UI_APPS = 12;
	public static final int UI_REGISTER = 13;
	public static final int UI_DASHBOARD = 14;
	public static final int UI_GETPAPAYAS = 15;
	public static final int UI_FINDFRIENDS = 16;
	public static final int UI_FRIENDS_REQUEST = 17;

	/**
	 * Game settings handed to initialize, which forwards them to SocialInternalBase. The welcome
	 * screen reads isSkipEnabledInRegistration back through getSocialConfig, and it allows
	 * skipping when no config is stored.
	 */
	public interface Config {
		String getApiKey();

		String getChinaApiKey();

		PPYSNSRegion getSNSRegion();

		/**
		 * A language code, or "auto" for the device's language.
		 */
		String getPreferredLanguage();

		String getAndroidMapsAPIKey();

		/**
		 * From which launch on the welcome page is offered; more than 3 counts as 3.
		 */
		int timeToShowRegistration();

		/**
		 * Bit 1 enables Google Checkout.
		 */
		int getBillingChannels();

		boolean isLeaderboardVisible();

		boolean isSkipEnabledInRegistration();

		Class getRClass();
	}

	/**
	 * Listeners added with addDelegate and removed with removeDelegate; SocialInternalBase is what
	 * holds them.
	 */
	public interface Delegate {
		void onAccountChanged(int oldUID, int newUID);

		void onSessionUpdated();

		void onScoreUpdated();
	}

	/**
	 * Private, so the class serves only as a holder of static methods.
	 */
	private PPYSocial() {
	}

	public static void initialize(Context ctx, Config cfg) {
		SocialInternalBase.getInstance().initialize(ctx, cfg);
	}

	public static boolean isInitialized() {
		return SocialInternalBase.getInstance().isInitialized();
	}

	public static void dispose() {
		SocialInternalBase.getInstance().dispose();
	}

	/**
	 * Passes weak as false, so this form and addDelegate(d, false) behave the same.
	 */
	public static void addDelegate(Delegate d) {
		SocialInternalBase.getInstance().addDelegate(d, false);
	}

	/**
	 * The weak flag is forwarded unchanged; how it affects the delegate's lifetime is decided in
	 * SocialInternalBase.
	 */
	public static void addDelegate(Delegate d, boolean weak) {
		SocialInternalBase.getInstance().addDelegate(d, weak);
	}

	public static void removeDelegate(Delegate d) {
		SocialInternalBase.getInstance().removeDelegate(d);
	}

	/**
	 * ui is meant to be one of the UI_ codes above, but the value is forwarded without any check
	 * here.
	 */
	public static void show(Context ctx, int ui) {
		SocialInternalBase.getInstance().show(ctx, ui);
	}

	public static void showHome(Context ctx, int userID) {
		SocialInternalBase.getInstance().showHome(ctx, userID);
	}

	public static void showLeaderboard(Context ctx, String boardID, boolean online) {
		SocialInternalBase.getInstance().showLeaderboard(ctx, boardID, online);
	}

	/**
	 * Opens a page by name; "lbs://" opens the location screen and "login://" the welcome screen.
	 */
	public static void showURL(Context ctx, String url) {
		SocialInternalBase.getInstance().showURL(ctx, url);
	}

	public static void updateScore(Context ctx, int delta, String boardID) {
		SocialInternalBase.getInstance().updateScore(ctx, delta, boardID);
	}

	public static void setScore(Context ctx, int score, String boardID) {
		SocialInternalBase.getInstance().setScore(ctx, score, boardID);
	}

	/**
	 * The user's score on a board, as the last login or score update left it; null is the default
	 * board.
	 */
	public static int getScore(String boardID) {
		// The only method here that reads SocialSessionInternal rather than SocialInternalBase, so
		// it reports the session's stored score instead of forwarding a request.
		return SocialSessionInternal.getInstance().getScore(boardID);
	}

	public static void postNewsfeed(String message, String uri, byte[] photo) {
		SocialInternalBase.getInstance().postNewsfeed(message, uri, photo);
	}

	/**
	 * The other postNewsfeed form omits type and calls a separate SocialInternalBase method, so
	 * any default for type is chosen there.
	 */
	public static void postNewsfeed(String message, String uri, int type, byte[] photo) {
		SocialInternalBase.getInstance().postNewsfeed(message, uri, type, photo);
	}

	public static void uploadPictrue(byte[] photo) {
		SocialInternalBase.getInstance().uploadPictrue(photo);
	}

	/**
	 * Returns nothing; the reply is delivered to the QueryDelegate the query was built with.
	 */
	public static void query(PPYSocialQuery query) {
		SocialInternalBase.getInstance().submitQuery(query);
	}

	public static void sendAward(PPYSocialAward award) {
		SocialInternalBase.getInstance().sendAward(award);
	}

	/**
	 * record is forwarded as it is, so its setters must be called before this point.
	 */
	public static void sendChallenge(Context ctx, PPYSocialChallengeRecord record, PPYSocialQuery.QueryDelegate delegate) {
		SocialInternalBase.getInstance().sendChallenge(ctx, record, delegate);
	}

	/**
	 * Unlike sendChallenge and sendFriendRequest, this returns the PPYSocialQuery it gets from
	 * SocialInternalBase.
	 */
	public static PPYSocialQuery updateChallengeStatus(int recordID, int status, PPYSocialQuery.QueryDelegate delegate) {
		return SocialInternalBase.getInstance().updateChallengeStatus(recordID, status, delegate);
	}

	public static void sendFriendRequest(Context ctx, int userID, PPYSocialQuery.QueryDelegate delegate) {
		SocialInternalBase.getInstance().sendFriendRequest(ctx, userID, delegate);
	}

	/**
	 * Forwards to the two-argument SocialInternalBase.addPayment, so any default for
	 * showMorePapayasButton is chosen there.
	 */
	public static void addPayment(Context ctx, PPYPayment payment) {
		SocialInternalBase.getInstance().addPayment(ctx, payment);
	}

	public static void addPayment(Context ctx, PPYPayment payment, boolean showMorePapayasButton) {
		SocialInternalBase.getInstance().addPayment(ctx, payment, showMorePapayasButton);
	}

	public static void showBillingChannel(Context ctx, int papayas, boolean usingGoogleCheckout) {
		SocialInternalBase.getInstance().showBillingChannel(ctx, papayas, usingGoogleCheckout);
	}

	public static void getAchievementList(PPYAchievementDelegate delegate) {
		SocialInternalBase.getInstance().getAchievementList(delegate);
	}

	public static void loadAchievement(int aid, PPYAchievementDelegate delegate) {
		SocialInternalBase.getInstance().loadAchievement(aid, delegate);
	}

	public static void recommendMyApp(Context ctx, String message) {
		SocialInternalBase.getInstance().recommendMyApp(ctx, message);
	}

	/**
	 * Both avatar lookups take a user ID and return whatever URL string SocialInternalBase gives
	 * for it.
	 */
	public static String getAvatarUrlString(int userID) {
		return SocialInternalBase.getInstance().getAvatarUrlString(userID);
	}

	public static String getAvatarbodyUrlString(int userID) {
		return SocialInternalBase.getInstance().getAvatarbodyUrlString(userID);
	}
}
