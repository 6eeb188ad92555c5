/*
 * Runs the avatar dressing screen in one of three modes: editing the user's own avatar, viewing a
 * friend's, or trying the other gender. onCreate parses the intent, either sends the user to
 * AvatarInitActivity first or calls initViews, which builds the layout and then loads categories
 * from cache, bundle or built-in defaults before asking the server. Category replies chain into a
 * dressed-avatar load, and both results live in the AvatarCategoryManager and Avatar singletons
 * that the grid, tab widget and AvatarView read. Item lists come back from PPYAvatarTabWidget into
 * the grid adapter, and tapping an item wears it and swaps the bottom panel. onPause, switchGender
 * and the back key snapshot or save the outfit to the web cache so a later local load can restore
 * it.
 */
package com.jalvedex.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.avatar.model.Avatar;
import com.jalvedex.avatar.model.AvatarCategory;
import com.jalvedex.avatar.model.AvatarCategory.WishListCategory;
import com.jalvedex.avatar.model.AvatarCategoryManager;
import com.jalvedex.avatar.model.AvatarItem;
import com.jalvedex.avatar.ui.widget.AvatarView;
import com.jalvedex.avatar.ui.widget.CloseButtonCustomDialogBuilder;
import com.jalvedex.avatar.ui.widget.FriendPickActivity;
import com.jalvedex.avatar.ui.widget.PPYAvatarTabWidget;
import com.jalvedex.avatar.ui.widget.PPYFriendsWishListWidget;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.ImageVersion;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.chat.UserCard;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.TransparentMaskView;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.PhotoHelper;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebViewController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the screen, the activity is its own delegate for the tab widget's item-list
 * requests, the embedded web page, photo saving, image versions, category switches and pushed
 * server commands. Each kind of server reply gets its own inner delegate object, created in
 * createViews, so replies never share a callback.
 */
public class AvatarActivity extends Activity
		implements
			UrlRequest.RequestDelegate,
			PPYAvatarTabWidget.AvatarItemListRequestDelegate,
			WebViewController.PageDelegate,
			PhotoHelper.Delegate,
			ImageVersion.Delegate,
			PPYAvatarTabWidget.CategorySwitchListener,
			CmdHandler {
	/**
	 * API paths here are relative and turned into full URLs by WebUtils.createURL; several are
	 * also reused, with OLD_API appended, as web-cache keys.
	 */
	static final String AVATAR_CATEGORY_API = "avatar/json_tnavatar_categories"; // my
	static final String AVATAR_DRESSED_API = "avatar/json_tnavatar_dressed";
	/**
	 * Cache key stem for the snapshot of the user's own outfit taken by saveCurrentAvatar;
	 * initDressedAvatarFromLocal reads it back once init is true, and the back key deletes it.
	 */
	private static final String AVATAR_DRESSED_API_PREV = "avatar/json_friend_tnavatar_dressed_prev";

	static final String AVATAR_FRIEND_DRESSED_API = "avatar/json_friend_tnavatar_dressed";
	static final String AVATAR_FRIEND_CATEGORY_API = "avatar/json_tnavatar_friend_categories"; // Others
	static final String AVATAR_OPPSITE_SEX_DRESSED_API = "avatar/json_tnavatar_default_items";
	static final String AVATAR_OPPSITE_SEX_CATEGORY_API = "avatar/json_tnavatar_sexchanged_categories";
	static final String AVATAR_SAVE_API = "avatar/json_tnsave";
	static final String AVATAR_SAVE_TO_ALBUM_API = "avatar/json_tnsavetoalbum";
	public static final String AVATAR_FRIEND_ITEMS_API = "avatar/json_tnavatar_friend_items";
	public static final String AVATAR_FRIEND_WISHLIST_API = "avatar/json_tnfriendwish_list";
	public static final String AVATAR_SEXCHANGED_ITEMS_API = "avatar/json_tnavatar_sexchanged_items";
	public static final String AVATAR_ITEMS_API = "avatar/json_tnavatar_items";
	public static final String AVATAR_COMMENT_API = "avatar/json_tncommentavatar";
	public static final String AVATAR_GIFT_SENDER_API = "avatar/json_getgift_sender";
	/**
	 * Suffix added to API paths to build web-cache keys; the request URLs sent to the server never
	 * carry it, only the save-file and lookup keys do.
	 */
	public static final String OLD_API = "__old";
	/**
	 * Query parameter names for item requests, exposed for other classes to build item URLs.
	 */
	public static final String AVATAR_ITEMS_PARA_CID = "cid";
	public static final String AVATAR_ITEMS_PARA_GENDER = "gender";
	/**
	 * Event category and action names handed to GATrackWrapperBase.trackEvent throughout this
	 * class.
	 */
	public static final String AVATAR_GA_CATEGORY = "NativeAvatar";
	public static final String AVATAR_GA_ACTION_ADD_WISHLIST = "AddToWishList";
	public static final String AVATAR_GA_ACTION_BUY = "Buy";
	public static final String AVATAR_GA_ACTION_BUYALL = "BuyAll";
	public static final String AVATAR_GA_ACTION_BUY_PAPAYAS = "BuyWithPapayas";
	public static final String AVATAR_GA_ACTION_BUY_PIPS = "BuyWithPips";
	public static final String AVATAR_GA_ACTION_SAVE_TO_ALBUM = "SaveToAlbum";
	public static final String AVATAR_GA_ACTION_SENDGIFT = "SendGift";
	public static final String AVATAR_GA_ACTION_SWITCH_GENDER = "SwitchGender";
	public static final String AVATAR_GA_ACTION_TRYCATEGORY = "try_category";
	public static final String AVATAR_GA_ACTION_TRYITEM = "try_item";
	public static final String AVATAR_GA_ACTION_VIEW_WISHLIST = "ViewWishList";
	/**
	 * Timeouts in milliseconds: 10 s for save, album and similar short requests, 30 s for the
	 * category and dressed-avatar loads.
	 */
	public static final int TIMEOUT = 10000;
	public static final int TIMEOUT_L = 30000;
	protected WebViewController controller;
	/**
	 * Formatted with a gift sender's id and opened when the sender name in the gift panel is
	 * tapped.
	 */
	static final String AVATAR_USER_HOME_URL = "static_user_home?uid=%d&notop=1";
	/**
	 * Page loaded by the WebViewController; its page callbacks below drive the wish-count
	 * JavaScript calls.
	 */
	private static String AVATAR_PAGE_URL = "static_avatar_v2";
	static final String CATEGORY_PARA = "gender";
	public static final String AVATAR_WISHLIST_API = "avatar/json_tnwish_list";
	public static final String AVATAR_WISHLIST_REMOVE_API = "avatar/json_tnwish_remove";
	/**
	 * Request code for FriendPickActivity; the picked friend comes back through onActivityResult.
	 */
	private static final int REQUESTCODE_PICKFRIEND = 100;
	/**
	 * Bundled image path formatted with the gender, loaded by getDefaultBM as the avatar
	 * background before any item is dressed.
	 */
	public static final String DEFAULT_WEB_VIEW_BACKGROUND_PATH = "images/avatar/defaults/ppy_avatar_tuenng_default_%d.png";
	/**
	 * Becomes true once a server dressed-avatar reply has been parsed; afterwards category replies
	 * in SELF mode restore the local snapshot instead of refetching. onCreate and finish reset it.
	 */
	private boolean init = false;
	/**
	 * True only from onCreate to the first onResume, so that first resume skips the setupViews
	 * rebuild that later resumes perform.
	 */
	private boolean first = false;
	/**
	 * Pushed server command id registered in onCreate and unregistered in finish;
	 * handleServerResponse only reacts to this id.
	 */
	public static final int CONST_CMD_RECEIVEGIFT = 605;
	static final String SAVE_PARA_DRESSED = "dressed";
	static final String SAVE_PARA_POST = "post";
	/**
	 * Stays -1 until the intent, the session or AvatarInitActivity supplies it; every use as an
	 * index into the default tables is guarded by a -1 check, and gender switches flip it with XOR
	 * 1.
	 */
	private int gender = -1;
	/**
	 * Weak so the bitmap does not outlive the drawable that holds it; kept only so the previous
	 * default bitmap can be recycled before a new one loads and on destroy.
	 */
	private WeakReference<Bitmap> defaultBMP = null;
	/**
	 * Compile-time switches: caching of server replies to files, and falling back to the built-in
	 * defaults when nothing is cached.
	 */
	public static final Boolean ENABLE_CACHE = true;
	public static final Boolean ENABLE_DEFAULT = true;
	/**
	 * Built-in category configurations indexed by gender, used by initCategoryFromLocal when
	 * neither cache nor bundle has a copy; they are parsed exactly like a server reply, whose
	 * first element must be positive.
	 */
	private final String DEFAULT_CATEGORYS_INFO[] = {
			"[14, [[0, \"background\", 11, \"../social/avatar/tnavatar_cateicon?cid=11\", [11], 1, [698, 11, 0, \"0\", \"../social/avatar/tnavatar_icon?aid=698\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=698~1\", 1]], [698], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"], [0, \"bottoms\", 13, \"../social/avatar/tnavatar_cateicon?cid=13\", [13, 23], 1, [691, 13, 0, \"nan_bottoms_moren\", \"../social/avatar/tnavatar_icon?aid=691\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=691~1\", 60]], [691], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"], [0, \"eyebrows\", 14, \"../social/avatar/tnavatar_cateicon?cid=14\", [14], 1, [692, 14, 0, \"nan_Eyebrows_moren\", \"../social/avatar/tnavatar_icon?aid=692\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=692~1\", 150]], [692], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"], [0, \"eyes\", 15, \"../social/avatar/tnavatar_cateicon?cid=15\", [15], 1, [693, 15, 0, \"nan_eyes_moren \", \"../social/avatar/tnavatar_icon?aid=693\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=693~1\", 130]], [693], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"], [0, \"faceshape\", 16, \"../social/avatar/tnavatar_cateicon?cid=16\", [16], 0, [], \"\"], [0, \"glasses\", 17, \"../social/avatar/tnavatar_cateicon?cid=17\", [17], 0, [], \"\"], [0, \"hair\", 18, \"../social/avatar/tnavatar_cateicon?cid=18\", [18], 0, [], \"\"], [0, \"hat\", 19, \"../social/avatar/tnavatar_cateicon?cid=19\", [19], 0, [], \"\"], [0, \"makeup\", 20, \"../social/avatar/tnavatar_cateicon?cid=20\", [20], 0, [], \"\"], [0, \"nose\", 22, \"../social/avatar/tnavatar_cateicon?cid=22\", [22], 1, [696, 22, 0, \"nan_nose_moren \", \"../social/avatar/tnavatar_icon?aid=696\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=696~1\", 140]], [696], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"], [0, \"suit\", 23, \"../social/avatar/tnavatar_cateicon?cid=23\", [9, 13, 23], 0, [], \"\"], [0, \"mouth\", 21, \"../social/avatar/tnavatar_cateicon?cid=21\", [21], 1, [695, 21, 0, \"nan_mouth_moren\", \"../social/avatar/tnavatar_icon?aid=695\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=695~1\", 120]], [695], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"], [0, \"accessories\", 10, \"../social/avatar/tnavatar_cateicon?cid=10\", [], 0, [], \"\"], [0, \"tops\", 9, \"../social/avatar/tnavatar_cateicon?cid=9\", [9, 23], 1, [697, 9, 0, \"nan_top_moren \", \"../social/avatar/tnavatar_icon?aid=697\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=697~1\", 70]], [697], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"]]]",
			"[14, [[1, \"faceshape\", 29, \"../social/avatar/tnavatar_cateicon?cid=29\", [29], 0, [], \"\"], [1, \"suit\", 37, \"../social/avatar/tnavatar_cateicon?cid=37\", [26, 39], 0, [], \"\"], [1, \"Tops\", 39, \"../social/avatar/tnavatar_cateicon?cid=39\", [37, 39], 1, [1855, 39, 1, \"nv_top_moren \", \"../social/avatar/tnavatar_icon?aid=1855\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1855~1\", 70]], [1855], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"], [1, \"nose\", 36, \"../social/avatar/tnavatar_cateicon?cid=36\", [36], 1, [1854, 36, 1, \"nv_nose_moren     \", \"../social/avatar/tnavatar_icon?aid=1854\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1854~1\", 140]], [1854], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"], [1, \"mouth\", 35, \"../social/avatar/tnavatar_cateicon?cid=35\", [35], 1, [1853, 35, 1, \"nv_mouth_moren   \", \"../social/avatar/tnavatar_icon?aid=1853\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1853~1\", 120]], [1853], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"], [1, \"makeup\", 34, \"../social/avatar/tnavatar_cateicon?cid=34\", [34], 0, [], \"\"], [1, \"hat\", 33, \"../social/avatar/tnavatar_cateicon?cid=33\", [33], 0, [], \"\"], [1, \"hair\", 31, \"../social/avatar/tnavatar_cateicon?cid=31\", [31], 0, [], \"\"], [1, \"glasses\", 30, \"../social/avatar/tnavatar_cateicon?cid=30\", [30], 0, [], \"\"], [1, \"eyes\", 28, \"../social/avatar/tnavatar_cateicon?cid=28\", [28], 1, [1851, 28, 1, \"nv_eyes_moren     \", \"../social/avatar/tnavatar_icon?aid=1851\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1851~1\", 130]], [1851], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"], [1, \"eyebrows\", 27, \"../social/avatar/tnavatar_cateicon?cid=27\", [27], 1, [1850, 27, 1, \"nv_eyebrow_moren  \", \"../social/avatar/tnavatar_icon?aid=1850\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1850~1\", 150]], [1850], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"], [1, \"bottoms\", 26, \"../social/avatar/tnavatar_cateicon?cid=26\", [26, 37], 1, [1849, 26, 1, \"nv_Bottoms_moren\", \"../social/avatar/tnavatar_icon?aid=1849\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1849~1\", 60]], [1849], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"], [1, \"accessories\", 24, \"../social/avatar/tnavatar_cateicon?cid=24\", [], 0, [], \"\"], [1, \"background\", 25, \"../social/avatar/tnavatar_cateicon?cid=25\", [25], 1, [1856, 25, 1, \"0\", \"../social/avatar/tnavatar_icon?aid=1856\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1856~1\", 1]], [1856], 1, 0, 0, 1, 1000, 1, 100, 1, -1, \"\", \"\", \"\"], \"\"]]]"};
	/**
	 * Built-in dressed-avatar configurations indexed by gender, the last fallback in
	 * initDressedAvatarFromLocal; same format as the server's dressed reply.
	 */
	private final String DEFAULT_DRESSED_INFO[] = {
			"[9, [[697, 9, 0, \"nan_top_moren \", \"../social/avatar/tnavatar_icon?aid=697\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=697~1\", 70]], [697], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [698, 11, 0, \"0\", \"../social/avatar/tnavatar_icon?aid=698\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=698~1\", 1]], [698], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [691, 13, 0, \"nan_bottoms_moren\", \"../social/avatar/tnavatar_icon?aid=691\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=691~1\", 60]], [691], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [692, 14, 0, \"nan_Eyebrows_moren\", \"../social/avatar/tnavatar_icon?aid=692\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=692~1\", 150]], [692], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [693, 15, 0, \"nan_eyes_moren \", \"../social/avatar/tnavatar_icon?aid=693\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=693~1\", 130]], [693], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [244, 16, 0, \"004_Yellow_LF\", \"../social/avatar/tnavatar_icon?aid=244\", 0, 1, 0, 1, 0, [[\"../social/avatar/tnavatar_image?aid=244~1\", 100], [\"../social/avatar/tnavatar_image?aid=244~2\", 50]], [244], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [694, 18, 0, \"nan_hair_moren \", \"../social/avatar/tnavatar_icon?aid=694\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=694~1\", 190]], [694], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [695, 21, 0, \"nan_mouth_moren\", \"../social/avatar/tnavatar_icon?aid=695\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=695~1\", 120]], [695], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [696, 22, 0, \"nan_nose_moren \", \"../social/avatar/tnavatar_icon?aid=696\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=696~1\", 140]], [696], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"]]]",
			"[9, [[1853, 35, 1, \"nv_mouth_moren   \", \"../social/avatar/tnavatar_icon?aid=1853\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1853~1\", 120]], [1853], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [1854, 36, 1, \"nv_nose_moren     \", \"../social/avatar/tnavatar_icon?aid=1854\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1854~1\", 140]], [1854], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [1855, 39, 1, \"nv_top_moren \", \"../social/avatar/tnavatar_icon?aid=1855\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1855~1\", 70]], [1855], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [1856, 25, 1, \"0\", \"../social/avatar/tnavatar_icon?aid=1856\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1856~1\", 1]], [1856], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [1849, 26, 1, \"nv_Bottoms_moren\", \"../social/avatar/tnavatar_icon?aid=1849\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1849~1\", 60]], [1849], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [1850, 27, 1, \"nv_eyebrow_moren  \", \"../social/avatar/tnavatar_icon?aid=1850\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1850~1\", 150]], [1850], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [1851, 28, 1, \"nv_eyes_moren     \", \"../social/avatar/tnavatar_icon?aid=1851\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1851~1\", 130]], [1851], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"], [1276, 29, 1, \"004_Yellow_LF\", \"../social/avatar/tnavatar_icon?aid=1276\", 0, 1, 0, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1276~1\", 100], [\"../social/avatar/tnavatar_image?aid=1276~2\", 50]], [1276], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [1852, 31, 1, \"nv_hair_moren    \", \"../social/avatar/tnavatar_icon?aid=1852\", 0, 0, -1, 1, 0, [[\"../social/avatar/tnavatar_image?aid=1852~1\", 190]], [1852], 1, 0, 0, 1, 0, 1, 100, 1, -1, \"\", \"\", \"\"]]]"};

	/**
	 * Root layout inflated from avatar_main in createViews; all panel and button lookups go
	 * through it.
	 */
	private RelativeLayout rl;

	private AvatarView avatarView;

	/**
	 * Web content shown under the avatar; kept invisible until onPageFinished reveals it.
	 */
	private View webView;

	/**
	 * Full-screen translucent dialog that cannot be cancelled, shown and hidden on the UI thread
	 * by showProgress and hideProgress.
	 */
	private Dialog _progress;

	/**
	 * Bottom panels: hint when nothing is selected, operations for a selected item, gift details
	 * for a received gift. setSelectedState and setUnselectedState switch between them.
	 */
	private LinearLayout _itemHintPanel;
	private LinearLayout _itemOpPanel;
	private LinearLayout _giftOpPanel;

	/**
	 * True from onResume until finish; the delayed network recheck stops rescheduling once it is
	 * false.
	 */
	protected boolean active = false;
	private Button confirmButton;
	private Button wishlistButton;
	private Button removeWishlistButton;
	private Button confirmAllButton;
	private Button retryButton;

	private GridView _itemGrid;
	private RelativeLayout _itemGridProgress;
	/**
	 * Keyed by the selected item's bought flag; setSelectedState looks up the colour and
	 * visibilities with the boxed result of isItemBought. Filled in createViews and emptied in
	 * onDestroy.
	 */
	private Map<Boolean, int[]> _selectedState = new HashMap<Boolean, int[]>();
	private AvatarListAdapter _itemAdapter;
	private DressedAvatarDelegate _dressedDelegate;
	private SaveAvatarToAlbumDelegate _savedToAlbumDelegate;
	private SavedAvatarDelegate _savedAvatarDelegate;
	/**
	 * Item last selected in the grid; cleared whenever a new item list arrives, and every button
	 * listener null-checks it before acting.
	 */
	private AvatarItem _selectedItem;
	public AvatarPurchase avatarPurchase;
	private PPYAvatarTabWidget myTab;
	PPYFriendsWishListWidget friendsWidget;
	PhoneStateListener listener;
	private WishListDelegate wishlistDelegate;
	private AvatarBannerDelegate avatarBannerDelegate;
	private RemoveFromWishListDelegate removeFromWishListDelegate;
	private CommentRequestDelegate commentRequestDelegate;
	private AddWishListRequestDelegate addWishListRequestDelegate;
	/**
	 * Set once the web page has finished loading; until then getWishNum returns 0 and
	 * onNewCategorySelected sends no JavaScript.
	 */
	private Boolean isWebPageLoaded = false;
	private CategoryRequestDelegate categoryRequestDelegate;
	/**
	 * Filled with the default display's metrics in createViews; used to size the friends widget,
	 * grid cells and banner.
	 */
	DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Target user id: the friend's id in FRIEND mode, the session user's otherwise; -1 until
	 * parseIntent runs, which getUID covers by falling back to the session.
	 */
	private int uid = -1;

	/**
	 * Handles the wish-list removal reply: a toast on success, then, if the wish-list tab is open,
	 * a fresh item request so the removed item leaves the grid.
	 */
	class RemoveFromWishListDelegate implements UrlRequest.RequestDelegate {

		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {
			onConnectServerFailed();
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			// The toast goes through ViewUtils.post, the route this class uses whenever it may be
			// off the main thread.
			ViewUtils.post(new Runnable() {
				public void run() {
					Toast.makeText(
							AvatarActivity.this,
							RR.stringID("avatar_removwishlist_success"),
							Toast.LENGTH_LONG).show();
				}
			});
			if (myTab.getSelectedCategory() != null
					&& myTab.getSelectedCategory() instanceof AvatarCategory.WishListCategory) {

				myTab.sendItemRequest(myTab.getSelectedCategory());

			}
		}
	}

	/**
	 * Handles the avatar-comment reply, a JSON object whose "res" equals 1 on success; unparseable
	 * replies end in the same failure toast as a non-1 result.
	 */
	class CommentRequestDelegate implements UrlRequest.RequestDelegate {
		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {
			showConnectionFailedToast();
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			// Raw reply bytes are decoded as UTF-8 before JSON parsing, as in every delegate here.
			String content = IOUtils.decodeData(finishedRequest.getData(),
					"UTF-8");
			if (LogUtils.D)
				LogUtils.d("comment result:%s", content);
			try {

				JSONObject resultObj = new JSONObject(content);
				// optString yields an empty string when "albumurl" is absent, so a success reply
				// without that key still shows the success toast.
				if (resultObj.optInt("res") == 1) {
					String url = resultObj.optString("albumurl");
					// A non-empty album URL is opened as a link before the success toast is shown.
					if (!LangUtils.isEmpty(url))
						PPYActivityManager.openPRIALink(AvatarActivity.this,
								url);
					ViewUtils.post(new Runnable() {
						public void run() {
							Toast.makeText(
									AvatarActivity.this,
									RR.stringID("avatar_comment_success"),
									Toast.LENGTH_LONG).show();
						}
					});
				} else {
					ViewUtils.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									AvatarActivity.this,
									RR.stringID("avatar_comment_failed"),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ViewUtils.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								AvatarActivity.this,
								RR.stringID("avatar_comment_failed"),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Handles the add-to-wish-list reply, a JSON array of [result, message]; optInt yields 0 for a
	 * missing first element, so a malformed array takes the failure branch and shows the message
	 * (possibly empty) inside the fail string.
	 */
	class AddWishListRequestDelegate implements UrlRequest.RequestDelegate {
		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {
			showConnectionFailedToast();
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {

			String content = IOUtils.decodeData(finishedRequest.getData(),
					"UTF-8");
			try {
				JSONArray array = new JSONArray(content);
				final int res = array.optInt(0);
				final String msg = array.optString(1);
				ViewUtils.post(new Runnable() {

					@Override
					public void run() {
						if (res == 1) {
							Toast.makeText(
									AvatarActivity.this,
									RR.stringID("avatar_addwishlist_success"),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									AvatarActivity.this,
									LangUtils
											.format(Papaya
															.getString("avatar_addwishlist_fail"),
													msg), Toast.LENGTH_LONG)
									.show();
						}
					}
				});
			} catch (JSONException e) {
				ViewUtils.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								AvatarActivity.this,
								RR.stringID("avatar_addwishlist_error"),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Handles the wish-list reply [count, items], publishing the count to the web page and tab and
	 * registering the items under category id -1. Failures are ignored, leaving the previous list
	 * in place.
	 */
	class WishListDelegate implements UrlRequest.RequestDelegate {

		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {

		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			String content = IOUtils.decodeData(finishedRequest.getData(),
					"utf-8");
			try {
				JSONArray jsa = new JSONArray(content);
				int length = jsa.optInt(0);
				// A negative count is treated as an empty wish list; nothing is registered in that
				// case.
				if (length < 0) {
					controller.callJS("setWishNum(0)");
					myTab.setWishListLength(0);
				} else {
					controller.callJS("setWishNum(" + length + ")");
					myTab.setWishListLength(length);
					// Capacity is count plus one for the take-off item; for count 3 the list ends
					// with up to four entries, fewer if some item arrays are missing, since null
					// entries are skipped.
					ArrayList<AvatarItem> itemList = new ArrayList<AvatarItem>(
							length + 1);
					JSONArray itemArray = jsa.getJSONArray(1);
					for (int i = 0; i < length; i++) {
						JSONArray item = itemArray.optJSONArray(i);
						if (item != null) {
							AvatarItem avatarItem = AvatarItem.createItem(item);

							itemList.add(avatarItem);
						}
					}
					// The take-off item is put at position 0, matching the initial grid list built
					// in createViews, which removeSelected relies on.
					itemList.add(0, AvatarItem.creatTakeOffItem());
					// Category id -1 is reserved for the wish list; the WishListCategory instance
					// is what the instanceof checks elsewhere detect.
					AvatarCategoryManager.getInstance().putCategory(-1,
							new WishListCategory());
					AvatarCategoryManager.getInstance().putItemList(-1,
							itemList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Handles the save reply; only an explicit res of 0 shows the server's error text, and
	 * connection failures are just logged.
	 */
	class SavedAvatarDelegate implements UrlRequest.RequestDelegate {
		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {
			if (LogUtils.D) {
				LogUtils.i(
						"SavedAvatarDelegate connectionFailed code:%d",
						statusCode);
			}
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			String content = IOUtils.decodeData(finishedRequest.getData(),
					"UTF-8");
			if (LogUtils.D) {
				LogUtils.d(
						"SavedAvatarDelegate connectionFinished content:%s",
						content);
			}
			try {
				JSONObject json = new JSONObject(content);
				final int res = json.getInt("res");

				if (res == 0) {
					ViewUtils
							.showToast(json.getString("error"),
									Toast.LENGTH_SHORT);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Avatar.getInstance().getDressedString();
		}
	}

	/**
	 * Handles the save-to-album reply: on res 1 the returned image URL is saved to the device
	 * pictures through PhotoHelper, otherwise the server's error text is toasted.
	 */
	class SaveAvatarToAlbumDelegate implements UrlRequest.RequestDelegate {
		/**
		 * Set to the same 0 or 1 posted as "post" just before each request that uses this
		 * delegate.
		 */
		int addpost = 0;

		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {
			if (LogUtils.D) {
				LogUtils.i(
						"SavedAvatarToAlbumDelegate connectionFailed code:%d",
						statusCode);
			}
			showConnectionFailedToast();
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			String content = IOUtils.decodeData(finishedRequest.getData(),
					"UTF-8");
			if (LogUtils.D) {
				LogUtils.d(
						"SavedAvatarToAlbumDelegate connectionFinished content:%s",
						content);
			}
			try {
				JSONObject json = new JSONObject(content);
				final int res = json.getInt("res");
				if (res == 1) {
					String url = json.getString("url");
					// The activity is set as the PhotoHelper delegate, so onPhotoSaved can report
					// the outcome when saveToPictures finishes later.
					PhotoHelper ph = new PhotoHelper(AvatarActivity.this);
					ph.setDelegate(AvatarActivity.this);
					int ret = ph.saveToPictures(url,
							PapayaConfigBase.DEFAULT_WEB_URL, null);
					// Return 1 and -1 give immediate toasts; any other value shows nothing here
					// and leaves the result to onPhotoSaved.
					if (ret == 1) {
						ViewUtils
								.showToast(
										getString(RR
												.stringID("avatar_save_toast_succeed")),
										Toast.LENGTH_SHORT);
					} else if (ret == -1) {
						ViewUtils
								.showToast(
										getString(RR
												.stringID("avatar_save_toast_failed")),
										Toast.LENGTH_SHORT);
					}

				} else {
					ViewUtils
							.showToast(json.getString("error"),
									Toast.LENGTH_SHORT);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * SELF edits and saves the user's own avatar, FRIEND views another user's, OPPOSITE_GENDER
	 * lets the user try the other gender's items without buying or saving.
	 */
	public enum MODE {
		SELF, FRIEND, OPPOSITE_GENDER
	}

	/**
	 * A distinct subclass so AvatarBannerDelegate can tell the banner's JSON reply from the
	 * follow-up image download by type alone.
	 */
	class AvatarBannerRequest extends UrlRequest {

		public AvatarBannerRequest(URL url, boolean forceReload) {
			super(url, forceReload);
		}

	}

	/**
	 * Set by parseIntent and changed only by switchGender and switchBackGender; nearly every
	 * branch in this class depends on it.
	 */
	MODE mode = MODE.SELF;
	/**
	 * Request code for AvatarInitActivity; a non-OK result finishes this activity.
	 */
	public static final int REQUEST_INIT = 263415299;

	/**
	 * Activity-level delegate failure just shows the generic connection toast; the finish callback
	 * does nothing.
	 */
	@Override
	public void requestFailed(UrlRequest failRequest, int statusCode) {
		showConnectionFailedToast();
	}

	@Override
	public void requestFinished(UrlRequest finishedRequest) {

	}

	/**
	 * Two-step banner loader: the first reply, from an AvatarBannerRequest, is a JSON array whose
	 * second element holds the image URL at index 1 and the title at index 2; the image is then
	 * fetched with this same delegate and shown in a dialog.
	 */
	class AvatarBannerDelegate implements UrlRequest.RequestDelegate {
		private String titlemsg;
		private Bitmap bannerBitmap;

		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {

		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {

			if (finishedRequest instanceof AvatarBannerRequest) {

				String content = IOUtils.decodeData(
						finishedRequest.getData(), "utf-8");
				if (LogUtils.D)
					LogUtils.i("content : %s", content);
				try {
					JSONArray array = new JSONArray(content);
					// A first element of -1 means no banner; the reason is only logged.
					if (array.optInt(0) == -1) {
						if (LogUtils.D)
							LogUtils.d("banner request failed : %s",
									array.optString(1));
					} else {
						JSONArray res = array.optJSONArray(1);
						if (res != null) {
							titlemsg = res.optString(2);
							UrlRequest bmRequest = new UrlRequest(WebUtils
									.createURL(res.optString(1)), false);
							// The image request reuses this delegate; being a plain UrlRequest it
							// lands in the else branch below.
							bmRequest.setDelegate(this);
							bmRequest.start(true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// Undecodable image bytes end the flow silently, with no dialog.
				bannerBitmap = ViewUtils.createBitmapFromBytes(finishedRequest
						.getData());
				if (bannerBitmap == null)
					return;
				ViewUtils.post(new Runnable() {

					@Override
					public void run() {

						ImageView iv = new ImageView(AvatarActivity.this);
						iv.setImageBitmap(bannerBitmap);
						iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
						// Height keeps the image's aspect ratio for a 270-unit width, minus 10
						// units, using integer arithmetic; a 540x300 image gives 270*300/540 - 10
						// = 140 units.
						int width = ViewUtils.rp(270);
						int height = width * bannerBitmap.getHeight()
								/ bannerBitmap.getWidth() - ViewUtils.rp(10);
						// The height is capped at 80% of the screen; on an 800-pixel-tall screen
						// anything above 640 pixels becomes 640.
						if (dm != null && dm.heightPixels > 0) {
							height = (int) (height > (dm.heightPixels * 0.8f) ? ((dm.heightPixels * 0.8f))
									: height);
						}
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
						lp.gravity = Gravity.CENTER;
						lp.bottomMargin = ViewUtils.rp(3);
						lp.topMargin = ViewUtils.rp(3);
						iv.setLayoutParams(lp);

						CustomDialog dialog = new CloseButtonCustomDialogBuilder(
								AvatarActivity.this).setTitle(titlemsg)
								.create();
						dialog.setButton(DialogInterface.BUTTON_POSITIVE,
								Papaya.getString("base_ok"), true,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						dialog.setView(iv);
						dialog.show();

					}
				});
			}

		}
	}

	/**
	 * Item-list results from the tab widget; a null list is ignored and leaves the grid as it was.
	 */
	@Override
	public void onAvatarItemListRequestFinished(ArrayList<AvatarItem> data,
			long time) {
		if (data != null) {
			updateAvatarItems(data);
			LogUtils.d("item updated! %s", data.size());
		}
	}

	/**
	 * Grid enable state must change on the main thread, so off-main callers queue the change
	 * through ViewUtils.post.
	 */
	public void disableItemGrid() {
		if (ViewUtils.isMainThread()) {
			_itemGrid.setEnabled(false);
		} else {
			ViewUtils.post(new Runnable() {

				@Override
				public void run() {
					_itemGrid.setEnabled(false);
				}
			});
		}
	}

	public void enableItemGrid() {
		if (ViewUtils.isMainThread()) {
			_itemGrid.setEnabled(true);
		} else {
			ViewUtils.post(new Runnable() {

				@Override
				public void run() {
					_itemGrid.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Called before a new item request: shows the grid spinner, blocks taps and empties the
	 * adapter so stale items are not shown with the new category.
	 */
	@Override
	public void clearItemList() {
		showGridViewProgress();
		disableItemGrid();
		if (_itemAdapter != null) {
			_itemAdapter.clearItems();
			_itemAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Item-list failure: toast the error and re-enable the grid; the spinner stays until the tab
	 * retries or showRetry swaps it for the retry button.
	 */
	@Override
	public void onAvatarItemListRequestFailed() {

		LogUtils.w("item failed");
		ViewUtils.showToast(
				getString(RR.stringID("connection_fail")),
				Toast.LENGTH_SHORT);
		if (ViewUtils.isMainThread()) {
			enableItemGrid();
		} else {
			ViewUtils.post(new Runnable() {

				@Override
				public void run() {
					enableItemGrid();
				}
			});
		}

	}

	public void showProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_progress.show();

			}
		});
	}

	public void hideProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_progress.hide();

			}
		});
	}

	/**
	 * Touches views directly, so callers must be on the main thread; hides the grid, shows the
	 * spinner and hides the retry button.
	 */
	public void showGridViewProgress() {
		_itemGrid.setVisibility(View.GONE);
		_itemGridProgress.setVisibility(View.VISIBLE);
		_itemGridProgress
				.findViewById(RR.id("item_grid_retry_button"))
				.setVisibility(View.GONE);
		_itemGridProgress
				.findViewById(RR.id("item_grid_progress_bar"))
				.setVisibility(View.VISIBLE);

	}

	/**
	 * Reverse of showGridViewProgress: hides spinner and retry button, shows the grid.
	 */
	public void hideGridViewProgress() {
		_itemGridProgress.setVisibility(View.GONE);
		_itemGridProgress
				.findViewById(RR.id("item_grid_retry_button"))
				.setVisibility(View.GONE);
		_itemGridProgress
				.findViewById(RR.id("item_grid_progress_bar"))
				.setVisibility(View.GONE);
		_itemGrid.setVisibility(View.VISIBLE);

	}

	/**
	 * The retry button only replaces the spinner if the progress area is still visible; if the
	 * grid is already showing, both are hidden so a late failure does not cover loaded items.
	 */
	@Override
	public void showRetry() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (_itemGridProgress.getVisibility() == View.VISIBLE) {
					_itemGridProgress.findViewById(
							RR.id("item_grid_progress_bar"))
							.setVisibility(View.GONE);
					_itemGridProgress.findViewById(
							RR.id("item_grid_retry_button"))
							.setVisibility(View.VISIBLE);
				} else {
					_itemGridProgress.findViewById(
							RR.id("item_grid_retry_button"))
							.setVisibility(View.GONE);
					_itemGridProgress.findViewById(
							RR.id("item_grid_progress_bar"))
							.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Dressed-avatar request that records the gender current at the time it was sent.
	 */
	class DressedItemRequest extends UrlRequest {

		int gender;

		public DressedItemRequest(URL url, int gender) {
			super(url, false);
			this.gender = gender;

		}

	}

	/**
	 * Safe to call from any thread because the toast is queued through ViewUtils.post.
	 */
	public void showConnectionFailedToast() {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				ViewUtils.showToast(
						getString(RR.stringID("connection_fail")),
						Toast.LENGTH_SHORT);

			}
		});
	}

	/**
	 * Handles category replies; request holds the most recently sent category request, so replies
	 * from earlier requests, such as one sent before a gender switch, are ignored.
	 */
	class CategoryRequestDelegate implements UrlRequest.RequestDelegate {
		UrlRequest request;

		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {
			if (request == failRequest) {
				showConnectionFailedToast();
			}
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			if (request == finishedRequest) {
				String content = IOUtils.decodeData(
						finishedRequest.getData(), "UTF-8");
				LogUtils.d("category request result: %s", content);
				try {
					JSONArray json = new JSONArray(content);
					// A first element of 0 means the server sent no usable configuration.
					if (json != null && json.getInt(0) != 0) {

						AvatarCategoryManager.getInstance().initWithConfig(
								json, mode);
						// After categories load, FRIEND and OPPOSITE_GENDER always fetch the
						// dressed avatar from the server; SELF fetches only the first time and
						// afterwards restores the local snapshot.
						if (mode == MODE.FRIEND) {
							sendDressedAvatarRequest();
						} else if (mode == MODE.SELF) {
							if (!init) {
								sendDressedAvatarRequest();
							} else {
								initDressedAvatarFromLocal();
							}
						} else {
							sendDressedAvatarRequest();
						}
						myTab.onSuccessUpdateCategory();
					} else {
						onConnectServerFailed();
					}
				} catch (JSONException e) {
					// The reply was already written to the cache file; deleting it stops
					// initCategoryFromLocal from reading the same broken data next time.
					finishedRequest.getSaveFile().delete();
					e.printStackTrace();

					onConnectServerFailed();
				}
			}
		}
	}

	/**
	 * Local load first so the screen fills without waiting for the network; the server request
	 * then refreshes both the view and the cache file.
	 */
	private void initData() {
		initCategoryFromLocal(); // cache system

		sendCategoryRequest(gender);
		hideGridViewProgress();
	}

	/**
	 * Handles dressed-avatar replies, ignoring any that are not the latest request; a valid reply
	 * initialises the Avatar singleton, loads its images and sets init.
	 */
	class DressedAvatarDelegate implements UrlRequest.RequestDelegate {
		UrlRequest request = null;

		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {
			LogUtils.d(
					"sendDressedAvatarRequest connectionFailed code:%d",
					statusCode);
			if (request == failRequest) {
				onConnectServerFailed();
			}
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			if (request == finishedRequest) {
				String content = IOUtils.decodeData(
						finishedRequest.getData(), "UTF-8");
				LogUtils.d("sendDressedAvatarRequest avatar : %s", content);
				try {

					JSONArray json = new JSONArray(content);
					if (json != null && json.getInt(0) != 0) {

						Avatar.getInstance().initWithConfig(json,
								AvatarActivity.this);
						onSuccessUpdateDressedAvatar();
						init = true;

					} else {
						if (LogUtils.D)
							LogUtils.w("sendDressedAvatarRequest content is empty, pls check background data or web");
						onConnectServerFailed();
					}
				} catch (JSONException e) {
					if (LogUtils.D)
						LogUtils.w(
								"sendDressedAvatarRequest error parse avatar category: %s",
								content);

					// Removes the cached copy of the unparseable reply so the next local load
					// falls back to older data or defaults.
					finishedRequest.getSaveFile().delete();
					e.printStackTrace();
					onConnectServerFailed();

				}

			}
		}
	}

	/**
	 * Returns 1 when showPurchaseAllDialog(0) returns nonzero; otherwise asks whether to also post
	 * the image and returns 0, with both buttons sending the dressed id list to the album API and
	 * differing only in the post value (0 for base_no, 1 for base_yes).
	 */
	public int saveAvatarToAlbum() {
		int result = 0;
		LogUtils.d("AvatarActivity.saveAvatarToAlbum");
		GATrackWrapperBase.trackEvent(AVATAR_GA_CATEGORY,
				AVATAR_GA_ACTION_SAVE_TO_ALBUM, "", 1);
		result = avatarPurchase.showPurchaseAllDialog(0);

		if (result == 0) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(RR.stringID("avatar_save_dlg_title"));
			builder.setMessage(RR.stringID("avatar_save_dlg_message"));

			builder.setPositiveButton(RR.stringID("base_no"),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							String dressed = Avatar.getInstance()
									.getDressedIDList();
							LogUtils.d("saveAvatarToAlbum   dressed:%s",
									dressed);
							UrlRequest request = new UrlRequest(WebUtils
									.createURL(AVATAR_SAVE_TO_ALBUM_API), false);
							LogUtils.d(
									"kkkkkkkkkkkkk        saveAvatarToAlbum  1111   url : %s",
									request.toString());
							request.addPostParam(SAVE_PARA_DRESSED, dressed);
							request.addPostParam(SAVE_PARA_POST, String.valueOf(0));
							request.setRequireSid(true);
							_savedToAlbumDelegate.addpost = 0;
							request.setDelegate(_savedToAlbumDelegate);
							request.connectTimeout = TIMEOUT;
							request.readTimeout = TIMEOUT;
							request.start(true);
						}
					});
			builder.setNeutralButton(RR.stringID("base_yes"),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							String dressed = Avatar.getInstance()
									.getDressedIDList();
							LogUtils.d("saveAvatarToAlbum   dressed:%s",
									dressed);
							UrlRequest request = new UrlRequest(WebUtils
									.createURL(AVATAR_SAVE_TO_ALBUM_API), false);
							LogUtils.d(
									"kkkkkkkkkkkkk        saveAvatarToAlbum  22222   url : %s",
									request.toString());
							request.addPostParam(SAVE_PARA_DRESSED, dressed);
							request.addPostParam(SAVE_PARA_POST, String.valueOf(1));
							_savedToAlbumDelegate.addpost = 1;
							request.setRequireSid(true);
							request.setDelegate(_savedToAlbumDelegate);
							request.connectTimeout = TIMEOUT;
							request.readTimeout = TIMEOUT;
							request.start(true);

						}
					});

			CustomDialog dialog = builder.create();
			dialog.setButtonBackground(DialogInterface.BUTTON_NEUTRAL, true);
			dialog.show();
		} else {
			result = 1;
		}
		return result;

	}

	/**
	 * Saves the outfit only when Avatar reports nothing left to purchase and something is dressed;
	 * the request posts the dressed id list with a session id.
	 */
	public void saveAvatar() {
		LogUtils.d("AvatarActivity.saveAvatar");

		List<AvatarItem> lists = Avatar.getInstance().getPurchaseItemsList();
		if (lists.size() <= 0) {
			String dressed = Avatar.getInstance().getDressedIDList();
			if (dressed == null || dressed.length() == 0) {
				return;
			}

			// cache the dressed avatar for the next local init
			if (!Avatar.getInstance().existNonPurchasedItem()) {
				// The key, AVATAR_DRESSED_API plus OLD_API plus uid, is the one
				// sendDressedAvatarRequest saves to and initDressedAvatarFromLocal reads in SELF
				// mode; with uid 42 it ends in json_tnavatar_dressed__old42.
				CacheManagerBase
						.getWebCache()
						.saveBytesWithKey(
								WebUtils.createURL(AVATAR_DRESSED_API)
										.toString()
										+ OLD_API + uid,
								Avatar.getInstance().getDressedRequestString()
										.getBytes());
			}

			LogUtils.d("save Avatar      dressed : %s", dressed);
			UrlRequest request = new UrlRequest(
					WebUtils.createURL(AVATAR_SAVE_API), false);
			LogUtils.d(
					"kkkkkkkkkkkkk        saveAvatar     url : %s",
					request.toString());
			request.addPostParam(SAVE_PARA_DRESSED, dressed);
			request.setRequireSid(true);
			request.setDelegate(_savedAvatarDelegate);
			request.connectTimeout = TIMEOUT;
			request.readTimeout = TIMEOUT;
			request.start(true);
		}
	}

	/**
	 * Back key in SELF mode first deletes the pre-switch snapshot so the next start restores the
	 * saved outfit. If showPurchaseAllDialog(1) returns 1 the key is consumed and the user stays;
	 * otherwise SELF saves and the activity finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mode == MODE.SELF) {
				File file = CacheManagerBase.getWebCache().cachedFile(
						WebUtils.createURL(AVATAR_DRESSED_API_PREV + OLD_API
								+ uid).toString(), true);
				if (file != null)
					file.delete();
			}
			if (mode == MODE.SELF
					&& avatarPurchase.showPurchaseAllDialog(1) == 1) {
				return true;
			} else {
				if (mode == MODE.SELF)
					saveAvatar();
				finish();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private WebViewController prepareWebViewController() {
		return new WebViewController(this, AVATAR_PAGE_URL);
	}

	protected View createAvatarContentView() {
		return controller.getContentLayout();
	}

	/**
	 * Returns 0 until the page has loaded and always in OPPOSITE_GENDER mode, which has no wish
	 * list.
	 */
	public int getWishNum() {
		int num = 0;
		if (isWebPageLoaded && mode != MODE.OPPOSITE_GENDER)
			num = myTab.getWishListLength();
		return num;
	}

	public void onWishList() {
		GATrackWrapperBase.trackEvent(AVATAR_GA_CATEGORY,
				AVATAR_GA_ACTION_VIEW_WISHLIST, "", 1);
		myTab.switchToWishList();

	}

	/**
	 * Only acts from SELF mode; FRIEND and OPPOSITE_GENDER just return the current gender, and an
	 * unknown gender returns -1. The snapshot must be taken before the mode changes, since
	 * saveCurrentAvatar skips OPPOSITE_GENDER, and before Avatar.clear, which drops the outfit it
	 * reads; gender 1 becomes 0.
	 */
	public int switchGender() {
		GATrackWrapperBase.trackEvent(AVATAR_GA_CATEGORY,
				AVATAR_GA_ACTION_SWITCH_GENDER, "switch", 1);
		int sex = -1;
		if (mode == MODE.FRIEND) {
			sex = gender;
		} else if (mode == MODE.OPPOSITE_GENDER) {
			sex = gender;
		} else {
			if (gender == -1) {
				return -1;
			} else {
				saveCurrentAvatar();
				gender = (gender ^ 1);
				mode = MODE.OPPOSITE_GENDER;
				myTab.setMode(mode);
				Avatar.clear();
				setupViews();
				sex = gender;
			}

		}
		return sex;
	}

	/**
	 * Snapshots the current outfit under the pre-switch key; skipped in OPPOSITE_GENDER so trying
	 * the other gender never overwrites the user's own snapshot. Also called from onPause.
	 */
	private void saveCurrentAvatar() {
		if (mode != MODE.OPPOSITE_GENDER) {
			CacheManagerBase
					.getWebCache()
					.saveBytesWithKey(
							WebUtils.createURL(AVATAR_DRESSED_API_PREV
									+ OLD_API + uid).toString(),
							Avatar.getInstance().getDressedRequestString()
									.getBytes());
		}
	}

	/**
	 * Only acts from OPPOSITE_GENDER; flips the gender back (0 to 1 in the earlier example) and
	 * rebuilds in SELF mode, where the category reply with init true restores the snapshot taken
	 * by switchGender.
	 */
	public int switchBackGender() {
		GATrackWrapperBase.trackEvent(AVATAR_GA_CATEGORY,
				AVATAR_GA_ACTION_SWITCH_GENDER, "back", 1);
		int sex = -1;
		if (mode == MODE.FRIEND) {
			sex = gender;
		} else if (mode == MODE.SELF) {
			sex = gender;
		} else {
			if (gender == -1) {
				return -1;
			} else {
				mode = MODE.SELF;
				myTab.setMode(mode);
				Avatar.clear();
				gender = (gender ^ 1);
				setupViews();
				sex = gender;
			}
		}
		return sex;
	}

	/**
	 * Shows a dialog with a text box; OK passes the typed text to sendCommentRequest, Cancel just
	 * closes.
	 */
	public void commentAvatar(final String targetUid) {
		CustomDialog customdialog = new CustomDialog.Builder(this).create();
		final EditText text = new EditText(this);
		text.setBackgroundResource(RR.drawableID("rounded_textbox"));
		text.setHint(RR.stringID("avatar_comment_hint"));
		customdialog.setView(text);
		customdialog.setMessage(Papaya.getString("avatar_comment_confirm"));
		customdialog.setPositiveButton(getString(RR.stringID("base_ok")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendCommentRequest(targetUid, text.getText()
								.toString());
						dialog.dismiss();
					}
				});
		customdialog.setNegativeButton(
				getString(RR.stringID("base_cancel")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		customdialog.show();
	}

	/**
	 * Posts the comment text, the activity's uid field as "fid" and the current dressed id list;
	 * the reply goes to CommentRequestDelegate.
	 */
	protected void sendCommentRequest(String targetUid, String content) {
		UrlRequest request = new UrlRequest(
				WebUtils.createURL(AVATAR_COMMENT_API), false);
		request.addPostParam("post", "1");
		request.addPostParam("content", content);
		request.addPostParam("fid", uid + "");
		request.addPostParam(SAVE_PARA_DRESSED,
				Avatar.getInstance().getDressedIDList());

		request.setDelegate(commentRequestDelegate);
		request.start(true);

	}

	/**
	 * Handles the pushed gift command, whose payload is [command, int, int, sender name, header
	 * URL]; payloads shorter than five elements or with another command id are ignored.
	 */
	@Override
	public void handleServerResponse(Vector<Object> data) {
		if (LangUtils.sgetInt(data, 0) == CONST_CMD_RECEIVEGIFT
				&& data.size() >= 5) {
			String name = (String) LangUtils.sget(data, 3);
			String headerurl = (String) LangUtils.sget(data, 4);
			AvatarCategoryManager.getInstance().receiveGift(
					LangUtils.sgetInt(data, 1), LangUtils.sgetInt(data, 2),
					name, headerurl);

		}
	}

	public void sendGift(AvatarItem selectedItem, String dressed) {
		sendGift(selectedItem, null, dressed);
	}

	/**
	 * Friend pick: a positive picked id is wrapped into a user object with id, avatar and name and
	 * opened in the gift dialog for the selected item with an empty dressed list. Init: an OK
	 * result supplies the gender and builds the screen, anything else closes the activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTCODE_PICKFRIEND) {
			if (resultCode == RESULT_OK) {
				// This local uid is the picked friend and shadows the uid field.
				int uid = data.getIntExtra("picked", 0);
				String avatar = data.getStringExtra("avatar");
				String name = data.getStringExtra("name");
				if (uid > 0) {
					try {
						JSONObject userobj = new JSONObject();
						userobj.put("id", uid);
						userobj.put("avatar", avatar);
						userobj.put("name", name);
						avatarPurchase.showSendGiftDialog(_selectedItem,
								userobj, "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (requestCode == REQUEST_INIT) {
			if (resultCode == RESULT_OK) {
				gender = data.getIntExtra("gender", -1);
				initViews();

			} else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Gift flow: locked and sold-out items only get an explanatory dialog; with no recipient, SELF
	 * and OPPOSITE_GENDER open the friend picker while FRIEND gifts the viewed user if they are in
	 * the friends list; a given recipient goes straight to the gift dialog.
	 */
	public void sendGift(AvatarItem selectedItem, JSONObject obj, String dressed) {
		if (selectedItem != null) {
			GATrackWrapperBase.trackEvent(AVATAR_GA_CATEGORY,
					AVATAR_GA_ACTION_SENDGIFT, "" + selectedItem.getID(), 1);
			// Locked messages show grade minus one, so a grade-5 item reports 4.
			if (selectedItem.isLocked()) {
				new CloseButtonCustomDialogBuilder(this)
						.setMessage(
								LangUtils.format(
										getString(RR
												.stringID("avatar_item_locked")),
										selectedItem.getGrade() - 1))
						.setNegativeButton(
								RR.stringID("base_cancel"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			} else if (selectedItem.isSoldOut()) {
				new CloseButtonCustomDialogBuilder(this)
						.setMessage(
								RR.stringID("avatar_item_sold_out"))
						.setNegativeButton(
								RR.stringID("base_cancel"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			} else if (obj == null) {

				if (mode == MODE.SELF || mode == MODE.OPPOSITE_GENDER) {
					startActivityForResult(
							new Intent(this, FriendPickActivity.class)
									.putExtra("aid", selectedItem.getID()),
							REQUESTCODE_PICKFRIEND);
				} else {
					// In FRIEND mode the recipient is the viewed user, and gifting is refused if
					// the session's friends list does not contain them.
					UserCard card = Papaya.getSession().getFriends()
							.findByUserID(uid);
					if (card != null) {
						try {
							JSONObject userobj = new JSONObject();
							userobj.put("id", uid);
							userobj.put("avatar", LangUtils.format("getavatarhead?uid=%s",
									card.getUserID()));
							userobj.put("name", card.getName());
							avatarPurchase.showSendGiftDialog(selectedItem,
									userobj, dressed);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						ViewUtils
								.showToast(
										Papaya.getString("avatar_error_only_send_to_friend"),
										Toast.LENGTH_SHORT);
					}
				}
			} else {
				avatarPurchase.showSendGiftDialog(selectedItem, obj, dressed);
			}

		}
	}

	/**
	 * Purchase flow mirrors sendGift: locked and sold-out items only get a dialog, anything else
	 * opens the purchase dialog.
	 */
	protected void purchaseItem(AvatarItem selectedItem) {
		GATrackWrapperBase.trackEvent(AVATAR_GA_CATEGORY, AVATAR_GA_ACTION_BUY,
				"" + selectedItem.getID(), 1);
		if (selectedItem.isLocked()) {
			new CloseButtonCustomDialogBuilder(this)
					.setMessage(
							LangUtils
									.format(Papaya
													.getString("avatar_item_locked_selfmode"),
											selectedItem.getGrade() - 1))
					.setNegativeButton(RR.stringID("base_cancel"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		} else if (selectedItem.isSoldOut()) {
			new CloseButtonCustomDialogBuilder(this).setMessage(
					"This item is sold out!").setNegativeButton(
					RR.stringID("base_cancel"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();

		} else {
			avatarPurchase.showPurchaseDialog(selectedItem);
		}
	}

	/**
	 * Sends a GET with the item id as "aid"; the reply goes to RemoveFromWishListDelegate.
	 */
	protected void removeFromWishList(AvatarItem item) {
		UrlRequest request = new UrlRequest();
		request.setUrl(WebUtils
				.createURL(AVATAR_WISHLIST_REMOVE_API
						+ LangUtils.format("?aid=%d", item.getID())));
		request.setDelegate(removeFromWishListDelegate);
		request.start(true);
	}

	/**
	 * The analytics label is the item's string form; the request carries the item id as "aid" and
	 * its reply goes to AddWishListRequestDelegate.
	 */
	protected void addToWishList(AvatarItem selectedItem) {
		GATrackWrapperBase.trackEvent(AVATAR_GA_CATEGORY,
				AVATAR_GA_ACTION_ADD_WISHLIST, "" + selectedItem, 1);
		UrlRequest request = new UrlRequest();
		request.setUrl(WebUtils.createURL(LangUtils.format(
				"avatar/json_tnwish_add?aid=%s", selectedItem.getID())));
		request.setDelegate(addWishListRequestDelegate);
		request.start(true);
	}

	/**
	 * New items invalidate any selection, so _selectedItem is dropped before they are appended;
	 * the panel reset, spinner hide, redraw and re-enable then run through
	 * ViewUtils.runInHandlerThread.
	 */
	private void updateAvatarItems(ArrayList<AvatarItem> newItems) {
		if (newItems != null) {
			_selectedItem = null;
			if (_itemAdapter != null) {
				_itemAdapter.addItemFromArray(newItems);
			}
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					setUnselectedState();
					hideGridViewProgress();
					_itemAdapter.notifyDataSetChanged();
					enableItemGrid();
				}
			});

		}
	}

	/**
	 * Grid taps: the take-off cell removes every item of the current category from the avatar;
	 * other cells either become the selection, shown in the panel and worn unless locked and not
	 * triable, or clear the selection when setSelected returns false.
	 */
	private void setGridViewListener() {
		_itemGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						AvatarItem item = _itemAdapter.getItem(position);
						if (item != null) {
							// kind 2 is the take-off item
							if (item.getItemKind() == 2) {
								friendsWidget.hide(true);
								_itemAdapter.setSelected(position);
								item.setSelected();
								item.setParent(AvatarActivity.this);
								Avatar.getInstance().takeOffCategoryItems(
										myTab.getSelectedCategory());
								_itemAdapter.notifyDataSetChanged();
								setUnselectedState();
								drawAvatar();
							} else {

								// A locked item inside the wish-list tab gets no add-to-wish-list
								// button since it is already there.
								if (_itemAdapter.setSelected(position)) {
									friendsWidget.hide(true);
									friendsWidget.sendFriendListRequest(item);
									_selectedItem = item;
									_itemAdapter.notifyDataSetChanged();
									setSelectedState();
									if (item.isLocked() && !item.canTry()) {
										showItemLockedAlert(
												item,
												myTab.getSelectedCategory() instanceof WishListCategory ? false
														: true);

									} else {
										item.setParent(AvatarActivity.this);
										drawAvatar(item);
									}
								} else {
									// On a false result the selection falls back to position 0,
									// the take-off cell in the lists this class builds.
									removeSelected();
									friendsWidget.hide(true);

									setUnselectedState();
									_itemAdapter.notifyDataSetChanged();

								}
							}

						}
					}
				});
	}

	/**
	 * Builds a dialog with the item's small image, a lock badge and a mode-specific message; the
	 * add-to-wish-list button appears only in SELF mode and when requested.
	 */
	protected void showItemLockedAlert(final AvatarItem item,
			boolean showAddWishlistButton) {
		if (item != null) {
			CloseButtonCustomDialogBuilder cbcdb = new CloseButtonCustomDialogBuilder(
					this);
			LinearLayout panelView = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewUtils.rp(50), ViewUtils.rp(50));
			params.setMargins(ViewUtils.rp(5), ViewUtils.rp(5),
					ViewUtils.rp(5), ViewUtils.rp(5));
			View convertView = View.inflate(this,
					RR.layoutID("avatar_item_simple"), null);
			LazyImageView itemimg = (LazyImageView) convertView
					.findViewById(RR.id("item_content_fr"));
			itemimg.setImageUrl(item.getSmallPic());
			ImageView lockImage = (ImageView) convertView
					.findViewById(RR.id("item_content_lock"));

			// Badges exist for grades 2 to 10: grade 3 uses drawable avatar_lock3, while the
			// take-off item, grades outside that range and unlocked items get no badge.
			if (item.getItemKind() != 2
					&& item.getGrade() <= 10 && item.getGrade() > 1
					&& item.isLocked()) {
				lockImage.setImageResource(RR.drawableID("avatar_lock"
						+ item.getGrade()));
			} else {
				lockImage.setImageDrawable(null);
			}

			lockImage.setVisibility(View.VISIBLE);
			convertView.setLayoutParams(params);

			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params1.setMargins(10, 10, 0, 0);
			TextView messageView = new TextView(this);
			if (mode == MODE.SELF) {
				messageView.setText(LangUtils.format(Papaya
						.getString("avatar_item_locked_selfmode"), item
						.getGrade() - 1));
			} else if (mode == MODE.FRIEND) {
				messageView
						.setText(LangUtils.format(Papaya
								.getString("avatar_itemlocked_friendmode"),
								item.getGrade() - 1));
			} else {
				messageView.setText(LangUtils.format(Papaya
						.getString("avatar_item_locked_oppsite"), item
						.getGrade() - 1));
			}
			messageView.setSingleLine(false);
			messageView.setTextColor(Color.BLACK);
			messageView.setLayoutParams(params1);
			panelView.setBackgroundDrawable(Papaya
					.getDrawable(RR
							.drawableID("avatar_content_bg_none_flow")));
			panelView.setOrientation(LinearLayout.HORIZONTAL);
			panelView.addView(convertView);
			panelView.addView(messageView);
			cbcdb.setView(panelView);

			if (mode == MODE.SELF && showAddWishlistButton) {
				cbcdb.setPositiveButton(
						RR.stringID("avatar_addwishlistbtn_txt"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								addToWishList(item);
							}
						});
			}

			cbcdb.setNegativeButton(RR.stringID("base_ok"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			cbcdb.show();
		}
	}

	/**
	 * Moves the adapter's selection to position 0; the second call runs only when the first
	 * returns true.
	 */
	public void removeSelected() {
		if (_itemAdapter.setSelected(0)) {
			_itemAdapter.setSelected(0);
		}

	}

	/**
	 * Re-applies the panel of the current selection, e.g. after a purchase changed the item.
	 */
	public void refreshSelectedStatus() {
		if (_selectedItem != null && _selectedItem.isSelected())
			setSelectedState();
		else
			setUnselectedState();
	}

	public AvatarListAdapter getAdapter() {
		return _itemAdapter;
	}

	/**
	 * Shows the loading overlay and blocks the grid until drawAvatar() or drawAvatarFailed
	 * re-enables it; the item is worn before images load so the loaded set includes it.
	 */
	protected void drawAvatar(AvatarItem item) {
		if (item != null) {
			avatarView.showProgress(Papaya.getString("avatar_loading_image"));
			_itemGrid.setEnabled(false);
			Avatar.getInstance().wearItem(item);
			Avatar.getInstance().loadImages();
			GATrackWrapperBase.trackEvent(AVATAR_GA_CATEGORY,
					AVATAR_GA_ACTION_TRYITEM, "" + item.getID(), 1);
			GATrackWrapperBase.trackEvent(AVATAR_GA_CATEGORY,
					AVATAR_GA_ACTION_TRYCATEGORY, "" + item.getCategoryID(), 1);
		}

	}

	/**
	 * Completion counterpart of drawAvatar(item): removes the overlay, redraws and re-enables the
	 * grid on the main thread.
	 */
	public void drawAvatar() {
		if (avatarView != null) {
			avatarView.dismissProgress();
			avatarView.redraw();

			if (ViewUtils.isMainThread()) {
				_itemGrid.setEnabled(true);
			} else {
				ViewUtils.post(new Runnable() {

					@Override
					public void run() {
						_itemGrid.setEnabled(true);
					}
				});
			}
		}

	}

	/**
	 * Failure counterpart: removes the overlay and re-enables the grid without redrawing.
	 */
	public void drawAvatarFailed() {
		avatarView.dismissProgress();
		if (ViewUtils.isMainThread()) {
			enableItemGrid();
		} else {
			ViewUtils.post(new Runnable() {

				@Override
				public void run() {
					enableItemGrid();
				}
			});
		}
	}

	/**
	 * Fills the operation panel for _selectedItem, which must be non-null, with three layouts by
	 * mode: SELF can buy, gift and manage the wish list, OPPOSITE_GENDER only gifts, FRIEND gifts
	 * and manages the wish list.
	 */
	private void setSelectedState() {
		_itemHintPanel.setVisibility(View.GONE);
		_itemOpPanel.setVisibility(View.VISIBLE);
		if (mode == MODE.SELF) {

			TextView txt = (TextView) rl.findViewById(RR
					.id("op_pipstxt"));
			ImageView pip = (ImageView) rl.findViewById(RR
					.id("op_pips"));

			Boolean isBought = _selectedItem.isItemBought();
			// Bought items show the price in red and hide the buy button, per the table filled in
			// createViews.
			txt.setTextColor(_selectedState.get(isBought)[0]);

			// A price of "None" means the item has no pip price, so price text and icon are
			// hidden.
			if (_selectedItem.getPipPrice().equals("None")) {
				txt.setText(RR.stringID("avatar_item_kind_not_pip"));
				txt.setTextColor(0xffde181d);
				txt.setVisibility(View.GONE);
				pip.setVisibility(View.GONE);
			} else {
				txt.setText(_selectedItem.getPipPrice());

				txt.setVisibility(View.VISIBLE);
				pip.setVisibility(View.VISIBLE);
			}

			TextView tv = (TextView) rl.findViewById(RR
					.id("op_valid_date_text"));
			// The localized template must contain "$days$", which is replaced by the days left; a
			// template "valid $days$ days" with 7 left reads "valid 7 days", and 0 days is
			// coloured red.
			String s = getString(RR.stringID("avatar_valid_days"));
			SpannableStringBuilder ssb = new SpannableStringBuilder(s);
			SpannableString days = new SpannableString(
					String.valueOf(_selectedItem.getLeft_date()));
			if (_selectedItem.getLeft_date() == 0) {
				days.setSpan(new ForegroundColorSpan(0xffff0000), 0,
						String.valueOf(_selectedItem.getLeft_date()).length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			ssb.replace(s.indexOf("$days$"),
					s.indexOf("$days$") + "$days$".length(), days);
			tv.setText(ssb);
			tv.setVisibility(View.VISIBLE);

			if (myTab.getSelectedCategory() instanceof WishListCategory) {
				wishlistButton.setVisibility(View.GONE);
				removeWishlistButton.setVisibility(View.VISIBLE);
			} else {
				wishlistButton.setVisibility(View.VISIBLE);
				removeWishlistButton.setVisibility(View.GONE);
			}
			// Locked or sold-out items keep a visible buy button but with the secondary
			// background.
			confirmButton.setVisibility(_selectedState.get(isBought)[1]);
			confirmButton
					.setBackgroundResource(_selectedItem.isLocked()
							|| _selectedItem.isSoldOut() ? RR
							.drawableID("second_button_bgs") : RR
							.drawableID("button_bgs"));
			confirmButton.setClickable(true);

			// In the wish-list tab the middle buttons are always shown and the gift button hidden;
			// an already bought item keeps its buy button visible but unclickable.
			if (myTab.getSelectedCategory() instanceof WishListCategory) {
				_itemOpPanel.findViewById(RR.id("op_middle"))
						.setVisibility(View.VISIBLE);
				_itemOpPanel.findViewById(RR.id("giftButton"))
						.setVisibility(View.GONE);
				if (_selectedItem.isItemBought()) {
					confirmButton.setVisibility(View.VISIBLE);
					confirmButton.setBackgroundResource(RR
							.drawableID("second_button_bgs"));
					confirmButton.setClickable(false);
				}
			} else {
				_itemOpPanel.findViewById(RR.id("op_middle"))
						.setVisibility(_selectedState.get(isBought)[2]);
				_itemOpPanel.findViewById(RR.id("giftButton"))
						.setVisibility(_selectedState.get(isBought)[3]);
			}

			_itemOpPanel
					.findViewById(RR.id("op_middle"))
					.findViewById(RR.id("sendGiftButton"))
					.setVisibility(View.VISIBLE);

			// A received gift outside the wish-list tab replaces the operation panel with the gift
			// panel, showing the same price and days plus the sender's name and header image.
			if (_selectedItem.isGift()) {
				if (!(myTab.getSelectedCategory() instanceof WishListCategory)) {
					_itemOpPanel.setVisibility(View.GONE);
					_itemHintPanel.setVisibility(View.GONE);
					_giftOpPanel.setVisibility(View.VISIBLE);
					TextView gift_pip_txt = (TextView) rl.findViewById(RR
							.id("gift_op_pipstxt"));

					gift_pip_txt.setTextColor(_selectedState.get(isBought)[0]);
					ImageView pipView = (ImageView) rl.findViewById(RR
							.id("gift_op_pips"));
					if (_selectedItem.getPipPrice().equals("None")) {
						gift_pip_txt
								.setText(RR
										.stringID("avatar_item_kind_not_pip"));
						gift_pip_txt.setTextColor(0xffde181d);
						gift_pip_txt.setVisibility(View.GONE);
						pipView.setVisibility(View.GONE);
					} else {
						gift_pip_txt.setText(_selectedItem.getPipPrice());
					}

					TextView tv1 = (TextView) rl.findViewById(RR
							.id("gift_op_valid_date_text"));
					String s1 = getString(RR
							.stringID("avatar_valid_days"));
					SpannableStringBuilder ssb1 = new SpannableStringBuilder(
							s1);
					SpannableString days1 = new SpannableString(
							String.valueOf(_selectedItem.getLeft_date()));
					if (_selectedItem.getLeft_date() == 0) {
						days1.setSpan(
								new ForegroundColorSpan(0xffff0000),
								0,
								String.valueOf(_selectedItem.getLeft_date())
										.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					ssb1.replace(s1.indexOf("$days$"),
							s1.indexOf("$days$") + "$days$".length(),
							days1);
					tv1.setText(ssb1);
					tv1.setVisibility(View.VISIBLE);
					TextView userText = (TextView) _giftOpPanel
							.findViewById(RR.id("item_user_text"));
					userText.setText(_selectedItem.getSenderName());
					LazyImageView userImage = (LazyImageView) _giftOpPanel
							.findViewById(RR.id("user_avatar"));
					userImage.setImageUrl(_selectedItem.getHeaderUrl());
				}
			} else {
				_itemOpPanel.setVisibility(View.VISIBLE);
				_itemHintPanel.setVisibility(View.GONE);
				_giftOpPanel.setVisibility(View.GONE);

			}
		} else if (mode == MODE.OPPOSITE_GENDER) {
			TextView txt = (TextView) rl.findViewById(RR
					.id("op_pipstxt"));
			ImageView pip = (ImageView) rl.findViewById(RR
					.id("op_pips"));

			if (_selectedItem.getPipPrice().equals("None")) {
				txt.setText(RR.stringID("avatar_item_kind_not_pip"));
				txt.setTextColor(0xffde181d);
				txt.setVisibility(View.GONE);
				pip.setVisibility(View.GONE);
			} else {
				txt.setText(_selectedItem.getPipPrice());
			}

			TextView tv = (TextView) rl.findViewById(RR
					.id("op_valid_date_text"));
			String s = getString(RR.stringID("avatar_valid_days"));
			SpannableStringBuilder ssb = new SpannableStringBuilder(s);
			SpannableString days = new SpannableString(
					String.valueOf(_selectedItem.getLeft_date()));
			ssb.replace(s.indexOf("$days$"),
					s.indexOf("$days$") + "$days$".length(), days);
			tv.setText(ssb);
			tv.setVisibility(View.VISIBLE);

			confirmAllButton.setVisibility(View.INVISIBLE);
			confirmButton.setVisibility(View.GONE);
			_itemOpPanel.findViewById(RR.id("op_middle"))
					.setVisibility(View.INVISIBLE);
			_itemOpPanel.findViewById(RR.id("giftButton"))
					.setVisibility(View.VISIBLE);
			_itemOpPanel
					.findViewById(RR.id("op_middle"))
					.findViewById(RR.id("sendGiftButton"))
					.setVisibility(View.INVISIBLE);
		} else {
			confirmAllButton.setVisibility(View.INVISIBLE);
			TextView txt = (TextView) rl.findViewById(RR
					.id("op_pipstxt"));
			ImageView pip = (ImageView) rl.findViewById(RR
					.id("op_pips"));

			if (_selectedItem.getPipPrice().equals("None")) {
				txt.setText(RR.stringID("avatar_item_kind_not_pip"));
				txt.setTextColor(0xffde181d);
				txt.setVisibility(View.GONE);
				pip.setVisibility(View.GONE);
			} else {
				txt.setText(_selectedItem.getPipPrice());
			}

			TextView tv = (TextView) rl.findViewById(RR
					.id("op_valid_date_text"));
			String s = getString(RR.stringID("avatar_valid_days"));
			SpannableStringBuilder ssb = new SpannableStringBuilder(s);
			SpannableString days = new SpannableString(
					String.valueOf(_selectedItem.getLeft_date()));
			ssb.replace(s.indexOf("$days$"),
					s.indexOf("$days$") + "$days$".length(), days);
			tv.setText(ssb);
			tv.setVisibility(View.VISIBLE);

			if (myTab.getSelectedCategory() instanceof WishListCategory) {
				wishlistButton.setVisibility(View.GONE);
				removeWishlistButton.setVisibility(View.VISIBLE);
			} else {
				wishlistButton.setVisibility(View.VISIBLE);
				removeWishlistButton.setVisibility(View.GONE);
			}

			_itemOpPanel.findViewById(RR.id("op_middle"))
					.setVisibility(View.INVISIBLE);
			_itemOpPanel.findViewById(RR.id("giftButton"))
					.setVisibility(View.VISIBLE);

			confirmButton.setVisibility(View.GONE);
			_itemOpPanel
					.findViewById(RR.id("op_middle"))
					.findViewById(RR.id("sendGiftButton"))
					.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Resets the bottom area to the hint panel; confirm-all shows only in SELF mode and looks
	 * active and clickable only while the avatar wears items not yet purchased.
	 */
	private void setUnselectedState() {
		friendsWidget.hide(true);
		_itemHintPanel.setVisibility(View.VISIBLE);
		_itemOpPanel.setVisibility(View.GONE);
		_giftOpPanel.setVisibility(View.GONE);
		if (mode == MODE.SELF) {
			confirmAllButton.setVisibility(View.VISIBLE);
		} else {
			confirmAllButton.setVisibility(View.GONE);
		}

		if (Avatar.getInstance().existNonPurchasedItem()) {
			confirmAllButton
					.setBackgroundDrawable(Papaya
							.getDrawable(RR.drawableID("button_bgs")));
			confirmAllButton.setClickable(true);
			confirmAllButton.setTextColor(0xffffffff);
		} else {
			confirmAllButton.setBackgroundDrawable(Papaya
					.getDrawable(RR.drawableID("second_button_bgs")));
			confirmAllButton.setClickable(false);
			confirmAllButton.setTextColor(0xff000000);
		}
	}

	/**
	 * The cache key is the mode's category API with its query plus OLD_API, so SELF with gender 1
	 * looks up "avatar/json_tnavatar_categories?gender=1__old". Cached or bundled data wins,
	 * built-in defaults come next, and with neither nothing loads.
	 */
	private void initCategoryFromLocal() {
		String categoryapi = AVATAR_CATEGORY_API;
		switch (mode) {
			case SELF :
				categoryapi = AVATAR_CATEGORY_API
						+ LangUtils.format("?" + CATEGORY_PARA + "=%d", gender);
				break;
			case OPPOSITE_GENDER :
				categoryapi = AVATAR_OPPSITE_SEX_CATEGORY_API
						+ LangUtils.format("?" + CATEGORY_PARA + "=%d", gender);
				break;
			case FRIEND :
				categoryapi = AVATAR_FRIEND_CATEGORY_API
						+ LangUtils.format("?fid=%d", uid);
				break;
		}
		String absoluteUri = PapayaConfigBase.DEFAULT_WEB_ADDRESS
				+ categoryapi + OLD_API;
		CacheFileDescriptor fd = CacheManagerBase.getWebCache()
				.cacheOrBundleFD(absoluteUri, categoryapi + OLD_API);
		String localConfig = null;
		if (ENABLE_CACHE && fd != null) {
			localConfig = IOUtils.stringFromStream(fd.openInput());
		} else if (ENABLE_DEFAULT && gender != -1) {
			localConfig = DEFAULT_CATEGORYS_INFO[gender];
		} else {
			onFailInitCategory();
			return;
		}

		if (localConfig != null && localConfig.length() != 0) {
			try {
				JSONArray json = new JSONArray(localConfig);
				// A positive first element means a usable configuration; the tab is refreshed and
				// the dressed avatar then loads from local data as well.
				if (json.getInt(0) > 0) {
					AvatarCategoryManager.getInstance().initWithConfig(json,
							mode);
					myTab.onSuccessUpdateCategory();
					initDressedAvatarFromLocal();
				} else {
					fd.remove();
				}
			} catch (JSONException e) {
				LogUtils.w("error local avatar category cache: %s", localConfig);
				fd.remove();
				e.printStackTrace();
				onFailInitCategory();
			}
		}
	}

	private void onFailInitCategory() {
	}

	/**
	 * Builds the same query as initCategoryFromLocal and saves the reply to the file that method
	 * reads, so the next local load sees this reply. The request field is set before start so the
	 * delegate accepts only this reply.
	 */
	private void sendCategoryRequest(int gender) {
		String categoryapi = AVATAR_CATEGORY_API;
		switch (mode) {
			case SELF :
				categoryapi = AVATAR_CATEGORY_API
						+ LangUtils.format("?" + CATEGORY_PARA + "=%d", gender);
				break;
			case OPPOSITE_GENDER :
				categoryapi = AVATAR_OPPSITE_SEX_CATEGORY_API
						+ LangUtils.format("?" + CATEGORY_PARA + "=%d", gender);
				break;
			case FRIEND :
				categoryapi = AVATAR_FRIEND_CATEGORY_API
						+ LangUtils.format("?fid=%d", uid);
				break;
		}
		String s = PapayaConfigBase.DEFAULT_WEB_ADDRESS + categoryapi + OLD_API;
		File cacheFile = CacheManagerBase.getWebCache().cachedFile(s, false);
		UrlRequest request = new UrlRequest(WebUtils.createURL(categoryapi),
				false);
		request.setRequireSid(true);
		request.setDelegate(categoryRequestDelegate);
		categoryRequestDelegate.request = request;
		request.connectTimeout = TIMEOUT_L;
		request.readTimeout = TIMEOUT_L;
		if (ENABLE_CACHE) {
			request.setSaveFile(cacheFile);
		}
		request.start(true);
	}

	private void onConnectServerFailed() {

	}

	/**
	 * Loads the dressed avatar from local data. SELF reads the pre-switch snapshot once init is
	 * true, else the saved outfit, and its key ends with the uid; other modes use their API with
	 * the query and no uid.
	 */
	private void initDressedAvatarFromLocal() {
		String dressedAPI = AVATAR_DRESSED_API;
		switch (mode) {
			case SELF :
				if (init)
					dressedAPI = AVATAR_DRESSED_API_PREV;
				else
					dressedAPI = AVATAR_DRESSED_API;
				break;
			case OPPOSITE_GENDER :
				dressedAPI = AVATAR_OPPSITE_SEX_DRESSED_API
						+ LangUtils.format("?" + CATEGORY_PARA + "=%d", gender);
				break;
			case FRIEND :
				dressedAPI = AVATAR_FRIEND_DRESSED_API
						+ LangUtils.format("?fid=%d", uid);
				break;
		}
		String absoluteUri;
		if (mode == MODE.SELF) {
			absoluteUri = WebUtils.createURL(dressedAPI + OLD_API + uid)
					.toString();
		} else {
			absoluteUri = WebUtils.createURL(dressedAPI + OLD_API).toString();
		}
		CacheFileDescriptor fd = CacheManagerBase.getWebCache()
				.cacheOrBundleFD(absoluteUri, dressedAPI + OLD_API);
		String localConfig = null;
		if (mode == MODE.SELF) {
			// The identity comparison works because dressedAPI was assigned the constant itself
			// just above.
			if (dressedAPI == AVATAR_DRESSED_API_PREV && fd == null) {
				// no previous copy cached: fall back to the saved dressed avatar
				absoluteUri = WebUtils
						.createURL(AVATAR_DRESSED_API + OLD_API + uid)
						.toString();
				fd = CacheManagerBase.getWebCache().cacheOrBundleFD(absoluteUri,
						AVATAR_DRESSED_API + OLD_API + uid);
			}
		}

		// Local data first, then the built-in outfit for the gender; with neither, loading stops.
		if (ENABLE_CACHE && fd != null) {
			localConfig = IOUtils.stringFromStream(fd.openInput());
			LogUtils.d(
					"init from cache config : address : %s , contend : %s",
					absoluteUri, localConfig);
		} else if (ENABLE_DEFAULT && gender != -1) {
			localConfig = DEFAULT_DRESSED_INFO[gender];
		} else {
			onFailInitDressedAvatar();
			return;
		}
		if (localConfig != null && localConfig.length() != 0) {
			try {

				JSONArray json = new JSONArray(localConfig);
				if (json.getInt(0) > 0) {
					Avatar.getInstance().initWithConfig(json, this);
					onSuccessUpdateDressedAvatar();
				} else if (fd != null) {
					fd.remove();
				}
			} catch (JSONException e) {
				Log.w("error loading avatar category cache: %s", localConfig);
				fd.remove();
				e.printStackTrace();
				onFailInitDressedAvatar();
			}
		}
	}

	private void onFailInitDressedAvatar() {

	}

	/**
	 * An empty outfit shows the gender's default background image; otherwise the worn items'
	 * images are loaded. Runs after every dressed load and again when the page finishes.
	 */
	private void onSuccessUpdateDressedAvatar() {
		if (LangUtils.isEmpty(Avatar.getInstance().getDressedIDList())) {
			if (ENABLE_DEFAULT && gender != -1) {
				avatarView.setBackgroundDrawable(getDefaultBM(gender));
			}
		} else {
			Avatar.getInstance().loadImages();
		}
	}

	/**
	 * Fetches the dressed avatar for the current mode; the request is recorded in _dressedDelegate
	 * so replies from earlier requests are dropped.
	 */
	private void sendDressedAvatarRequest() {
		String dressedAPI = AVATAR_DRESSED_API;
		switch (mode) {
			case SELF :
				dressedAPI = AVATAR_DRESSED_API;
				break;
			case OPPOSITE_GENDER :
				dressedAPI = AVATAR_OPPSITE_SEX_DRESSED_API
						+ LangUtils.format("?" + CATEGORY_PARA + "=%d", gender);
				break;
			case FRIEND :
				dressedAPI = AVATAR_FRIEND_DRESSED_API
						+ LangUtils.format("?fid=%d", uid);
				break;
		}
		// The save-file key is the one the local reads use: the URL plus "__old", and only SELF mode
		// appends the uid.
		String s = WebUtils.createURL(mode == MODE.SELF ? dressedAPI + OLD_API + uid
				: dressedAPI + OLD_API).toString();
		File cacheFile = CacheManagerBase.getWebCache().cachedFile(s, false);
		String url = dressedAPI;
		UrlRequest request = new DressedItemRequest(WebUtils.createURL(url),
				gender);
		request.setRequireSid(true);
		_dressedDelegate.request = request;
		request.setDelegate(_dressedDelegate);
		request.connectTimeout = TIMEOUT_L;
		request.readTimeout = TIMEOUT_L;
		if (ENABLE_CACHE) {
			request.setSaveFile(cacheFile);
		}
		request.start(true);
	}

	/**
	 * Enables or disables the tab, both panels and the grid together.
	 */
	private void setEventEnable(Boolean enable) {
		myTab.setEnabled(enable);
		_itemHintPanel.setEnabled(enable);
		_itemOpPanel.setEnabled(enable);
		_itemGrid.setEnabled(enable);
	}

	/**
	 * Wires the panel buttons; each one needing a selection does nothing when _selectedItem is
	 * null.
	 */
	private void setButtonListener() {

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_selectedItem != null) {
					purchaseItem(_selectedItem);
				}
			}
		});
		wishlistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_selectedItem != null) {
					addToWishList(_selectedItem);
				}
			}
		});

		removeWishlistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_selectedItem != null) {
					removeFromWishList(_selectedItem);
				}
			}
		});
		confirmAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GATrackWrapperBase.trackEvent(AVATAR_GA_CATEGORY,
						AVATAR_GA_ACTION_BUYALL, Avatar.getInstance()
								.getPurchaseIDList(), 1);
				// showPurchaseAllDialog(2) returning 0 means nothing needs buying, so the outfit
				// is saved right away.
				int result = avatarPurchase.showPurchaseAllDialog(2);
				if (result == 0) {
					saveAvatar();
				}
			}
		});
		// Retry puts the spinner back and asks the tab to repeat its last item request.
		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showGridViewProgress();
				myTab.resendItemRequest();
			}
		});

	}

	/**
	 * Wires the help link, the gift sender link and the gift buttons; only the gift panel's send
	 * button in FRIEND mode passes the current dressed id list.
	 */
	private void setEventListeners() {
		rl.findViewById(RR.id("item_hint_help"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PPYActivityManager.openPRIALink(AvatarActivity.this,
								"static_cg_seed_help?fromAvatar=1&uid=" + uid);
					}
				});

		TextView userText = (TextView) _giftOpPanel
				.findViewById(RR.id("item_user_text"));
		userText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PPYActivityManager
						.openPRIALink(
								AvatarActivity.this,
								LangUtils.format(AVATAR_USER_HOME_URL, _selectedItem
										.getSenderId()));
			}
		});
		_giftOpPanel.findViewById(RR.id("gift_send_button"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mode != MODE.FRIEND) {
							sendGift(_selectedItem, "");
						} else {
							sendGift(_selectedItem,
									Avatar.getInstance().getDressedIDList());
						}
					}
				});
		_itemOpPanel.findViewById(RR.id("giftButton"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendGift(_selectedItem, "");
					}
				});
		_itemOpPanel.findViewById(RR.id("op_middle"))
				.findViewById(RR.id("sendGiftButton"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendGift(_selectedItem, "");
					}
				});

		// Tells the adapter while the grid is scrolling; when scrolling stops, visible cells whose
		// tag still holds an AvatarItemView get their small image loaded and the tag cleared so
		// each loads once.
		_itemGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					_itemAdapter.setScrolling(false);
					// load the images of the visible items once scrolling stops
					int firstVisibleItem = view.getFirstVisiblePosition();
					int visibleItemCount = view.getChildCount();
					for (int index = 0; index < visibleItemCount; index++) {
						AvatarItem item = _itemAdapter
								.getItem(index + firstVisibleItem);
						// A missing item ends the whole pass, not just this cell.
						if(item == null)
							return;
						if (item.getItemKind() == 2) {
							continue;
						}
						View child = view.getChildAt(index);
						if (child != null) {

							AvatarListAdapter.AvatarItemView itemview = (AvatarListAdapter.AvatarItemView) child
									.getTag();

							if (itemview != null) {
								((LazyImageView) itemview.itemImage)
										.setImageUrl(item.getSmallPic());
								child.setTag(null);
							}
						}
					}
				} else {
					_itemAdapter.setScrolling(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				_itemAdapter.setScrolling(false);
			}
		});

	}

	/**
	 * Recheck interval of 2 minutes, 120000 ms.
	 */
	private long CHECK_INTERVAL = 2 * 60 * 1000l;

	/**
	 * With a network the account is requested at once; without one the check repeats every
	 * interval while the activity is active, also retrying the web page each time.
	 */
	private void checkNetworkStatus() {
		if (SysUtils.isNetworkAvailable()) {
			avatarPurchase.sendGetAccountRequest();
		} else {
			ViewUtils.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (active) {
						checkNetworkStatus();

						controller.openInitUrlIfPossible();
					}
				}
			}, CHECK_INTERVAL);
		}
	}

	/**
	 * No wish list in OPPOSITE_GENDER. Since + binds tighter than ?:, only the friend API gets a
	 * query: SELF sends the bare wish-list path, FRIEND with uid 42 sends ?fid=42.
	 */
	private void sendWishListRequest() {
		if (mode != MODE.OPPOSITE_GENDER) {
			UrlRequest request = new UrlRequest(
					WebUtils.createURL(mode == MODE.SELF
							? AVATAR_WISHLIST_API
							: AVATAR_FRIEND_WISHLIST_API
									+ LangUtils.format(
											"?%s=%s",
											mode == MODE.SELF
													? "uid"
													: "fid", uid)), false);
			request.setDelegate(wishlistDelegate);
			request.start(true);
		}
	}

	@Override
	public void onWebLoaded() {
		if (LogUtils.D)
			LogUtils.d("kkkkkkkk onWebLoaded");
	}

	@Override
	public void onPageStarted() {
		if (LogUtils.D) {
			LogUtils.d("kkkkkkkk onPageStarted");
		}
	}

	/**
	 * Page loaded: refresh the wish list, then on the main thread reapply the outfit, allow
	 * JavaScript calls and reveal the web view.
	 */
	@Override
	public void onPageFinished() {
		if (LogUtils.D)
			LogUtils.d("kkkkkkkk onPageFinished");
		sendWishListRequest();
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				onSuccessUpdateDressedAvatar();
				isWebPageLoaded = true;
				webView.setVisibility(View.VISIBLE);

			}
		});
	}

	@Override
	public void onReceivedError(PPYWebView view, int errorCode,
			String description, String failingUrl) {
		if (LogUtils.D)
			LogUtils.w("WebView open url failed       url:%s", failingUrl);
	}

	/**
	 * Reports the asynchronous result of a PhotoHelper save started by SaveAvatarToAlbumDelegate.
	 */
	@Override
	public void onPhotoSaved(URL photoUri, URL baseUri, String photoId,
			boolean result) {
		if (result) {
			ViewUtils.showToast(
					getString(RR.stringID("avatar_save_toast_succeed")),
					Toast.LENGTH_SHORT);
		} else {
			ViewUtils.showToast(
					getString(RR.stringID("avatar_save_toast_failed")),
					Toast.LENGTH_SHORT);
		}

	}

	/**
	 * The title feature is requested before super.onCreate, ahead of any content view, as Android
	 * requires. Without a connected session the user only sees a login prompt and the activity
	 * finishes when it is cancelled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		init = false;
		first = true;

		super.onCreate(savedInstanceState);

		if (Papaya.papaya != null)
			Papaya.papaya.registerCmds(this, CONST_CMD_RECEIVEGIFT);

		if (Papaya.getSession() != null && SocialSessionInternal.getInstance().isConnected()) {
			parseIntent(getIntent());
			// A SELF user with no gender, or an avatar type other than 2, goes through
			// AvatarInitActivity first; the screen is built in onActivityResult.
			if (mode == MODE.SELF
					&& (Papaya.getSession().getGender() == -1 || Papaya
							.getSession().getAvatarType() != 2)) {
				startActivityForResult(new Intent(this,
						AvatarInitActivity.class), REQUEST_INIT);
			} else {
				initViews();
			}
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(RR.stringID("avatar_login_first"))
					.create();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Builds the whole screen. Metrics are read before anything is sized, all delegates exist
	 * before the first requests go out, and the content view is set before the wish-list, banner
	 * and network requests start.
	 */
	private void createViews() {
		_progress = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		_progress.setContentView(new TransparentMaskView(this));
		_progress.setCancelable(false);

		avatarView = new AvatarView(this);

		rl = (RelativeLayout) RelativeLayout.inflate(getApplicationContext(),
				RR.layoutID("avatar_main"), null);

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		myTab = (PPYAvatarTabWidget) rl.findViewById(RR
				.id("myTab"));
		myTab.setEmptyViews(7);
		myTab.addCategorySwitchListener(this);
		myTab.setMode(mode);
		myTab.setUid(getUID());
		_itemHintPanel = (LinearLayout) rl.findViewById(RR
				.id("item_hint_panel"));
		_itemOpPanel = ((LinearLayout) rl.findViewById(RR
				.id("item_op_panel")));
		_giftOpPanel = ((LinearLayout) rl.findViewById(RR
				.id("gift_op_panel")));
		_itemGrid = (GridView) rl.findViewById(RR.id("item_grid"));

		_itemGridProgress = (RelativeLayout) rl
				.findViewById(RR.id("item_grid_progress"));

		controller = prepareWebViewController();

		controller.setOwnerActivity(this);

		controller.setPageDelegate(this);

		avatarPurchase = new AvatarPurchase(this);

		confirmButton = (Button) rl.findViewById(RR
				.id("confirmButton"));
		wishlistButton = (Button) rl.findViewById(RR
				.id("wishlistButton"));
		removeWishlistButton = (Button) rl.findViewById(RR
				.id("removeWishlistButton"));
		confirmAllButton = (Button) rl.findViewById(RR
				.id("confirmAllButton"));
		retryButton = (Button) rl.findViewById(RR
				.id("item_grid_retry_button"));

		if (mode != MODE.SELF) {
			confirmAllButton.setVisibility(View.GONE);
		} else {
			confirmAllButton.setVisibility(View.VISIBLE);
		}

		webView = createAvatarContentView();
		// Hash-code ids give these views ids so the RelativeLayout rules below can align the
		// friends widget to the panel.
		webView.setId(webView.hashCode());
		webView.setVisibility(View.INVISIBLE);

		LinearLayout webViewPanel = (LinearLayout) rl
				.findViewById(RR.id("web_view_panel"));
		webViewPanel.setId(webViewPanel.hashCode());

		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0);
		// Weights 90 and 10 give the avatar nine tenths of the panel's height and the web content
		// the rest.
		llp2.weight = 90.0f;
		if (ENABLE_DEFAULT && gender != -1)
			avatarView.setBackgroundDrawable(getDefaultBM(gender));

		webViewPanel.addView(avatarView, llp2);
		LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0);
		llp3.weight = 10.0f;
		webViewPanel.addView(webView, llp3);

		friendsWidget = new PPYFriendsWishListWidget(this, this);
		// The friends widget is a seventh of the screen width, 102 pixels on a 720-pixel screen.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				dm.widthPixels / 7, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_LEFT, webViewPanel.getId());
		lp.addRule(RelativeLayout.ALIGN_TOP, webViewPanel.getId());
		lp.topMargin = ViewUtils.rp(80);
		rl.addView(friendsWidget, lp);

		// price text color and visibilities of confirm, op_middle and gift button, keyed by "bought"
		_selectedState.put(true, new int[]{0xffde181d,
				View.GONE,
				View.INVISIBLE,
				View.VISIBLE});
		_selectedState.put(false, new int[]{Color.BLACK,
				View.VISIBLE,
				View.VISIBLE,
				View.GONE});

		_dressedDelegate = new DressedAvatarDelegate();
		_savedToAlbumDelegate = new SaveAvatarToAlbumDelegate();
		_savedAvatarDelegate = new SavedAvatarDelegate();
		wishlistDelegate = new WishListDelegate();
		avatarBannerDelegate = new AvatarBannerDelegate();
		removeFromWishListDelegate = new RemoveFromWishListDelegate();
		commentRequestDelegate = new CommentRequestDelegate();
		addWishListRequestDelegate = new AddWishListRequestDelegate();
		categoryRequestDelegate = new CategoryRequestDelegate();
		setGridViewListener();
		ArrayList<AvatarItem> items = new ArrayList<AvatarItem>();
		// The grid starts with just the take-off cell at position 0 until the tab delivers items.
		items.add(AvatarItem.creatTakeOffItem());
		_itemAdapter = new AvatarListAdapter(this, items);
		// Grid cells are three sixteenths of the screen width, 135 pixels on a 720-pixel screen.
		_itemAdapter.viewWidth = dm.widthPixels * 3 / 16;
		_itemGrid.setAdapter(_itemAdapter);
		setButtonListener();
		setEventListeners();
		setContentView(rl);
		myTab.setItemListRequestDelegate(this);
		setUnselectedState();
		sendWishListRequest();
		UrlRequest bannerRequest = new AvatarBannerRequest(WebUtils
				.createURL("avatar/json_TNAvatarBanner"), false);
		bannerRequest.setDelegate(avatarBannerDelegate);
		bannerRequest.start(true);

		checkNetworkStatus();
	}

	/**
	 * Reached from onCreate or after a successful AvatarInitActivity result; views must exist
	 * before initData fills them.
	 */
	private void initViews() {
		createViews();
		initData();
	}

	/**
	 * Returns null when the gender's bundled image is missing; otherwise the previous default
	 * bitmap is recycled first and a new drawable wraps the freshly decoded one.
	 */
	private BitmapDrawable getDefaultBM(int gender) {
		BitmapDrawable bd = null;
		CacheFileDescriptor fd = CacheManagerBase.getWebCache().bundleFD(
				LangUtils.format(DEFAULT_WEB_VIEW_BACKGROUND_PATH, gender));
		if (fd != null) {
			if (defaultBMP != null && defaultBMP.get() != null
					&& !defaultBMP.get().isRecycled()) {
				defaultBMP.get().recycle();
			}
			defaultBMP = new WeakReference<Bitmap>(ViewUtils.bitmapFromFD(fd));
			bd = new BitmapDrawable(defaultBMP.get());
		}
		return bd;
	}

	/**
	 * Rebuilds the screen for the current mode and gender on the main thread: empties the grid,
	 * shows the default background for an empty OPPOSITE_GENDER outfit, reloads categories locally
	 * then from the server, and refreshes the wish list.
	 */
	private void setupViews() {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				disableItemGrid();
				_itemAdapter.clearItems();
				_itemAdapter.notifyDataSetChanged();
				if (mode == MODE.OPPOSITE_GENDER
						&& LangUtils.isEmpty(Avatar.getInstance()
								.getDressedIDList()) && ENABLE_DEFAULT
						&& gender != -1) {
					avatarView
							.setBackgroundDrawable(getDefaultBM(gender));
				}

				initCategoryFromLocal(); // cache system

				sendCategoryRequest(gender);

				confirmAllButton
						.setVisibility(mode == MODE.SELF ? View.VISIBLE
								: View.GONE);
				enableItemGrid();
				sendWishListRequest();
				hideGridViewProgress();
			}

		});

	}

	/**
	 * Reads the activity's current intent, taking uid and gender from the query of its relativeURL
	 * extra, so "static_avatar?uid=42&gender=1" gives uid 42 and gender 1; a non-numeric value
	 * makes Integer.valueOf throw.
	 */
	private void parseIntent(Intent intent) {

		String url = getIntent().getStringExtra("relativeURL");
		if (!LangUtils.isEmpty(url)) {
			if (url.contains("?")) {
				url = url.substring(url.indexOf("?") + "?".length());
				if (!LangUtils.isEmpty(url)) {
					String params[] = url.split("\\&");
					for (String p : params) {
						String kvset[] = p.split("\\=", 2);
						if (kvset.length == 2) {
							if ("uid".equals(kvset[0])) {
								uid = Integer.valueOf(kvset[1]);
							} else if (CATEGORY_PARA.equals(kvset[0])) {
								gender = Integer.valueOf(kvset[1]);
							}
						}
					}
				}
			}
		}
		// Another user's uid means FRIEND; otherwise a gender differing from the session's means
		// OPPOSITE_GENDER with the user's own uid; anything else is SELF with the session's uid
		// and gender.
		if (uid > 0 && uid != Papaya.getSession().getUserID()) {
			mode = MODE.FRIEND;
		} else if (gender >= 0 && gender != Papaya.getSession().getGender()) {
			mode = MODE.OPPOSITE_GENDER;
			uid = Papaya.getSession().getUserID();
		} else {
			mode = MODE.SELF;
			uid = Papaya.getSession().getUserID();
			gender = Papaya.getSession().getGender();
		}
	}

	public int getUID() {
		return uid == -1 ? Papaya.getSession().getUserID() : uid;
	}

	public int getGender() {
		return gender == -1 ? Papaya.getSession().getGender() : gender;
	}

	public int getAvatarVersion() {
		return 1;
	}

	/**
	 * Later resumes rebuild through setupViews because onPause cleared the avatar and adapter; a
	 * loading overlay shows while the avatar has no background.
	 */
	@Override
	protected void onResume() {
		active = true;
		PPYActivityManager.onResumed(this);
		getAvatarVersion();

		super.onResume();

		if (!first && _itemAdapter != null) {
			if (avatarView != null && avatarView.getBackground() == null)
				avatarView.showProgress(Papaya.getString("loading"));
			setupViews();
		}
		first = false;
		if (controller != null) {
			controller.onResume();
		}
	}

	/**
	 * Tears down the shared singletons, adapter, image-version registration and bitmaps, then
	 * drops the delegates and closes the web controller and tab widget.
	 */
	@Override
	public void onDestroy() {
		PPYActivityManager.onDestroyed(this);
		LogUtils.i("ondestroy!");

		super.onDestroy();
		AvatarCategoryManager.getInstance().removeAll();
		AvatarCategoryManager.getInstance().clearItemLists();
		if (_itemAdapter != null) {
			_itemAdapter.clearItems();
			_itemAdapter.releaseAll();
			_itemAdapter.notifyDataSetChanged();
		}
		CacheManagerBase.getImageVersion().removeDelegate(this, 2, getUID());
		if (avatarView != null) {
			avatarView.destroy();
		}

		if (defaultBMP != null && defaultBMP.get() != null
				&& !defaultBMP.get().isRecycled()) {
			defaultBMP.get().recycle();
			defaultBMP = null;
		}
		Avatar.clear();
		_dressedDelegate = null;
		_selectedState.clear();
		addWishListRequestDelegate = null;
		_itemAdapter = null;
		_savedAvatarDelegate = null;
		_savedToAlbumDelegate = null;
		_selectedItem = null;
		avatarBannerDelegate = null;
		avatarPurchase = null;
		categoryRequestDelegate = null;
		removeFromWishListDelegate = null;
		commentRequestDelegate = null;
		wishlistDelegate = null;
		if (controller != null) {
			controller.close();
			ViewUtils.removeFromSuperView(controller.getContentLayout());
		}
		controller = null;
		if (myTab != null) {
			myTab.destroy();
		}

	}

	/**
	 * When only pausing, the outfit is snapshotted and the avatar and grid are cleared so onResume
	 * rebuilds them; the avatar view is destroyed either way.
	 */
	@Override
	protected void onPause() {
		PPYActivityManager.onPaused(this);
		super.onPause();
		if (!isFinishing()) {
			saveCurrentAvatar();
			Avatar.clear();
			if (_itemAdapter != null) {
				_itemAdapter.clearItems();
				_itemAdapter.releaseAll();
				_itemAdapter.notifyDataSetChanged();
			}
		}
		if (avatarView != null) {
			avatarView.destroy();
		}
	}

	/**
	 * Clearing active stops the network recheck loop, and clearing init makes the next launch
	 * fetch the dressed avatar from the server.
	 */
	@Override
	public void finish() {
		active = false;
		init = false;
		if (_progress != null) {
			_progress.dismiss();
			_progress = null;
		}
		PPYActivityManager.onFinished(this);
		if (Papaya.papaya != null)
			Papaya.papaya.unregisterCmd(this, CONST_CMD_RECEIVEGIFT);
		super.finish();
	}

	@Override
	public boolean onImageUpdated(int type, int id, int version) {
		return false;
	}

	/**
	 * Tells the page whether the wish-list tab is now shown and resends the wish count; only done
	 * after the page loaded and outside OPPOSITE_GENDER.
	 */
	@Override
	public void onNewCategorySelected(AvatarCategory category) {
		if (isWebPageLoaded && mode != MODE.OPPOSITE_GENDER && controller != null) {
			if (!(category instanceof AvatarCategory.WishListCategory)) {
				controller.callJS("leaveWishlist()");
			} else {
				controller.callJS("onWishlist()");
			}
			if (LogUtils.D)
				LogUtils.i("setWishNum(%d)", myTab.getWishListLength());
			controller.callJS(LangUtils.format("setWishNum(%d)",
					myTab.getWishListLength()));
		}
	}
}
