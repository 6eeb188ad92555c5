/*
 * Acts as the process-wide hub of the social SDK, reached through a lazily built singleton.
 * initialize snapshots the caller's config, boots the shared runtime, opens the score, achievement
 * and settings databases, counts launches and starts login, so it must run before any method that
 * reads socialConfig, settingDB or scoreDB. handleResponse consumes server command arrays (element
 * 0 is the command code), updates the session and notifies registered delegates. UI entry points
 * resolve page IDs through the static UI_PAGES map and open web pages. Score, challenge, recommend
 * and friend-request calls wait for a registration dialog callback before sending anything.
 */
package com.jalvedex.social.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.PPYKeepClass;
import com.jalvedex.Papaya;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.analytics.PPYEventHandlerBase;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.chat.SuggestionManager;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.location.LBSWrapperBase;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.service.AppAccountManager;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocial.Config;
import com.jalvedex.social.PPYSocial.Delegate;
import com.jalvedex.social.PPYSocialAward;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.PPYSocialQuery.QueryDelegate;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.social.internal.achievement.PPYUrlAchievementRequest;
import com.jalvedex.social.internal.purchase.CreatePaymentOverlayDialog;
import com.jalvedex.social.internal.recommend.RecommendOverlayDialog;
import com.jalvedex.social.internal.web.UrlAwardRequest;
import com.jalvedex.social.internal.web.UrlQueryRequest;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayMessage;
import com.jalvedex.view.OverlayTitleMessageView;
import com.jalvedex.view.registration.RegistrationDialog;
import com.jalvedex.web.PotpPhotoUploadHelper;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebConstants;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.json.JSONArray;

/**
 * Singleton used through getInstance; the instance is built by LangUtils.newSubClassInstance from
 * the subclass and base class names and cast to this type, so subclasses inherit every entry point
 * below.
 */
public class SocialInternalBase implements PPYKeepClass {

	/**
	 * Maps PPYSocial.UI_* ids to the page and tab to open, filled by the static block; show may
	 * replace the UI_GETPAPAYAS entry, and because the map is static that replacement stays for
	 * every later call.
	 */
	private static final HashMap<Integer, PageConfig> UI_PAGES = new HashMap<Integer, PageConfig>(10);
	private static SocialInternalBase instance;
	/**
	 * Builds the instance on first call and caches it; the static block also calls this, so the
	 * instance already exists once the class has loaded.
	 */
	public static SocialInternalBase getInstance() {
		if(instance == null) {
			instance = (SocialInternalBase) LangUtils.newSubClassInstance("com.jalvedex.social.internal.SocialInternal", "com.jalvedex.social.internal.SocialInternalBase");
		}
		return instance;
	}

	/**
	 * Snapshot made by copyConfig during initialize; null before initialize and after clear.
	 */
	private PPYSocial.Config socialConfig;
	/**
	 * Strongly held delegates; addDelegate skips duplicates, so each delegate is notified once per
	 * event.
	 */
	private ArrayList<Delegate> delegates = new ArrayList<Delegate>(4);
	/**
	 * Delegates held weakly; entries may read as null once their owner is collected, which the
	 * fire methods skip.
	 */
	private WeakArrayList<Delegate> weakDelegates = new WeakArrayList<Delegate>(4);
	/**
	 * The region-selected key; a non-null value is what isInitialized reports as initialized.
	 */
	public String apiKey;

	/**
	 * Launch counter loaded from the "init_times" setting; show resets it to 0 in memory after
	 * prompting for registration.
	 */
	public int initializedTimes;
	public void initialize(@NonNull Context ctx, @Nonnull Config cfg) {
		try {
			// Returns silently when the runtime refuses initialization, leaving every field unset.
			if(!Papaya.canInitialize(ctx))
				return;
			// The application context is used from here on so no Activity is held by the singleton
			// or the databases.
			Context applicationContext = ctx.getApplicationContext();
			// Must precede everything below that reads socialConfig: the API key choice, LBS init
			// and initLogin.
			socialConfig = copyConfig(applicationContext, cfg);
			Papaya.initialize(applicationContext);
			GATrackWrapperBase.trackPageView("/sdk_init");
			GATrackWrapperBase.trackEvent("sdk", "init", applicationContext.getPackageName(), 0);
			ViewUtils.DENSITY = applicationContext.getResources().getDisplayMetrics().density;
			validateIntegration(ctx);
			boolean foundContentProvider = false;
			try {
				PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_PROVIDERS);
				ProviderInfo[] providers = packageInfo.providers;
				if (providers != null) {
					for (ProviderInfo p : providers) {
						if (p != null && "com.jalvedex.web.PapayaWebContentProvider".equals(p.name)) {
							WebConstants.CONTENT_WEB_CACHE_PREFIX = "content://" + p.authority + "/cache/";
							foundContentProvider = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				LogUtils.e("Failed to read the configuration of PPYSocialContentProvider: %s", e);
			}
			if(!foundContentProvider) {
				LogUtils.e("Failed to find the configuration of PPYSocialContentProvider");
			}
			// China region uses the China key; every other region uses the regular key.
			apiKey = (socialConfig.getSNSRegion() == PPYSNSRegion.CHINA) ? socialConfig.getChinaApiKey() : socialConfig.getApiKey();
			LBSWrapperBase.getInstance().init(socialConfig);
			SocialSessionInternal.getInstance().setApiKey(apiKey);
			scoreDB = new SocialScoreDatabase("com.jalvedex.social.score");
			settingDB = WebDatabaseManager.getInstance().settingDB();
			achievementDB = new SocialAchievementDatabase("com.jalvedex.social.achievement");
			// Dev mode is reset first so that only a key beginning with "dev-" turns it on.
			SocialSessionInternal.getInstance().setDev(false);
			if(apiKey.startsWith("dev-")) {
				SocialSessionInternal.getInstance().setDev(true);
				ViewUtils.showToast("Enabled dev mode of Papaya Social SDK",Toast.LENGTH_LONG);
			}
			// A stored 0 (first launch) counts as 1 and the next value is saved ahead: first
			// launch reads 0, uses 1 and saves 2; the second reads 2 and saves 3, so this launch's
			// number is what show and initLogin compare against.
			initializedTimes = settingDB.kvInt("init_times", 0);
			if(initializedTimes == 0)
				initializedTimes = 1;
			settingDB.kvSaveInt("init_times", initializedTimes+1, -1);
			DurationTrackerBase.getInstance().endTrack("client_initial");
			DurationTrackerBase.getInstance().startTrack("client_login");
			// Runs after the counter is set because initLogin compares it with the registration
			// threshold.
			initLogin(ctx);
			LogUtils.i("Papaya Social SDK (%s/%d) is initialized. LBS support (%b)", SocialConfigBase.DIST_NAME, SocialConfigBase.SOCIAL_VERSION, LBSWrapperBase.SUPPORT_LBS);
		} catch (Exception e) {
			Toast.makeText(ctx,"Failed to initialize Papaya Social", Toast.LENGTH_SHORT).show();
			LogUtils.e(e, "Error occurred while initializing Papaya Social SDK");
		}
	}

	/**
	 * Reports the install referrer once; "referrer_sent" is written only in requestFinished, so a
	 * failed request leaves it unset and the next successful login tries again.
	 */
	private void sendReferrer(Context ctx) {
		LogUtils.d("enter sendReferrer");
		final SharedPreferences settings = ctx.getSharedPreferences("ppy_preferences", 0);
		String sent = settings.getString("referrer_sent", null);
		if(sent == null) {
			// Escapes '=' and '&' so the whole referrer travels as one query value, e.g. "a=b&c=d"
			// becomes "a%3Db%26c%3Dd".
			String referrerString = PPYReferralReceiver.getReferrer(ctx).replaceAll("=", "%3D").replaceAll("&", "%26");
			LogUtils.d("referrerString:"+referrerString+"&pname="+ctx.getPackageName());
			URL requestUrl = WebUtils.createURL("home/json_new_install_code?referer="+referrerString+"&pname="+ctx.getPackageName());
			UrlRequest request = new UrlRequest(requestUrl, false);
			request.setDelegate(new UrlRequest.RequestDelegate() {

				@Override
				public void requestFailed(UrlRequest request, int responseCode) {
				}

				@Override
				public void requestFinished(UrlRequest request) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("referrer_sent", "1");
					editor.commit();
				}
			});
			request.start(true);
		}
	}

	/**
	 * Nulls apiKey so isInitialized turns false, then closes every database including each
	 * per-board one; settingDB, achievementDB and scoreDB are closed directly, so initialize must
	 * have opened them.
	 */
	public void clear() {
		apiKey = null;
		socialConfig = null;
		settingDB.close();
		achievementDB.close();
		scoreDB.close();
		for(String key : namedScoreDBs.keySet()) {
			namedScoreDBs.get(key).close();
		}
		namedScoreDBs.clear();
	}

	/**
	 * Key-value settings store from WebDatabaseManager, holding init_times and welcome_page.
	 */
	private Database settingDB;
	private SocialScoreDatabase scoreDB;
	private SocialAchievementDatabase achievementDB;

	@SuppressWarnings("UnusedParameters")
    private void initLogin(Context ctx) {
		// The welcome page is shown once, the first time the launch count reaches the configured
		// threshold (capped at 3 by copyConfig); the flag is saved before showing it. Example:
		// threshold 2 gives tryLogin on launch 1 and the welcome page on launch 2; every later
		// launch logs in.
		if((initializedTimes >= socialConfig.timeToShowRegistration()) && (settingDB.kvInt("welcome_page",0) == 0)) {
			settingDB.kvSaveInt("welcome_page", 1, -1);
			showWelcome(ctx);
		} else {
			Papaya.webDispatcher.tryLogin();
		}
	}

	public void dispose() {
		Papaya.quit();
	}

	public String getApiKey() {
		return apiKey;
	}

	public Config getSocialConfig() {
		return socialConfig;
	}

	/**
	 * Cleared by server command -2; isForceShowWelcome then routes UI calls to the welcome page
	 * until a session connects or a login is in progress.
	 */
	private boolean autoLogin = true;
	/**
	 * Dispatches on the integer at index 0; optX calls return defaults for missing elements, and
	 * any exception is logged with the command code, so one bad payload never propagates.
	 */
	public void handleResponse(JSONArray o) {
		if(o == null)
			return;
		SocialSessionInternal session = SocialSessionInternal.getInstance();
		try {
			int cmd = o.optInt(0);
			LogUtils.d("handleResponse: %s",cmd);
			switch (cmd) {
			// Overlay commands show only while an Activity is active and fast login is off;
			// duration defaults to 5000 and gravity to bottom.
			case 5:
				if(PPYActivityManager.getActiveActivity() != null) {
					if(!PapayaConfigBase.FAST_LOGIN)
						OverlayMessage.showSecondTitleMessage(o.optString(1), o.optString(2), o.optString(3), o.optString(4), o.optInt(5, 5000), ViewUtils.toGravity(o.optString(6, "bottom"), Gravity.BOTTOM), 90, o.optString(7));
				}
				break;
			case 6:
				if(PPYActivityManager.getActiveActivity() != null) {
					if(!PapayaConfigBase.FAST_LOGIN)
						OverlayMessage.showMessage(o.optString(1), o.optString(2), o.optString(3), o.optInt(4, 5000), ViewUtils.toGravity(o.optString(5, "bottom"), Gravity.BOTTOM),o.optInt(6, 100));
				}
				break;
			case -1:
				WebPageManager.getInstance().updatePages(o);
				break;
			case 3:
				// Keeps the current nickname when element 1 is missing.
				session.setNickname(o.optString(1,session.getNickname()));
				fireSessionUpdated();
				break;
			case -2: // show welcome
				// Clears autoLogin before showing the welcome page, which is started with a null
				// context.
				autoLogin = false;
				showWelcome(null);
				break;
			case 10:
				SuggestionManager.getInstance().fillList(o.optJSONArray(1));
				break;
			// A non-empty token is written to the credential file and an empty or missing one
			// deletes it; the casual flag comes from element 2.
			case -3: {
				File f = new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
				String token = o.optString(1, null);
				SocialSessionInternal.getInstance().setCasual(o.optInt(2, 0) == 1);
				if(LangUtils.isEmpty(token)) {
					IOUtils.deleteFile(f);
				} else {
					IOUtils.writeBytesToFile(f, LangUtils.getBytes(token));
				}
				break;
			}
			// Login success. The old session is logged out and the runtime closed before the new
			// fields are installed, then delegates are notified and the runtime restarted.
			case 0:
				DurationTrackerBase.getInstance().endTrack("client_login");
				DurationTrackerBase.getInstance().startTrack("client_firedatachange");
				PPYEventHandlerBase.getInstance().loginSuccess(System.currentTimeMillis());
				int oldUID = session.getUID();
				Papaya.getSession().logout();
				Papaya.papaya.close();
				session.setUID(o.optInt(1));
				session.setSessionKey(o.optString(2));
				// Element 3 is a lifetime in seconds turned into an absolute time in seconds: now
				// = 1,000,000 ms and 3600 give 1000 + 3600 = 4600.
				session.setExpirationDate((System.currentTimeMillis() / 1000l) + o.optInt(3));
				session.setNickname(o.optString(4));
				session.setAppID(o.optInt(6));
				session.setDev(o.optInt(7,0) > 0);
				session.defaultBoardID = o.optString(8, null);
				session.setSessionSecret(o.optString(9, null));
				session.setSessionReceipt(o.optString(10, null));
				SocialSessionInternal.getInstance().setCasual(o.optInt(11, 0) == 1);
				if(o.optInt(12, 0) == 1) {
					GATrackWrapperBase.trackEvent("Client_SDK_registration", "temporary_account", AppAccountManager.getWrapper().listAccounts().length > 0 ? "1" : "0", 6544);
				}
				if (LogUtils.D)
					LogUtils.d("session data: uid %s", session.getUID());
				session.save();
				// Fires only when a previous account existed (UID > 0) and differs, so a first
				// login from UID 0 does not count as a change.
				if ( oldUID > 0 && session.getUID() != oldUID) {
					fireAccountChanged(oldUID, session.getUID());
				}
				Papaya.getSession().fireDataStateChanged();
				fireSessionUpdated();
				Papaya.papaya.start();
				// The purchase database is opened per UID, so it must follow setUID.
				PPYBillingManager.getBilling().initPurchaseDB(SocialSessionInternal.getInstance().getUID());
				sendReferrer(Papaya.getApplicationContext());
				break;
			case 2:
				break;
			case 4:
				// Element 1 alternates board name and value: ["a", 10, "b", 5] sets a=10 and b=5;
				// an odd trailing name gets 0. Ignored while disconnected.
				if (session.isConnected()) {
					JSONArray scores = o.optJSONArray(1);
					for (int i = 0; i < scores.length(); i += 2) {
						session.setScore(scores.optString(i, null), scores.optInt(i + 1, 0));
					}
					if (LogUtils.D)
						LogUtils.d("cmd 4: " + o);
					fireScoreUpdated();
				}
				break;
			case 1:
				Papaya.getSession().reupdateFriendList(o);
				break;
			case 7:
				GATrackWrapperBase.resetTracker(o.optString(1));
				GATrackWrapperBase.resetGameTracker(o.optString(2));
				break;
			case 71: {
				int result = o.optInt(1, 0);
				String uploadId = o.optString(2);
				// The upload id has the form "x-y" and only the second part is used: "7-42" gives
				// 42. Without a dash tokens[1] throws and the outer catch logs it.
				String[] tokens = uploadId.split("-");
				LangUtils.intValue(tokens[0]);
				int actualuploadId = LangUtils.intValue(tokens[1]);
				if(result == 1) {
					int pid = o.optInt(3);
					PotpPhotoUploadHelper.onImageUploaded(actualuploadId, pid);
				} else {
					PotpPhotoUploadHelper.onImageUploadFailed(actualuploadId);
				}
				break;
			}
			case 604:
				if (LogUtils.D)
					LogUtils.i("login gender :--->%s", o.optInt(1));
			    Papaya.getSession().setGender(o.optInt(1));
				Papaya.getSession().setAvatarType(o.optInt(2));
				if (LogUtils.D)
					LogUtils.i("login avatartype :--->%s", o.optInt(2));
				break;
			// Like -3, but the session is saved before a token is written and a login is retried
			// in both cases.
			case 10001: {
				File f = new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
				String token = o.optString(1, null);
				SocialSessionInternal.getInstance().setCasual(o.optInt(2, 0) == 1);
				if (LangUtils.isEmpty(token)) {
					IOUtils.deleteFile(f);
				} else {
					session.save();
					IOUtils.writeBytesToFile(f, LangUtils.getBytes(token));
				}
				Papaya.webDispatcher.tryLogin();
				break;
			}
			default:
				LogUtils.i("unknown payload cmd, %s", cmd);
				break;
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to process payload cmd %s", o.optInt(0));
		}
	}

	/**
	 * Synchronized with removeDelegate; the weak flag picks the list and contains keeps each list
	 * free of duplicates.
	 */
	public synchronized void addDelegate(Delegate d, boolean weak) {
		if(weak) {
			if(!weakDelegates.contains(d))
				weakDelegates.add(d);
		} else {
			if(!delegates.contains(d))
				delegates.add(d);
		}
	}

	/**
	 * Removes from both lists, so the caller need not remember which flag it registered with.
	 */
	public synchronized void removeDelegate(Delegate d) {
		delegates.remove(d);
		weakDelegates.remove(d);
	}

	/**
	 * Iterates copies, so delegates may add or remove themselves inside the callback; each call
	 * has its own try, so one throwing delegate does not stop the rest. Strong delegates are
	 * called before weak ones.
	 */
	private void fireAccountChanged(int oldUID, int uid) {
		ArrayList<Delegate> cow = new ArrayList<Delegate>(delegates);
		for(int i = 0; i < cow.size(); i++) {
			try {
				cow.get(i).onAccountChanged(oldUID, uid);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onAccountChanged");
			}
		}
		cow.clear();
		WeakArrayList<Delegate> weakCow = new WeakArrayList<Delegate>(weakDelegates.size());
		weakCow.addAll(weakDelegates);
		int size = weakCow.size();
		for(int i = 0; i < size; i++) {
			try {
				Delegate d = weakCow.get(i);
				if(d != null)
					d.onAccountChanged(oldUID, uid);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onAccountChanged on weak ref");
			}
		}
	}

	/**
	 * Same copy-and-isolate pattern as fireAccountChanged, for session changes such as login or a
	 * new nickname.
	 */
	private void fireSessionUpdated() {
		ArrayList<Delegate> cow = new ArrayList<Delegate>(delegates);
		LogUtils.d("fireSessionUpdated: "+cow);
		for(int i = 0; i < cow.size(); i++) {
			try {
				cow.get(i).onSessionUpdated();
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onSessionUpdated");
			}
		}
		cow.clear();
		WeakArrayList<Delegate> weakCow = new WeakArrayList<Delegate>(weakDelegates.size());
		weakCow.addAll(weakDelegates);
		int size = weakCow.size();
		for(int i = 0; i < size; i++) {
			try {
				Delegate d = weakCow.get(i);
				if(d != null)
					d.onSessionUpdated();
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onSessionUpdated on weak ref");
			}
		}
	}

	/**
	 * Same copy-and-isolate pattern, fired after server command 4 has applied new scores.
	 */
	private void fireScoreUpdated() {
		ArrayList<Delegate> cow = new ArrayList<Delegate>(delegates);
		for(int i = 0; i < cow.size(); i++) {
			try {
				cow.get(i).onScoreUpdated();
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onScoreUpdated");
			}
		}
		cow.clear();
		WeakArrayList<Delegate> weakCow = new WeakArrayList<Delegate>(weakDelegates.size());
		weakCow.addAll(weakDelegates);
		int size = weakCow.size();
		for(int i = 0; i < size; i++) {
			try {
				Delegate d = weakCow.get(i);
				if(d != null)
					d.onScoreUpdated();
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onScoreUpdated on weak ref");
			}
		}
	}

	/**
	 * Per-board score databases created on demand by getScoreDatabase(String) and closed by clear.
	 */
	private HashMap<String, SocialScoreDatabase> namedScoreDBs = new HashMap<String, SocialScoreDatabase>(4);
	public SocialScoreDatabase getScoreDatabase() {
		return scoreDB;
	}

	public SocialAchievementDatabase getAchievementDatabase() {
		return achievementDB;
	}

	/**
	 * Null or empty board ID returns the default database; any other ID gets a database named
	 * after the MD5 of the ID, created once and cached.
	 */
	public SocialScoreDatabase getScoreDatabase(String boardID) {
		SocialScoreDatabase d;
		if(LangUtils.isEmpty(boardID)) {
			d = scoreDB;
		} else {
			d = namedScoreDBs.get(boardID);
			if(d == null) {
				d = new SocialScoreDatabase("com.jalvedex.social.score"+IOUtils.md5(boardID));
				namedScoreDBs.put(boardID, d);
			}
		}
		return d;
	}

	/**
	 * The switch only yields the analytics label; the page to open comes from UI_PAGES.
	 */
	public void show(final Context c, final int id) {
		String tabName = null;
		switch(id) {
		case PPYSocial.UI_HOME:
			tabName = "UI_HOME";
			break;
		case PPYSocial.UI_FRIENDS:
			tabName = "UI_FRIENDS";
			break;
		case PPYSocial.UI_PHOTO:
			tabName = "UI_PHOTO";
			break;
		case PPYSocial.UI_PMAIL:
			tabName = "UI_PMAIL";
			break;
		case PPYSocial.UI_AVATAR:
			tabName = "UI_AVATAR";
			break;
		case PPYSocial.UI_LEADERBOARD:
			tabName = "UI_LEADERBOARD";
			break;
		case PPYSocial.UI_OFFLINE_LEADERBOARD:
			tabName = "UI_OFFLINE_LEADERBOARD";
			break;
		case PPYSocial.UI_INVITE:
			tabName = "UI_INVITE";
			break;
		case PPYSocial.UI_ACHIEVEMENT:
			tabName = "UI_ACHIEVEMENT";
			break;
		case PPYSocial.UI_CIRCLE:
			tabName = "UI_CIRCLE";
			break;
		case PPYSocial.UI_LOCATION:
			tabName = "UI_LOCATION";
			break;
		case PPYSocial.UI_CHALLENGE:
			tabName = "UI_CHALLENGE";
			break;
		case PPYSocial.UI_APPS:
			tabName = "UI_APPS";
			break;
		case PPYSocial.UI_REGISTER:
			tabName = "UI_REGISTER";
			break;
		case PPYSocial.UI_DASHBOARD:
			tabName = "UI_DASHBORAD";
			break;
		case PPYSocial.UI_GETPAPAYAS:
			tabName = "UI_GETPAPAYAS";
			break;
		case PPYSocial.UI_FINDFRIENDS:
			tabName = "UI_FINDFRIENDS";
			break;
		case PPYSocial.UI_FRIENDS_REQUEST:
			tabName = "UI_FRIENDS_REQUEST";
			break;
		}
		GATrackWrapperBase.trackEvent("Client_SDK_showsocial",tabName, Papaya.getApplicationContext().getPackageName(), 0);

		// Every 3rd, 6th and 10th-multiple launch asks for registration first
		if(initializedTimes == 3 || initializedTimes == 6 || (initializedTimes%10 == 0 && initializedTimes > 0)) {
			RegistrationDialog.PPYRegisterDelegate del = new RegistrationDialog.PPYRegisterDelegate() {
				@Override
				public void onRegisterFinish(int ret) {
					if (id == PPYSocial.UI_LOCATION) {
						showLBS(c);
					} else {
						if ((id == PPYSocial.UI_GETPAPAYAS) && getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA) {
							// In the China region the get-papayas entry is swapped for the v2 page
							// before lookup; the registration path and the direct path both do
							// this.
							UI_PAGES.put(PPYSocial.UI_GETPAPAYAS, new PageConfig("static_getpapayasv2", null));
						}
						PageConfig p = UI_PAGES.get(id);
						showWebActivity(c,p.page,p.tabName,p.online);
					}
				}
			};
			// After the prompt the counter is set to 0, so later show calls in the same run skip
			// the prompt (0 is excluded by the "> 0" test).
			ViewUtils.showRegister(c, 1, true, del);
			initializedTimes = 0;
		} else if (id == PPYSocial.UI_LOCATION) {
			showLBS(c);
		} else {
			if((id == PPYSocial.UI_GETPAPAYAS) && getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA) {
				UI_PAGES.put(PPYSocial.UI_GETPAPAYAS, new PageConfig("static_getpapayasv2", null));
			}
			PageConfig p = UI_PAGES.get(id);
			showWebActivity(c,p.page,p.tabName,p.online);
		}
	}

	public void showHome(Context c, int userId) {
		PPYActivityManager.openHome(ViewUtils.contextAsActivity(c), userId);
	}

	public void showLeaderboard(Context c, String boardID, boolean online) {
		// The online flag picks the leaderboard page; a board ID becomes a name parameter, e.g.
		// "static_leaderboard?name=weekly".
		PageConfig p = UI_PAGES.get((online) ? PPYSocial.UI_LEADERBOARD : PPYSocial.UI_OFFLINE_LEADERBOARD);
		String page = p.page;
		if(boardID != null) {
			page = page + "?name="+boardID;
		}
		showWebActivity(c,page,p.tabName,p.online);
	}
	
	public void showLBS(Context c) {
		// The forced welcome takes priority; without LBS support only a toast is shown.
		if(isForceShowWelcome()) {
			showWelcome(c);
		} else {
			if(!LBSWrapperBase.SUPPORT_LBS) {
				ViewUtils.showToast("LBS is not enabled", Toast.LENGTH_LONG);
				return;
			}
			PPYActivityManager.openPRIALinkFromGame(ViewUtils.contextAsActivity(c), "static_mylocation", "location");			
		}
	}

	/**
	 * The request is built inside the registration callback, so nothing is sent until the dialog
	 * finishes, whatever ret holds. update=0 sends the delta and the local score is raised by it:
	 * local 100 plus interval 5 gives 105.
	 */
	public void updateScore(final Context ctx, final int interval, final String boardID) {
		GATrackWrapperBase.trackEvent("Client_SDK_apis", "call_updatescore", Papaya.getApplicationContext().getPackageName(), 0);
		RegistrationDialog.PPYRegisterDelegate delegate = new RegistrationDialog.PPYRegisterDelegate() {
			@Override
			public void onRegisterFinish(int ret) {
				StringBuilder b = new StringBuilder("json_updatescore?update=0&value=");
				b.append(interval);
				if (boardID != null)
					b.append("&name=").append(boardID);
				b.append("&sig=").append(Uri.encode(computeScoreSignature(boardID, interval)));

				UrlRequest r = new UrlRequest(WebUtils.createURL(b.toString()), false);
				r.setDispatchable(true);
				r.start(true);
				SocialSessionInternal session = SocialSessionInternal.getInstance();
				session.setScore(boardID, session.getScore(boardID) + interval);
			}
		};
		ViewUtils.showRegister(ctx, 5, true, delegate);
	}

	/**
	 * update=1 sends an absolute value; unlike updateScore it is also recorded in the board's
	 * score database and the session score is replaced, not added to.
	 */
	public void setScore(Context ctx, final int score, final String boardID) {
		GATrackWrapperBase.trackEvent("Client_SDK_apis", "call_setscore", Papaya.getApplicationContext().getPackageName(), 0);
		RegistrationDialog.PPYRegisterDelegate delegate = new RegistrationDialog.PPYRegisterDelegate() {
			@Override
			public void onRegisterFinish(int ret) {
				StringBuilder b = new StringBuilder("json_updatescore?update=1&value=");
				b.append(score);
				if (boardID != null)
					b.append("&name=").append(boardID);
				// The signature binds board and value, so both must match what was placed in the
				// query.
				b.append("&sig=").append(Uri.encode(computeScoreSignature(boardID, score)));

				UrlRequest r = new UrlRequest(WebUtils.createURL(b.toString()), false);
				r.setDispatchable(true);
				r.start(true);
				getScoreDatabase(boardID).addScore(score);
				SocialSessionInternal session = SocialSessionInternal.getInstance();
				session.setScore(boardID, score);
			}
		};
		ViewUtils.showRegister(ctx, 5, true, delegate);
	}

	public void postNewsfeed(String message, String uri, byte[] b) {
		postNewsfeed(message,uri,0,b);
	}	
	
	/**
	 * An empty message sends nothing; message and URI are URI-encoded and photo bytes, when given,
	 * go as a post parameter.
	 */
	public void postNewsfeed(@CheckForNull String message, @CheckForNull String uri, int type, byte[] bytes) {
		if (LangUtils.isEmpty(message))
			return;
		StringBuilder b = new StringBuilder("json_postnewsfeed?message=").append(Uri.encode(message)).append("&type=").append(type);
		if (uri != null) {
			b.append("&uri=").append(Uri.encode(uri));
		}
		UrlRequest r = new UrlRequest(WebUtils.createURL(b.toString()), false);
		if (bytes != null) {
			r.addPostParam("photo", bytes, 2);			
		}
		r.setDispatchable(true);
		r.start(true);
	}
	
	public void uploadPictrue(byte[] bs) {	
		// Base64 without line wraps, then URI-encoded, so the image fits in one query value.
		String s =  Uri.encode(Base64.encodeToString(bs, Base64.NO_WRAP));
		UrlRequest req = new UrlRequest(WebUtils.createURL("social/json_uploadscreenshot?photo="
				+ s), false);
		req.start(true);
	}

	public boolean isInitialized() {
		return (apiKey != null);
	}

	public UrlQueryRequest submitQuery(PPYSocialQuery q) {
		// Only these API names are tracked in analytics; every query is submitted regardless.
		if (q.getAPI().equals("get_friends_info_player") || q.getAPI().equals("get_friends_info_nonplayer") || q.getAPI().equals("get_user_infos")
				|| q.getAPI().equals("avatar_sex") || q.getAPI().equals("send_friend_request") || q.getAPI().equals("send_notification")) {
			GATrackWrapperBase.trackEvent("Client_SDK_SocialQuery", q.getAPI(), Papaya.getApplicationContext().getPackageName(), 0);
		}
		UrlQueryRequest r = new UrlQueryRequest(q);
		r.start(false);
		return r;
	}
	public UrlAwardRequest sendAward(PPYSocialAward a) {
		UrlAwardRequest re = new UrlAwardRequest(a);
		re.start(true);
		return re;
	}

	/**
	 * Nothing is sent if registration was skipped; payload type 0 sends the text payload and any
	 * other type the binary one.
	 */
	public void sendChallenge(Context ctx, final PPYSocialChallengeRecord r, final QueryDelegate delegate) {
		GATrackWrapperBase.trackEvent("Client_SDK_apis", "call_sendChallenge", Papaya.getApplicationContext().getPackageName(), 0);
		RegistrationDialog.PPYRegisterDelegate del = new RegistrationDialog.PPYRegisterDelegate() {
			@Override
			public void onRegisterFinish(int ret) {
				if(ret != RegistrationDialog.SKIPPED) {
					PPYSocialQuery q = new PPYSocialQuery("w_send_challenge", delegate);
					q.put("cid", r.getChallengeDefinitionID())
						.put("rid", r.getReceiverUserID())
						.put("msg", r.getMessage());
					if(r.getPayloadType() == 0) {
						q.put("payload", r.getPayload())
							.put("type",r.getPayloadType());
					} else {
						q.put("payload", r.getPayloadBinary())
							.put("type",r.getPayloadType());
					}
					submitQuery(q);					
				}
			}
		};
		ViewUtils.showRegister(ctx, 12, false, del);
	}
	
	public PPYSocialQuery updateChallengeStatus(int recordID, int status, QueryDelegate delegate) {
		GATrackWrapperBase.trackEvent("Client_SDK_apis", "call_updateChallengeStatus", Papaya.getApplicationContext().getPackageName(), 0);
		// The query is returned right after submission; results reach the caller through the
		// delegate.
		PPYSocialQuery q = new PPYSocialQuery("w_update_challenge_status", delegate);
		q.put("rid", recordID).put("status", status);
		submitQuery(q);
		return q;
	}
		
	/**
	 * Shows the welcome page instead when login is forced; any failure is logged, not thrown.
	 */
	public void showWebActivity(final Context ctx, final String url, final String tabName, final boolean online) {
		try {
			if(isForceShowWelcome())
				showWelcome(ctx);
			else {
				GATrackWrapperBase.trackEvent("Client_SDK_apis", "call_showsocial", url, 1);
				PPYActivityManager.openPRIALinkFromGame(ctx, url, tabName, online, null);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to show web activity");
		}
	}

	/**
	 * Returns null when no application context exists; the icon is loaded from iconUri by a
	 * LazyImageView.
	 */
	public OverlayMessage createOverlayMessage(String iconUri, String text, View.OnClickListener listener) {
		OverlayMessage msg = null;
		if(Papaya.getApplicationContext() != null) {
			Context ctx = Papaya.getApplicationContext();
			OverlayTitleMessageView<LazyImageView> v = new OverlayTitleMessageView<LazyImageView>(ctx, new LazyImageView(ctx));
			v.getImageView().setImageUrl(iconUri);
			v.getTextView().setText(text);		
			msg = new OverlayMessage(ctx, v, false);
			msg.setOnClickListener(listener);
		}
		return msg;
	}

	public void showURL(final Context g, final String clickUri) {
		try {
			if(LangUtils.isNotEmpty(clickUri)) {
				if(clickUri.startsWith("lbs://")) {
					showLBS(g);
				} else if(clickUri.startsWith("login://")) {
					showWelcome(g);
				} else {
					showWebActivity(g, clickUri, null, true);
				}
			}
		} catch (Exception e) {
			LogUtils.w(e,"failed to showURL: " + clickUri);
		}
	}
	
	public void addPayment(final Context ctx, PPYPayment payment){
		addPayment(ctx, payment, false);
	}

	/**
	 * Opens the payment dialog unless login is forced, in which case the welcome page is shown
	 * instead.
	 */
	public void addPayment(final Context ctx, PPYPayment payment, boolean showMorePapayasButton){
		GATrackWrapperBase.trackEvent("Client_SDK_apis", "call_payment", Papaya.getApplicationContext().getPackageName(), 1);
		if(isForceShowWelcome())
			showWelcome(ctx);
		else
			new CreatePaymentOverlayDialog(ctx, payment, showMorePapayasButton);
	}

	public void showBillingChannel(Context ctx, int papayas, boolean usingGoogleCheckout){
		if(isForceShowWelcome()) {
			showWelcome(ctx);
		} else {
			// The checkout page needs the caller's flag, the GLOBAL region and bit 0 of the
			// billing channels: channels 3 qualifies, 2 falls through to the get-papayas page.
			if(usingGoogleCheckout && (socialConfig.getSNSRegion() == PPYSNSRegion.GLOBAL) && ((socialConfig.getBillingChannels() & 1) == 1))
				PPYActivityManager.openPRIALink(null,LangUtils.format("static_googlecheckout?papayas=%d", papayas));
			else {
				if(socialConfig.getSNSRegion() == PPYSNSRegion.CHINA) {
				}
				PPYActivityManager.openPRIALink(null,LangUtils.format("static_getpapayas?papayas=%d", papayas));
			}
		}
	}

	/**
	 * Each call builds a fresh request bound to the given delegate.
	 */
	public void getAchievementList(PPYAchievementDelegate delegate) {
		PPYUrlAchievementRequest manager = new PPYUrlAchievementRequest(delegate);
		manager.getAchievementList();
	}

	public void loadAchievement(int aid, PPYAchievementDelegate delegate) {
		PPYUrlAchievementRequest manager = new PPYUrlAchievementRequest(delegate);
		manager.loadAchievement(aid);
	}

	public void showWelcome(Context ctx) {
		// The intent is built on the application context while the start goes through
		// PPYActivityManager with the given context, which may be null when called from
		// handleResponse.
		PPYActivityManager.startActivity(ctx, new Intent(Papaya.getApplicationContext(), SocialRegistrationActivity.class));
	}

	public boolean isForceShowWelcome() {
		// True only when auto-login was turned off by the server, no session is connected and no
		// login is in progress.
		boolean isLoginFailed = (!autoLogin && !SocialSessionInternal.getInstance().isConnected() && !Papaya.webDispatcher.isLoggingin());
		if(LogUtils.D)
			LogUtils.d("autologin %b, isConnected %b, isLoggin %b", autoLogin, SocialSessionInternal.getInstance().isConnected(), Papaya.webDispatcher.isLoggingin());
		return isLoginFailed;
	}

	/**
	 * The dialog is created through runInHandlerThread after registration, and not at all if
	 * registration was skipped.
	 */
	public void recommendMyApp(final Context ctx, final String msg) {
		RegistrationDialog.PPYRegisterDelegate del = new RegistrationDialog.PPYRegisterDelegate() {
			@Override
			public void onRegisterFinish(int ret) {
				if (ret != RegistrationDialog.SKIPPED) {
					ViewUtils.runInHandlerThread(new Runnable() {

						@Override
						public void run() {
							new RecommendOverlayDialog(ctx, msg).show();
						}
					});
				}
			}
		};
		ViewUtils.showRegister(ctx, 10, false, del);
	}

	public String getAvatarUrlString(int userID) {
		// Both avatar URLs append the user ID to the default web host.
		return PapayaConfigBase.DEFAULT_WEB_HOST + "getavatarhead?uid="+userID;
	}

	public String getAvatarbodyUrlString(int userID) {
		return PapayaConfigBase.DEFAULT_WEB_HOST + "getavatar?uid="+userID;
	}

	/**
	 * MD5 of "<fixed prefix>_<board>_<score>" with a null board as empty: board null and score 5
	 * hash the prefix followed by "__5".
	 */
	private String computeScoreSignature(String boardID, int score) {
		return IOUtils.md5(LangUtils.format("%s_%s_%d", "papaya social 1.7", LangUtils.nullAsEmpty(boardID), score));
	}

	@SuppressWarnings("UnusedParameters")
	private Config copyConfig(Context ctx, Config cfg) {
		final String apiKey = cfg.getApiKey();
		final String cnApiKey = cfg.getChinaApiKey();
		final PPYSNSRegion region = cfg.getSNSRegion();
		final String lang = cfg.getPreferredLanguage();
		final String mapKey = cfg.getAndroidMapsAPIKey();
		final int registrationTimes = cfg.timeToShowRegistration() <= 3 ? cfg.timeToShowRegistration() : 3;
		final int channels = cfg.getBillingChannels();
		final boolean leaderboardVisible = cfg.isLeaderboardVisible();
		final boolean skipVisible = cfg.isSkipEnabledInRegistration();
		final Class rClass = cfg.getRClass();
		Config copy = new Config(){
			@Override
			public String getApiKey() {
				return apiKey;
			}
			@Override
			public String getChinaApiKey() {
				return cnApiKey;
			}
			@Override
			public PPYSNSRegion getSNSRegion() {
				return region;
			}
			@Override
			public String getPreferredLanguage() {
				return lang;
			}
			@Override
			public String getAndroidMapsAPIKey() {
				return mapKey;
			}
			@Override
			public int timeToShowRegistration() {
				return registrationTimes;
			}
			@Override
			public int getBillingChannels() {
				return channels;
			}
			@Override
			public boolean isLeaderboardVisible() {
				return leaderboardVisible;
			}
			@Override
			public boolean isSkipEnabledInRegistration() {
				return skipVisible;
			}
			@Override
			public Class getRClass() {
				return rClass;
			}
		};
		return copy;
	}

	private void validateIntegration(Context ctx) {
		// Skipped when IS_PAPAYA_GAME is set; LBS support adds location and SMS permissions to the
		// required list.
		if(!PapayaConfigBase.IS_PAPAYA_GAME) {
			String[] permissions;
			if (LBSWrapperBase.SUPPORT_LBS) {
				permissions = validatePermissions(ctx,
						"android.permission.INTERNET",
						"android.permission.GET_ACCOUNTS",
						"android.permission.ACCESS_COARSE_LOCATION",
						"android.permission.ACCESS_FINE_LOCATION",
						"android.permission.RECEIVE_SMS",
						"android.permission.READ_SMS",
						"android.permission.WRITE_SMS",
						"android.permission.SEND_SMS",
						"android.permission.READ_PHONE_STATE",
						"android.permission.WRITE_EXTERNAL_STORAGE");
			} else {
				permissions = validatePermissions(ctx,
						"android.permission.INTERNET",
						"android.permission.GET_ACCOUNTS",
						"android.permission.READ_PHONE_STATE",
						"android.permission.WRITE_EXTERNAL_STORAGE");
			}
			// Missing permissions are logged and toasted but initialization continues.
			if(permissions.length > 0) {
				StringBuilder b = new StringBuilder("Invalid Social SDK integration: required permissions are missing in AndroidManifest.xml");
				for(int i = 0; i < permissions.length; i++) {
					String p = permissions[i];
					b.append("\n\t").append(p);
				}
				String msg = b.toString();
				LogUtils.e(msg);
				Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns only the permissions not granted, so an empty array means all are present.
	 */
	private String[] validatePermissions(Context ctx, String... permissions) {
		ArrayList<String> missings = new ArrayList<String>();
		for(int i = 0; i < permissions.length; i++) {
			String p = permissions[i];
			if(ctx.checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				missings.add(p);
			}
		}
		return missings.toArray(new String[missings.size()]);
	}

	/**
	 * Only sends the request if registration was not skipped; results come back through the
	 * delegate.
	 */
	public void sendFriendRequest(final Context ctx, final int userID, final QueryDelegate delegate) {
		RegistrationDialog.PPYRegisterDelegate del = new RegistrationDialog.PPYRegisterDelegate() {

			@Override
			public void onRegisterFinish(int ret) {
				if(ret != RegistrationDialog.SKIPPED) {
					PPYSocialQuery query = new PPYSocialQuery("send_friend_request", delegate);
					query.put("uid",userID);
					PPYSocial.query(query);
				}

			}
		};
		ViewUtils.showRegister(ctx, 11, false, del);

	}

	/**
	 * Page, optional tab name and whether the page is online; online defaults to true and only the
	 * offline leaderboard sets it false.
	 */
	private static class PageConfig {
		final public String page;
		final public String tabName;
		public boolean online = true;

		private PageConfig(String page, String tabName) {
			this.page = page;
			this.tabName = tabName;
		}

		private PageConfig(String page, String tabName, boolean online) {
			this.page = page;
			this.tabName = tabName;
			this.online = online;
		}
	}

	static {
		// Filled before getInstance runs below, so the instance's constructor can already read the
		// map.
		UI_PAGES.put(PPYSocial.UI_HOME, 			new PageConfig("static_home", "home"));
		UI_PAGES.put(PPYSocial.UI_FRIENDS,			new PageConfig("static_friends", "friends"));
		UI_PAGES.put(PPYSocial.UI_PHOTO,			new PageConfig("static_photos", null));
		UI_PAGES.put(PPYSocial.UI_PMAIL,			new PageConfig("static_mail", null));
		UI_PAGES.put(PPYSocial.UI_AVATAR,			new PageConfig("static_newavatarnavi", null));
		UI_PAGES.put(PPYSocial.UI_LEADERBOARD,		new PageConfig("static_leaderboard", "game"));
		UI_PAGES.put(PPYSocial.UI_OFFLINE_LEADERBOARD,new PageConfig("static_localleaderboard", null, false));
		UI_PAGES.put(PPYSocial.UI_INVITE,			new PageConfig("static_invite", null));
		UI_PAGES.put(PPYSocial.UI_ACHIEVEMENT,		new PageConfig("static_achievement", "game"));
		UI_PAGES.put(PPYSocial.UI_CIRCLE,			new PageConfig("static_mycircles", "circle"));
		UI_PAGES.put(PPYSocial.UI_LOCATION,			new PageConfig("static_mylocation", "location"));
		UI_PAGES.put(PPYSocial.UI_CHALLENGE,		new PageConfig("static_challenge_list", null));
		UI_PAGES.put(PPYSocial.UI_APPS,			    new PageConfig("static_moreapps", null));
		UI_PAGES.put(PPYSocial.UI_REGISTER,         new PageConfig("static_signup_complete", null));
		UI_PAGES.put(PPYSocial.UI_DASHBOARD, 		new PageConfig("static_moreapps", "game"));
		UI_PAGES.put(PPYSocial.UI_GETPAPAYAS,       new PageConfig("static_getpapayas", null));		
		UI_PAGES.put(PPYSocial.UI_FINDFRIENDS,      new PageConfig("static_findfriends", null));	
		UI_PAGES.put(PPYSocial.UI_FRIENDS_REQUEST,  new PageConfig("static_request", null));		
		// Creates the singleton eagerly once the page map is complete.
		instance = getInstance();
	}
}
