/*
 * Shows a horizontal strip of avatar category tabs that scrolls without end, and loads the item
 * list for whichever tab is selected. setItems installs an adapter whose positions wrap around the
 * category array and starts the selection in the middle of a huge range, so the strip can scroll
 * both ways. Selecting a tab notifies CategorySwitchListeners and clears the
 * AvatarItemListRequestDelegate. The delegate is then fed first from AvatarCategoryManager's
 * in-memory lists, or from a saved file or the embedded defaults on a background task, and then
 * from a web request. The web download and the local read share one cache key (request path plus
 * "__old"), so a successful download becomes the next local load. Tab pictures come from a
 * soft-reference bitmap map, the web cache or bundled assets, and the widget itself receives
 * picture-download callbacks so it can refresh the adapter.
 */
package com.jalvedex.avatar.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.avatar.AvatarActivity;
import com.jalvedex.avatar.model.AvatarCategory;
import com.jalvedex.avatar.model.AvatarCategoryManager;
import com.jalvedex.avatar.model.AvatarItem;
import com.jalvedex.base.RR;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;
import com.jalvedex.web.WebDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements RequestDelegate only for category-picture downloads; item-list responses go to the
 * inner AvatarItemListDelegate instead.
 */
public class PPYAvatarTabWidget extends FrameLayout implements UrlRequest.RequestDelegate {
	/**
	 * Child view that owns the scroll position; switchToWishList and getSelectedPosition read its
	 * mSelectedPosition directly.
	 */
	private MyGallery gallery;

	/**
	 * Receiver of item lists and error prompts; it may be null, and every call site checks for
	 * that.
	 */
	private AvatarItemListRequestDelegate itemListRequestDelegate;
	/**
	 * Last category chosen in onItemSelected; responses for any other category id are stored but
	 * not delivered.
	 */
	private AvatarCategory mSelectedCategory;
	/**
	 * One shared delegate, created in the constructor and attached to every AvatarListRequest that
	 * sendItemRequest builds.
	 */
	private AvatarItemListDelegate _avatarItemListDelegate;
	
	/**
	 * Picks which endpoint family sendItemRequest and getItemsFromLocal use; OPPOSITE_GENDER also
	 * flips which default category setItems selects first.
	 */
	private AvatarActivity.MODE mode = AvatarActivity.MODE.SELF;
	public void setUid(int uid) {
		this.uid = uid;
	}
	public void setMode(AvatarActivity.MODE mode) {
		this.mode = mode;
	}
	/**
	 * Friend id passed as fid by the one-argument overloads; it stays -1 until setUid is called.
	 */
	private int uid = -1;
	
	// DEFAULT
	private final String[] DEFAULT_CATEGORY_ITEMS = {
		"[33,[[659, 11, 0, \"01_1.png\", \"../social/avatar/tnavatar_icon?aid=659\", 0, 1, 0, 0, 0, [[\"../social/avatar/tnavatar_image?aid=659~1\", 1]], [659], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [660, 11, 0, \"01_2.png\", \"../social/avatar/tnavatar_icon?aid=660\", 0, 1, 0, 0, 0, [[\"../social/avatar/tnavatar_image?aid=660~1\", 1]], [660], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [661, 11, 0, \"01_3.png\", \"../social/avatar/tnavatar_icon?aid=661\", 0, 1, 0, 0, 0, [[\"../social/avatar/tnavatar_image?aid=661~1\", 1]], [661], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [662, 11, 0, \"01_4.png\", \"../social/avatar/tnavatar_icon?aid=662\", 0, 1, 0, 0, 0, [[\"../social/avatar/tnavatar_image?aid=662~1\", 1]], [662], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [663, 11,0, \"01_5.png\", \"../social/avatar/tnavatar_icon?aid=663\", 0, 1, 0, 0, 0, [[\"../social/avatar/tnavatar_image?aid=663~1\", 1]], [663], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [664, 11, 0, \"01_6.png\", \"../social/avatar/tnavatar_icon?aid=664\", 0, 1, 0, 0, 0, [[\"../social/avatar/tnavatar_image?aid=664~1\", 1]], [664], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [665, 11, 0, \"02_1.png\", \"../social/avatar/tnavatar_icon?aid=665\", 999, 1, 499, 0, 0, [[\"../social/avatar/tnavatar_image?aid=665~1\", 1]], [665], 1, 1, 0, 1, 2, 1, 60, 0, -1, \"\", \"\", \"\"], [666, 11, 0,\"02_2.png\", \"../social/avatar/tnavatar_icon?aid=666\", 999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=666~1\", 1]], [666], 2, 1, 0, 1, 2, 1, 60, 0, -1, \"\", \"\", \"\"], [667, 11, 0,\"02_3.png\", \"../social/avatar/tnavatar_icon?aid=667\", 999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=667~1\", 1]], [667], 3, 1, 0, 1, 2, 1, 60, 0, -1, \"\", \"\", \"\"], [668, 11, 0,\"02_4.png\", \"../social/avatar/tnavatar_icon?aid=668\", 999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=668~1\", 1]], [668], 4, 1, 0, 1, 2, 1, 60, 0, -1, \"\", \"\", \"\"], [669, 11, 0,\"02_5.png\", \"../social/avatar/tnavatar_icon?aid=669\", 999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=669~1\", 1]], [669], 5, 1, 0, 1, 2, 1, 60, 0, -1, \"\", \"\", \"\"], [670, 11, 0,\"02_6.png\", \"../social/avatar/tnavatar_icon?aid=670\", 999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=670~1\", 1]], [670], 6, 1, 0, 1, 2, 1, 60, 0, -1, \"\", \"\", \"\"], [671, 11, 0,\"03_1.png\", \"../social/avatar/tnavatar_icon?aid=671\", 1499, 1, 749, 0, 0, [[\"../social/avatar/tnavatar_image?aid=671~1\", 1]], [671], 1, 1, 0, 1, 3, 1, 60, 0, -1, \"\", \"\", \"\"], [672, 11, 0, \"03_2.png\", \"../social/avatar/tnavatar_icon?aid=672\", 1499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=672~1\", 1]], [672], 2, 1, 0, 1, 3, 1, 60, 0, -1, \"\", \"\", \"\"], [673, 11, 0, \"03_3.png\", \"../social/avatar/tnavatar_icon?aid=673\", 1499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=673~1\", 1]], [673], 3, 1, 0, 1, 3, 1, 60, 0, -1, \"\", \"\", \"\"], [674, 11,0, \"03_4.png\", \"../social/avatar/tnavatar_icon?aid=674\", 1499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=674~1\", 1]], [674], 4, 1, 0, 1, 3, 1, 60, 0, -1, \"\", \"\", \"\"], [675, 11,0, \"03_5.png\", \"../social/avatar/tnavatar_icon?aid=675\", 1499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=675~1\", 1]], [675], 5, 1, 0, 1, 3, 1, 60, 0, -1, \"\", \"\", \"\"], [676, 11, 0, \"03_6.png\", \"../social/avatar/tnavatar_icon?aid=676\", 1499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=676~1\", 1]], [676], 6, 1, 0, 1, 3, 1, 60, 0, -1, \"\", \"\", \"\"], [677, 11, 0, \"04_1.png\", \"../social/avatar/tnavatar_icon?aid=677\", 2499, 1, 1249, 0, 0, [[\"../social/avatar/tnavatar_image?aid=677~1\", 1]], [677], 1, 1, 0, 1, 4, 1, 60, 0, -1, \"\", \"\", \"\"], [678,11, 0, \"04_2.png\", \"../social/avatar/tnavatar_icon?aid=678\", 2499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=678~1\", 1]], [678], 2, 1, 0, 1, 4, 1, 60, 0, -1, \"\", \"\", \"\"], [679, 11, 0, \"04_3.png\", \"../social/avatar/tnavatar_icon?aid=679\", 2499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=679~1\", 1]], [679], 3, 1, 0, 1, 4, 1, 60, 0, -1, \"\", \"\", \"\"], [680, 11, 0, \"04_4.png\", \"../social/avatar/tnavatar_icon?aid=680\", 2499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=680~1\", 1]], [680], 4, 1, 0, 1, 4, 1, 60, 0, -1, \"\", \"\", \"\"], [681, 11, 0, \"04_5.png\", \"../social/avatar/tnavatar_icon?aid=681\", 2499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=681~1\", 1]], [681], 5, 1, 0, 1, 4, 1, 60, 0, -1, \"\", \"\", \"\"], [682, 11, 0, \"04_6.png\", \"../social/avatar/tnavatar_icon?aid=682\", 2499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=682~1\", 1]], [682], 6, 1, 0, 1, 4, 1, 60, 0, -1, \"\", \"\", \"\"], [683, 11, 0, \"05_1.png\", \"../social/avatar/tnavatar_icon?aid=683\", 2999, 1, 1499, 0, 0, [[\"../social/avatar/tnavatar_image?aid=683~1\", 1]], [683], 1, 1, 0, 1, 5, 1, 60, 0, -1, \"\", \"\", \"\"], [684, 11, 0, \"05_2.png\", \"../social/avatar/tnavatar_icon?aid=684\", 2999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=684~1\", 1]], [684], 2, 1, 0, 1, 5, 1, 60, 0, -1, \"\", \"\", \"\"], [685, 11, 0, \"05_3.png\", \"../social/avatar/tnavatar_icon?aid=685\", 2999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=685~1\", 1]], [685], 3, 1, 0, 1, 5, 1, 60, 0, -1, \"\", \"\", \"\"], [686, 11, 0, \"05_4.png\", \"../social/avatar/tnavatar_icon?aid=686\", 2999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=686~1\", 1]], [686], 4, 1, 0, 1, 5, 1, 60, 0, -1, \"\", \"\",\"\"], [687, 11, 0, \"05_5.png\", \"../social/avatar/tnavatar_icon?aid=687\", 2999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=687~1\", 1]], [687], 5, 1, 0, 1, 5, 1, 60, 0, -1, \"\", \"\",\"\"], [688, 11, 0, \"05_6.png\", \"../social/avatar/tnavatar_icon?aid=688\", 2999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=688~1\", 1]], [688], 6, 1, 0, 1, 5, 1, 60, 0, -1, \"\", \"\", \"\"], [689, 11, 0, \"06_1.png\", \"../social/avatar/tnavatar_icon?aid=689\", 3999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=689~1\", 1]], [689], 1, 1, 0, 1, 6, 1, 60, 0, -1, \"\", \"\", \"\"], [690, 11, 0, \"06_2.png\", \"../social/avatar/tnavatar_icon?aid=690\", 3999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=690~1\", 1]], [690], 1, 1, 0, 1, 6, 1, 60, 0, -1, \"\",\"\", \"\"], [698, 11, 0, \"0\", \"../social/avatar/tnavatar_icon?aid=698\", 0, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=698~1\", 1]], [698], 1, 1, 0, 1, 1000, 1, 100, 0, -1, \"\", \"\", \"\"]]]",
		"[33,[[1817, 25, 1, \"01_1.png\", \"../social/avatar/tnavatar_icon?aid=1817\", 0, 1, 0, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1817~1\", 1]], [1817], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [1818, 25, 1, \"01_2.png\", \"../social/avatar/tnavatar_icon?aid=1818\", 0, 1, 0, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1818~1\", 1]], [1818], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [1819, 25, 1, \"01_3.png\", \"../social/avatar/tnavatar_icon?aid=1819\", 0, 1, 0, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1819~1\", 1]], [1819], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [1820, 25, 1, \"01_4.png\", \"../social/avatar/tnavatar_icon?aid=1820\", 0, 1, 0, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1820~1\", 1]], [1820], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [1821, 25, 1, \"01_5.png\", \"../social/avatar/tnavatar_icon?aid=1821\", 0, 1, 0, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1821~1\", 1]], [1821], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [1822, 25, 1, \"01_6.png\", \"../social/avatar/tnavatar_icon?aid=1822\", 0, 1, 0, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1822~1\", 1]], [1822], 1, 0, 0, 1, 1, 1, 60, 1, -1, \"\", \"\", \"\"], [1823, 25, 1, \"02_1.png\", \"../social/avatar/tnavatar_icon?aid=1823\", 999, 1, 499, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1823~1\", 1]], [1823], 1, 1, 0, 1, 2, 1, 60, 0, -1, \"\", \"\", \"\"], [1824, 25, 1, \"02_2.png\", \"../social/avatar/tnavatar_icon?aid=1824\", 999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1824~1\", 1]], [1824], 2, 1, 0, 1, 2, 1, 60, 0, -1, \"\", \"\", \"\"], [1825, 25, 1, \"02_3.png\", \"../social/avatar/tnavatar_icon?aid=1825\", 999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1825~1\", 1]], [1825], 3, 1, 0, 1, 2, 1, 60, 0, -1, \"\", \"\", \"\"], [1826, 25, 1, \"02_4.png\", \"../social/avatar/tnavatar_icon?aid=1826\", 999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1826~1\", 1]], [1826], 4, 1, 0, 1, 2, 1, 60, 0, -1, \"\", \"\", \"\"], [1827, 25, 1, \"02_5.png\", \"../social/avatar/tnavatar_icon?aid=1827\", 999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1827~1\", 1]], [1827], 5, 1, 0, 1, 2, 1, 60, 0, -1, \"\", \"\", \"\"], [1828, 25, 1, \"02_6.png\", \"../social/avatar/tnavatar_icon?aid=1828\", 999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1828~1\", 1]], [1828], 6, 1, 0, 1, 2, 1, 60, 0, -1, \"\", \"\", \"\"], [1829, 25, 1, \"03_1.png\", \"../social/avatar/tnavatar_icon?aid=1829\", 1499, 1, 749, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1829~1\", 1]], [1829], 1, 1, 0, 1, 3, 1, 60, 0, -1, \"\", \"\", \"\"], [1830, 25, 1, \"03_2.png\", \"../social/avatar/tnavatar_icon?aid=1830\", 1499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1830~1\", 1]], [1830], 2, 1, 0, 1, 3, 1, 60, 0, -1, \"\", \"\", \"\"], [1831, 25, 1, \"03_3.png\", \"../social/avatar/tnavatar_icon?aid=1831\", 1499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1831~1\", 1]], [1831], 3, 1, 0, 1, 3, 1, 60, 0, -1, \"\", \"\", \"\"], [1832, 25, 1, \"03_4.png\", \"../social/avatar/tnavatar_icon?aid=1832\", 1499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1832~1\", 1]], [1832], 4, 1, 0, 1, 3, 1, 60, 0, -1, \"\", \"\", \"\"], [1833, 25, 1, \"03_5.png\", \"../social/avatar/tnavatar_icon?aid=1833\", 1499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1833~1\", 1]], [1833], 5, 1, 0, 1, 3, 1, 60, 0, -1, \"\", \"\", \"\"], [1834, 25, 1, \"03_6.png\", \"../social/avatar/tnavatar_icon?aid=1834\", 1499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1834~1\", 1]], [1834], 6, 1, 0, 1, 3, 1, 60, 0, -1, \"\", \"\", \"\"], [1835, 25, 1, \"04_1.png\", \"../social/avatar/tnavatar_icon?aid=1835\", 2499, 1, 1249, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1835~1\", 1]], [1835], 1, 1, 0, 1, 4, 1, 60, 0, -1, \"\", \"\", \"\"], [1836, 25, 1, \"04_2.png\", \"../social/avatar/tnavatar_icon?aid=1836\", 2499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1836~1\", 1]], [1836], 2, 1, 0, 1, 4, 1, 60, 0, -1, \"\", \"\", \"\"], [1837, 25, 1, \"04_3.png\", \"../social/avatar/tnavatar_icon?aid=1837\", 2499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1837~1\", 1]], [1837], 3, 1, 0, 1, 4, 1, 60, 0, -1, \"\", \"\", \"\"], [1838, 25, 1, \"04_4.png\", \"../social/avatar/tnavatar_icon?aid=1838\", 2499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1838~1\", 1]], [1838], 4, 1, 0, 1, 4, 1, 60, 0, -1, \"\", \"\", \"\"], [1839, 25, 1, \"04_5.png\", \"../social/avatar/tnavatar_icon?aid=1839\", 2499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1839~1\", 1]], [1839], 5, 1, 0, 1, 4, 1, 60, 0, -1, \"\", \"\", \"\"], [1840, 25, 1, \"04_6.png\", \"../social/avatar/tnavatar_icon?aid=1840\", 2499, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1840~1\", 1]], [1840], 6, 1, 0, 1, 4, 1, 60, 0, -1, \"\", \"\", \"\"], [1841, 25, 1, \"05_1.png\", \"../social/avatar/tnavatar_icon?aid=1841\", 2999, 1, 1499, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1841~1\", 1]], [1841], 1, 1, 0, 1, 5, 1, 60, 0, -1, \"\", \"\", \"\"], [1842, 25, 1, \"05_2.png\", \"../social/avatar/tnavatar_icon?aid=1842\", 2999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1842~1\", 1]], [1842], 2, 1, 0, 1, 5, 1, 60, 0, -1, \"\", \"\", \"\"], [1843, 25, 1, \"05_3.png\", \"../social/avatar/tnavatar_icon?aid=1843\", 2999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1843~1\", 1]], [1843], 3, 1, 0, 1, 5, 1, 60, 0, -1, \"\", \"\", \"\"], [1844, 25, 1, \"05_4.png\", \"../social/avatar/tnavatar_icon?aid=1844\", 2999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1844~1\", 1]], [1844], 4, 1, 0, 1, 5, 1, 60, 0, -1, \"\", \"\", \"\"], [1845, 25, 1, \"05_5.png\", \"../social/avatar/tnavatar_icon?aid=1845\", 2999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1845~1\", 1]], [1845], 5, 1, 0, 1, 5, 1, 60, 0, -1, \"\", \"\", \"\"], [1846, 25, 1, \"05_6.png\", \"../social/avatar/tnavatar_icon?aid=1846\", 2999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1846~1\", 1]], [1846], 6, 1, 0, 1, 5, 1, 60, 0, -1, \"\", \"\", \"\"], [1847, 25, 1, \"06_1.png\", \"../social/avatar/tnavatar_icon?aid=1847\", 3999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1847~1\", 1]], [1847], 1, 1, 0, 1, 6, 1, 60, 0, -1, \"\", \"\", \"\"], [1848, 25, 1, \"06_2.png\", \"../social/avatar/tnavatar_icon?aid=1848\", 3999, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1848~1\", 1]], [1848], 1, 1, 0, 1, 6, 1, 60, 0, -1, \"\", \"\", \"\"], [1856, 25, 1, \"0\", \"../social/avatar/tnavatar_icon?aid=1856\", 0, 0, -1, 0, 0, [[\"../social/avatar/tnavatar_image?aid=1856~1\", 1]], [1856], 1, 1, 0, 1, 1000, 1, 100, 0, -1, \"\", \"\", \"\"]]]",
		
	};
	/**
	 * Default category id, indexed by the session gender: gender 0 maps to 11 and gender 1 to 25,
	 * and DEFAULT_CATEGORY_ITEMS uses the same index for its embedded JSON. Only indexes 0 and 1
	 * exist, and both lookups check for -1 first.
	 */
	private final int[] DEFAULT_CATEGORY_ID = {11,25};
	
	// SELECT TAB
	private int mSelectedTab = 0;
	// widget
	private int max_tabs_in_screen = 7;
	public int getMaxTabsInScreen(){
		return max_tabs_in_screen;
	}
	public void setMaxTabsInScreen(int max_tabs_in_screen){
		this.max_tabs_in_screen = max_tabs_in_screen;
	}
	/**
	 * Pixel gap used as the gallery's top padding and as the spacing between placeholder tabs, and
	 * subtracted from the centre position.
	 */
	private int margin = 4;
	/**
	 * Delegates to the two-argument constructor, which does all the setup.
	 */
	public PPYAvatarTabWidget(Context context) {
		this(context,null);
	}
	
	public AvatarCategory getSelectedCategory(){
		return mSelectedCategory;
	}
	
	/**
	 * Uses the uid field as the friend id.
	 */
	protected void getItemsFromLocal(AvatarCategory category){
		getItemsFromLocal(category,uid);
	}
	/**
	 * Most recent local-load task, kept so the next call can cancel it.
	 */
	AsyncTask<Void, Integer, Void> task;
	/**
	 * Loads a category's items without the network on an AsyncTask. It builds the same request
	 * path as sendItemRequest, reads the file the web request saved under that path plus "__old",
	 * or falls back to the embedded default JSON, then parses, stores and delivers the list the
	 * same way AvatarItemListDelegate does.
	 */
	protected void getItemsFromLocal(final AvatarCategory category ,final int fid){
		// cancel(false) does not interrupt a task that is already running, so an earlier load can
		// still finish; the id check before delivery keeps its list from reaching the delegate
		// once the selection has moved on.
		if(task != null)
			task.cancel(false);
		task = new AsyncTask<Void, Integer, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				String request = null;
				// Wish-list categories use their own endpoints; every other category is keyed by
				// category id plus gender, or by friend id in FRIEND mode.
				if(!(category instanceof AvatarCategory.WishListCategory)) {
					switch (mode){
					case SELF://请求某个tab的物品信息
						request = "avatar/json_tnavatar_items" 
								+ LangUtils.format( "?cid=%s&gender=%s", category.getId(),category.getGender()); 
						break;
					case OPPOSITE_GENDER :
						request = "avatar/json_tnavatar_sexchanged_items" 
								+ LangUtils.format( "?cid=%s&gender=%s", category.getId(),category.getGender()); 
						break;
					case FRIEND://请求好友的autar
						request = "avatar/json_tnavatar_friend_items" 
							+ LangUtils.format( "?cid=%s&fid=%s", category.getId(),fid); 
						break;
					default:
						break;
					}
				} else {
					switch (mode){
					case SELF://请求wishList
						request = LangUtils.format("%s?uid=%s", "avatar/json_tnwish_list", ((AvatarCategory.WishListCategory)category).getUID());
						break;
					case OPPOSITE_GENDER :
						// There is no wish-list endpoint for this mode, so nothing is loaded.
						return null;
					case FRIEND://请求好友的wish list
						request = LangUtils.format("%s?fid=%s", "avatar/json_tnfriendwish_list", fid);
						break;
					default:
						break;
					}
				}
				// Must match the key sendItemRequest passes to setSaveFile, otherwise the file
				// written by the last download would never be found here.
				request += "__old";
				File fd = CacheManagerBase.getWebCache().cachedFile(request, true);
				String result = null;
				// Read here because the embedded default data is chosen per gender.
				int gender = Papaya.getSession().getGender();
				// A saved download takes priority over the embedded default whenever caching is
				// enabled and the cache reports a file.
				if(AvatarActivity.ENABLE_CACHE && fd != null){
					try {
						result = IOUtils.stringFromStream(new FileInputStream(fd));
					} catch (FileNotFoundException e) {
						// A file the cache reported but that cannot be opened is deleted, and this
						// load ends without a result.
						fd.delete();
						return null;
					}
				} else if(AvatarActivity.ENABLE_DEFAULT && gender != -1 && DEFAULT_CATEGORY_ID[gender] == category.getId()){
					result = DEFAULT_CATEGORY_ITEMS[gender];
				} else {
					return null;
				}
				if (result != null && result.length() != 0) {
					JSONArray itemArray = null;
					try {
						itemArray = new JSONArray(result);
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
					if(itemArray == null) return null;
					try {
						// Element 0 is the item count n and element 1 is the array of item arrays;
						// optInt gives 0 when element 0 is missing or not a number, which skips
						// the loop. For example, "[2,[[...],[...]]]" yields two items plus the
						// take-off entry.
						int length = itemArray.optInt(0, 0);
						// 返回数组
						ArrayList<AvatarItem> itemList = new ArrayList<AvatarItem>(length+1);
						if(length > 0){
							itemArray = itemArray.getJSONArray(1);
							for(int i = 0;i<length;i++){
								// Only the first n entries are read; entries that are not arrays,
								// or indexes past the end, give null and are skipped, so the list
								// can be shorter than n.
								JSONArray item = itemArray.optJSONArray(i);
								if (item != null) {
									AvatarItem avatarItem = AvatarItem.createItem(item);
									itemList.add(avatarItem);
								}	
							}
						}
						// Index 0 is always the take-off entry; getWishListLength subtracts one to
						// account for it.
						itemList.add(0, AvatarItem.creatTakeOffItem());
						if(category != null){
							// Replaces whatever list the manager held for this id, so the next
							// selection of this category is served from memory in onItemSelected.
							AvatarCategoryManager.getInstance().removeItems(category.getId());
							AvatarCategoryManager.getInstance().putItemList(category.getId(),itemList);
						}
						// Delivers only if this category is still the selected one; this call is
						// made from doInBackground, on the AsyncTask worker thread rather than the
						// UI thread.
						if (itemListRequestDelegate != null && (category == null || category.getId() == mSelectedCategory.getId())) {
							itemListRequestDelegate.onAvatarItemListRequestFinished(itemList, 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Uses the uid field as the friend id.
	 */
	public void sendItemRequest(AvatarCategory category){
		sendItemRequest(category, uid);
	}
	/**
	 * 发送物品请求
	 */
	public void sendItemRequest(AvatarCategory category, int fid) {
		// The request path is built exactly as in getItemsFromLocal, so both sides agree on the
		// cache key derived from it.
		String request = null;
		if(!(category instanceof AvatarCategory.WishListCategory)) {
			switch (mode){
			case SELF://请求某个tab的物品信息
				request = "avatar/json_tnavatar_items" 
						+ LangUtils.format( "?cid=%s&gender=%s", category.getId(),category.getGender()); 
				break;
			case OPPOSITE_GENDER :
				request = "avatar/json_tnavatar_sexchanged_items" 
						+ LangUtils.format( "?cid=%s&gender=%s", category.getId(),category.getGender()); 
				break;
			case FRIEND://请求好友的autar
				request = "avatar/json_tnavatar_friend_items" 
					+ LangUtils.format( "?cid=%s&fid=%s", category.getId(),fid); 
				break;
			default:
				break;
			}
		} else {
			switch (mode){
			case SELF://请求wishList
				request = LangUtils.format("%s?uid=%s", "avatar/json_tnwish_list", ((AvatarCategory.WishListCategory)category).getUID());
				break;
			case OPPOSITE_GENDER :
				// No wish-list endpoint exists for this mode, so no request is sent.
				return;
			case FRIEND://请求好友的wish list
				request = LangUtils.format("%s?fid=%s", "avatar/json_tnfriendwish_list", fid);
				break;
			default:
				break;
			}
		}
		// Key of the file the download is saved to; getItemsFromLocal reads the same key back.
		String oldRequest = request+"__old";
		
		final WebCache webCache = CacheManagerBase.getWebCache();
		final WebDispatcher webDispatcher = Papaya.webDispatcher;
		// Looked up even when caching is off, but attached as the save file only when ENABLE_CACHE
		// is set.
		File cacheFile = webCache.cachedFile(oldRequest, false);
		// The request carries its category, so the response is stored under the right id even
		// after the user moves to another tab.
		final AvatarListRequest itemListRequest = new AvatarListRequest(category);
		itemListRequest.setUrl(WebUtils.createURL(request));
		itemListRequest.setCacheable(false);
		itemListRequest.setDelegate(_avatarItemListDelegate);
		if(AvatarActivity.ENABLE_CACHE)
			itemListRequest.setSaveFile(cacheFile);
		// A URL that is already queued is not queued again, so quick back-and-forth between tabs
		// does not pile up requests for one category; the timeouts are set only on a request that
		// is actually inserted.
		if (!webDispatcher.existInQueue(itemListRequest.getUrl())) {
			itemListRequest.connectTimeout = 10000;
			itemListRequest.readTimeout = 10000;
			webDispatcher.insertRequest(itemListRequest);
		}	
	}
	/**
	 * 重新发送物品请求
	 */
	public void resendItemRequest(){
		// Re-fetches the current tab, for instance after showRetry, using uid as the friend id.
		this.sendItemRequest(mSelectedCategory);
	}
	
	/**
	 * Downloads a tab picture into the web cache under its pic path, the same key getView looks
	 * up; this widget is the delegate, so a finished download triggers an adapter refresh.
	 */
	protected void sendCategoryPicRequest(AvatarCategory cate){
		UrlRequest request = new UrlRequest(WebUtils.createURL(cate.getPic()), false);
		request.setDelegate(this);
		request.setSaveFile(CacheManagerBase.getWebCache().cachedFile(cate.getPic(), false));
		request.connectTimeout = 10000;
		request.readTimeout = 10000;
		request.start(false);
	}
	/**
	 * 成功更新类别
	 */
	public void onSuccessUpdateCategory(){
		if(LogUtils.D) LogUtils.d("update category succeed!");
		// Rebuilds the tabs from the manager's categories, then requests every picture that the
		// web cache does not report; wish-list tabs are skipped because they use a bundled
		// drawable.
		AvatarCategory[]  items = AvatarCategoryManager.getInstance().getAllCates();
		setItems(items);
		if(items != null){
			for(AvatarCategory cate :items){
				if(!(cate instanceof AvatarCategory.WishListCategory)){
					File f = CacheManagerBase.getWebCache().cachedFile(cate.getPic(), true);
					if(f == null)
						sendCategoryPicRequest(cate);
				}
			}
			// Refreshes the strip once more after the picture requests are queued; pictures that
			// arrive later trigger their own refresh in requestFinished.
			ViewUtils.post(new Runnable() {
				@Override
				public void run() {
					if(gallery.getAdapter() != null)
						((ArrayAdapter<AvatarCategory>)gallery.getAdapter()).notifyDataSetChanged();
					gallery.invalidate();		
				}
			});
		}
	}
	/**
	 * Installs an adapter that presents the categories as an endless loop, then selects the
	 * default tab. All of this runs in a posted Runnable, so the gallery keeps its old adapter
	 * until the current UI message has finished.
	 */
	public void setItems(final AvatarCategory[] categories) {
		post(new Runnable(){
			@Override
			public void run() {
				gallery.setAdapter(new ArrayAdapter<AvatarCategory>(getContext(),-1,categories){
					public int getCount() {
				     	// A near-unbounded count lets the strip scroll both ways; positions are
				     	// mapped back with position % categories.length.
				     	return Integer.MAX_VALUE;
				     }
					public View getView(int position, View convertView, ViewGroup parent) {
						ImageView iv = null;
						// A reusable view carries its own ImageView as its tag; a view whose tag
						// is null (a tab with no picture yet) is never reused, so it is rebuilt
						// once a picture can be found.
						if (convertView == null || convertView.getTag() == null) {
							iv = new ImageView(getContext());
						} else {
							iv = (ImageView)convertView.getTag();
						}
						if(categories.length>0){
							final AvatarCategory category = categories[position % categories.length];
							// Id -1 is the wish-list tab, drawn from a bundled drawable instead of
							// a downloaded picture.
							if(category.getId() == -1){
								iv.setImageDrawable(Papaya.getDrawable(RR.drawableID("avatar_category_wishlist")));
								// Layout size is built from tab_item_width * 83 / 65 and
								// tab_item_width; for example, 68 gives 86 and 68.
								iv.setLayoutParams(new MyGallery.LayoutParams(tab_item_width * 83 / 65, tab_item_width));
								iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
								convertView = iv;
								convertView.setBackgroundResource(RR.drawableID("avatar_tab_bg_selected"));
								convertView.setTag(iv);
							} else {
								//缓存检查
								SoftReference<Bitmap> bmp = catepics.get(category.getId());
								// The GC may clear the soft reference, and destroy recycles the
								// bitmaps, so both cases fall through to reloading the picture.
								if(bmp == null || bmp.get() == null || bmp.get().isRecycled()){
									// Lookup order is the in-memory bitmap, then the downloaded
									// picture in the web cache, then a bundled asset named after
									// the category id, and finally an empty tab.
									if(CacheManagerBase.getWebCache().cachedFile(category.getPic(), true) == null){
										CacheFileDescriptor fd = CacheManagerBase.getWebCache().bundleFD("images/avatar/categorys/ppy_avatar_category_"+category.getId() + ".png");
										if(fd == null){
											iv.setLayoutParams(new MyGallery.LayoutParams(tab_item_width * 83 / 65, tab_item_width));
											convertView = iv;
											convertView.setBackgroundResource(RR.drawableID("avatar_tab_bg_selected"));
											// The null tag marks this view as a placeholder, so
											// the next getView builds a fresh ImageView for this
											// position.
											convertView.setTag(null);
										} else {
											if(LogUtils.D)LogUtils.i("loading from assets!");
											Bitmap tmpBmp = ViewUtils.bitmapFromFD(fd);
											// Keeps the decoded bitmap, so later scrolling skips
											// decoding it again.
											catepics.put(category.getId(), new SoftReference<Bitmap>(tmpBmp));
											iv.setImageDrawable(new BitmapDrawable(tmpBmp));
											iv.setLayoutParams(new MyGallery.LayoutParams(tab_item_width * 83 / 65, tab_item_width));
											iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
											convertView = iv;
											convertView.setBackgroundResource(RR.drawableID("avatar_tab_bg_selected"));
											convertView.setTag(iv);
										}
									} else {
										File file = CacheManagerBase.getWebCache().cachedFile(category.getPic(), true);
										if(LogUtils.D)LogUtils.i("loading from cache! pic:%s, %s", category.getPic(),file == null ? null: file.getPath());
										Bitmap tmpBmp = ViewUtils.bitmapFromFD(CacheManagerBase.getWebCache().cachedFD(category.getPic()));
										catepics.put(category.getId(), new SoftReference<Bitmap>(tmpBmp));
										iv.setImageDrawable(new BitmapDrawable(tmpBmp));
										iv.setLayoutParams(new MyGallery.LayoutParams(tab_item_width * 83 / 65, tab_item_width));
										iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
										convertView = iv;
										convertView.setBackgroundResource(RR.drawableID("avatar_tab_bg_selected"));
										convertView.setTag(iv);
									}
								} else {
									iv.setImageDrawable(new BitmapDrawable(bmp.get()));
									iv.setLayoutParams(new MyGallery.LayoutParams(tab_item_width * 83 / 65, tab_item_width));
									iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
									convertView = iv;
									convertView.setBackgroundResource(RR.drawableID("avatar_tab_bg_selected"));
									convertView.setTag(iv);
								}
							}
						} else {
							// With no categories, every position shows an empty background tab.
							convertView = iv;
							convertView.setBackgroundResource(RR.drawableID("avatar_tab_bg_selected"));
							iv.setLayoutParams(new MyGallery.LayoutParams(tab_item_width * 83 / 65, tab_item_width));
						}
						return convertView;
					}
					@Override
					public AvatarCategory getItem(int position) {
						// Wraps the same way getView does; returns null when the array is empty,
						// and onItemSelected ignores null.
						return categories.length > 0 ? categories[position % categories.length] : null;
					}
				});
				// Starts in the middle of the virtual range, at 1073741823, so the user can scroll
				// far in either direction.
				int select = Integer.MAX_VALUE / 2;
				final int length = categories.length;
				int i=0;
				int gender = Papaya.getSession().getGender();
				// 找到默认类别的位置
				for(; i<length; i++,select++){
					// Walks at most one full cycle from the middle. With 5 categories and the
					// default at index 0, select 1073741823 maps to index 3, then 4, then 0, and
					// stops at 1073741825. An unknown gender (-1) stops at once, and
					// OPPOSITE_GENDER looks for the other gender's default id. If nothing matches,
					// select ends at MAX/2 + length, which maps to the same index as the start.
					if(gender == -1 || ((mode != AvatarActivity.MODE.OPPOSITE_GENDER && categories[select%length].getId() == DEFAULT_CATEGORY_ID[gender])
							|| (mode == AvatarActivity.MODE.OPPOSITE_GENDER && categories[select%length].getId() == (DEFAULT_CATEGORY_ID[gender==0? 1: 0]))))
								break;
				}
				gallery.setEnabled(true);
				gallery.setSelectionInt(select,false);
				// Negative spacing makes neighbouring tabs overlap; Java integer division
				// truncates toward zero, so a width of 68 gives -8 and 60 gives -7.
				gallery.setSpacing(tab_item_width / -8);
			}		
		});
	}
	
	/**
	 * Fills the strip with tabs_inwidth blank placeholder tabs and disables scrolling; it needs no
	 * categories at all.
	 */
	public void setEmptyViews(final int tabs_inwidth) {
		post(new Runnable(){
			@Override
			public void run() {
				gallery.setAdapter(new ArrayAdapter<AvatarCategory>(getContext(),-1){
					
					@Override
					public int getCount() {
						return tabs_inwidth;
					}
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null || convertView.getTag() == null) {
							convertView = new ImageView(getContext());
							convertView.setLayoutParams(new MyGallery.LayoutParams(tab_item_width * 83 / 65, tab_item_width));
							convertView.setBackgroundResource(RR.drawableID("avatar_tab_bg"));
							// A non-null tag lets the check above reuse these placeholders.
							convertView.setTag(new Object());
						}
						return convertView;
					}
					@Override
					public AvatarCategory getItem(int position) {
						// Returning null means selecting a placeholder never starts a load in
						// onItemSelected.
						return null;
					}
				});
				gallery.setEnabled(false);
				gallery.setSelectionInt(Integer.MAX_VALUE / 2,false);
				gallery.setSpacing(margin);
			}		
		});
	}
	/**
	 * Tab height in pixels, from which tab widths and spacing are derived; it is 0 until the
	 * constructor calls setItemWidth.
	 */
	private int tab_item_width = 0;
	private boolean loadFromWeb = true;
	/**
	 * Filled once in the constructor with the default display's metrics.
	 */
	DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Weak list, so registered listeners can be garbage-collected; the null check in
	 * onItemSelected skips entries that were collected.
	 */
	private WeakArrayList<CategorySwitchListener> listeners= new WeakArrayList<CategorySwitchListener>();
	/**
	 * Fallback value for getWishListLength when the manager holds no wish-list items.
	 */
	private int wishlistnum = 0;
	/**
	 * Negative widths are ignored; an accepted width is also passed on to the gallery.
	 */
	public void setItemWidth(int width){
		if(width >= 0)
		{
			tab_item_width = width;
			gallery.setItemWidth(width);
	    }
	}
	/**
	 * Sizes everything from the screen width. On a 480 px wide screen, the minimum height and tab
	 * size are 480/7 = 68, and the centre position is 480*11/14 - 4 = 373.
	 */
	public PPYAvatarTabWidget(Context context, AttributeSet attrs) {
		super(context,attrs);
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		setMinimumHeight(dm.widthPixels / 7);
		gallery = new MyGallery(context);
		setMaxTabsInScreen(7);
		setItemWidth(dm.widthPixels / 7);
		LayoutParams lp = new LayoutParams(-1, -1);
		gallery.setPadding(0, margin, 0, 0);
		gallery.setCallbackDuringFling(false);
		gallery.setCallbackOnUnselectedItemClick(false);	
		gallery.setCenterPos(dm.widthPixels * 11 /14 - margin);
		addView(gallery, lp);
		// Must exist before any call to sendItemRequest, which attaches it to each request.
		_avatarItemListDelegate = new AvatarItemListDelegate();
		gallery.setOnItemSelectedListener(new MyAdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(
					MyAdapterView<?> parent, View view,
					int position, long id) {
				// Placeholders and positions in an empty adapter return null here and are ignored.
				if(parent.getItemAtPosition(position) != null 
					&& parent.getItemAtPosition(position) instanceof AvatarCategory ){
					final AvatarCategory category = (AvatarCategory) parent.getItemAtPosition(position);
					// Listeners hear about the switch before the item list is cleared and
					// reloaded.
					for(CategorySwitchListener lis : listeners){
						if(lis != null)
							lis.onNewCategorySelected(category);
					}
					//请求数据
					mSelectedCategory = category;
					if(itemListRequestDelegate != null)
						itemListRequestDelegate.clearItemList();
					// Fast path: a non-wish-list category that the manager already holds is shown
					// at once from memory and then refreshed from the web. Wish lists and
					// categories not yet loaded go through getItemsFromLocal and then the web, so
					// the delegate may receive a list twice.
					if(!(category instanceof AvatarCategory.WishListCategory)
							&& AvatarCategoryManager.getInstance().hasCategory(category.getId())){
						if(itemListRequestDelegate != null)
							itemListRequestDelegate.onAvatarItemListRequestFinished(AvatarCategoryManager.getInstance().getItemList(category.getId()),0);
						sendItemRequest(category);
					} else {
						getItemsFromLocal(category);
						sendItemRequest(category);
					}			
				}
			}

			@Override
			public void onNothingSelected(
					MyAdapterView<?> parent) {
			}
		});
		
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Keeps the gallery's enabled state in step; setItems and setEmptyViews also set it
		// directly.
		gallery.setEnabled(enabled);
	}
	
	/**
	 * Callbacks for item lists. Finished carries the list, whose index 0 is the take-off entry,
	 * and this widget always passes 0 as bodyHash. Failed is called on an unparsable response,
	 * clearItemList on every tab switch, and showRetry on a network failure.
	 */
	public static interface AvatarItemListRequestDelegate {
		/**
		 * 成功请求到回复的类表数据
		 */
		void onAvatarItemListRequestFinished(ArrayList<AvatarItem> items, long bodyHash);
		/**
		 * 请求失败
		 */
		void onAvatarItemListRequestFailed();
		/**
		 * 清空物品列表
		 */
		void clearItemList();
		void showRetry();
	}
	/**
	 * Handles the responses to every AvatarListRequest; picture downloads report to the outer
	 * class instead.
	 */
	class AvatarItemListDelegate implements UrlRequest.RequestDelegate{
		public void requestFailed(UrlRequest failRequest, int statusCode) {
			LogUtils.i("AvatarItemListDelegate requestFailed code:%d", statusCode);
			// On a network failure it shows a toast and a retry prompt; parse failures below call
			// onAvatarItemListRequestFailed instead.
			ViewUtils.showToast(Papaya.getApplicationContext().getString(RR.stringID("connection_fail")), 0);
			if(itemListRequestDelegate != null)
				itemListRequestDelegate.showRetry();
		}
		public void requestFinished(UrlRequest finishedRequest) {
			// Only AvatarListRequest carries the category that the result must be stored under.
			if(finishedRequest instanceof AvatarListRequest){
				AvatarListRequest request = (AvatarListRequest)finishedRequest;
				String result = IOUtils.decodeData(request.getData(), "utf-8");
				JSONArray itemArray = null;
				try {
					itemArray = new JSONArray(result);
				} catch (JSONException e) {
					if(itemListRequestDelegate != null)
						itemListRequestDelegate.onAvatarItemListRequestFailed();
					e.printStackTrace();
					return;
				}
				if(itemArray == null) return;
				try {
					// Uses the same format and steps as the local load in getItemsFromLocal, so a
					// change to the parsing is needed in both places.
					int length = itemArray.optInt(0, 0);
					AvatarCategory cate = request.cate;
					// 返回数组
					ArrayList<AvatarItem> itemList = new ArrayList<AvatarItem>(length+1);
					if(length > 0){
						itemArray = itemArray.getJSONArray(1);
						for(int i = 0;i<length;i++){
							JSONArray item = itemArray.optJSONArray(i);
							if (item != null) {
								AvatarItem avatarItem = AvatarItem.createItem(item);
								itemList.add(avatarItem);
							}	
						}
					}
					itemList.add(0, AvatarItem.creatTakeOffItem());
					// cate can only be null after the request was cancelled, because
					// sendItemRequest always passes a category it has already dereferenced; in
					// that case nothing is stored, and the null passes the delivery check below.
					if(cate != null){
						if(AvatarCategoryManager.getInstance().hasCategory(cate.getId()))
							AvatarCategoryManager.getInstance().removeItems(cate.getId());
						AvatarCategoryManager.getInstance().putItemList(cate.getId(),itemList);
					}
					// Responses for a tab the user has already left are stored but not shown.
					if (itemListRequestDelegate != null && (cate == null || cate.getId() == mSelectedCategory.getId())) {
						itemListRequestDelegate.onAvatarItemListRequestFinished(itemList, 0);
					}
				} catch (JSONException e) {
					if(itemListRequestDelegate != null)
						itemListRequestDelegate.onAvatarItemListRequestFailed();
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setItemListRequestDelegate(
			AvatarItemListRequestDelegate delegate) {
		itemListRequestDelegate = delegate;
	}
	
	/**
	 * A listener that is already registered is not added again.
	 */
	public void addCategorySwitchListener(CategorySwitchListener lis){
		if(!listeners.contains(lis))
			listeners.add(lis);
	}
	public static interface CategorySwitchListener {
		void onNewCategorySelected(AvatarCategory cate);
	};
	@Override
	public void requestFailed(UrlRequest failRequest, int statusCode) {
		LogUtils.i("AvatarCategoryPicDelegate connectionFailed code:%d", statusCode);
		ViewUtils.showToast(Papaya.getApplicationContext().getString(RR.stringID("connection_fail")), 0);				
	}
	@Override
	public void requestFinished(UrlRequest finishedRequest) {
		LogUtils.d("AvatarCategoryPicDelegate connectionFinished");
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				// As in onSuccessUpdateCategory: a picture may arrive before setItems installs the adapter.
				if(gallery.getAdapter() != null)
					((ArrayAdapter<AvatarCategory>)gallery.getAdapter()).notifyDataSetChanged();		
			}
		});
	}	
	/**
	 * Decoded tab pictures by category id, held through soft references so the GC may reclaim
	 * them; destroy recycles them and drops the map, so destroy must be the last call made on this
	 * widget.
	 */
	private HashMap<Integer, SoftReference<Bitmap>> catepics = new HashMap<Integer, SoftReference<Bitmap>>();
	/**
	 * 清理资源
	 */
	public void destroy(){
		// Bitmaps that were already reclaimed or recycled are skipped.
		for(Integer i : catepics.keySet()){
			SoftReference<Bitmap> bitmap = catepics.get(i);
			if(bitmap != null &&  bitmap.get() != null && !bitmap.get().isRecycled())
					bitmap.get().recycle();
		}
		catepics.clear();
		catepics = null;
		removeAllViews();
		gallery.recycleAllViews();
	}
	
	/**
	 * An item-list request that remembers which category it was sent for.
	 */
	class AvatarListRequest extends UrlRequest{
		private AvatarCategory cate;
		public AvatarListRequest(AvatarCategory category){
			this.cate = category;
		}
		@Override
		public void cancel(){
			// Dropping the category means a late response is neither stored nor tied to any tab.
			this.cate = null;
			super.cancel();
		}
	}
	/**
	 * 切换到心愿单类别
	 */
	public void switchToWishList() {
		// Does nothing when a wish list is already selected; otherwise it posts the search so it
		// runs on the UI thread after pending layout work.
		if(!(getSelectedCategory() instanceof AvatarCategory.WishListCategory)){
			post(new Runnable() {
				@Override
				public void run() {
					//找到最近的心愿单分类
					AvatarCategory[] cates = AvatarCategoryManager.getInstance().getAllCates();
					boolean found = false;
					int left = 0, right = 0;
					// Scans up to one cycle of categories to the left without passing position 0,
					// then up to one cycle to the right without passing Integer.MAX_VALUE.
					for(; left < cates.length && left < gallery.mSelectedPosition; left++){
						if(gallery.getItemAtPosition(gallery.mSelectedPosition - left) instanceof AvatarCategory.WishListCategory){
							found = true;
							break;
						}
					}
					for(; right < cates.length && right < (Integer.MAX_VALUE - gallery.mSelectedPosition); right++){
						if(gallery.getItemAtPosition(gallery.mSelectedPosition + right) instanceof AvatarCategory.WishListCategory){
							found = true;
							break;
						}
					}
					// Moves to the nearer hit, going left on a tie or when only the left scan
					// found one. For example, a wish list 2 positions to the left and 3 to the
					// right gives left=2 and right=3, so the selection moves left by 2.
					if(found){
						if(left > right)
							gallery.setSelectionInt(gallery.mSelectedPosition + right, true);
						else
							gallery.setSelectionInt(gallery.mSelectedPosition - left, true);
					}
				}
			});
		
		}
	}
	/**
	 * Returns the raw virtual position, not an index into the category array; taking it modulo the
	 * category count gives the index.
	 */
	public int getSelectedPosition(){
		return gallery.mSelectedPosition;
	}
	public int getWishListLength() {
		// The wish list is stored under id -1, the same id that getView checks for.
		AvatarCategory cate = AvatarCategoryManager.getInstance().getCategory(-1);
		if(cate == null)
			return wishlistnum;
		if(!(cate instanceof AvatarCategory.WishListCategory))
			return wishlistnum;
		// Subtracts the take-off entry that every stored list begins with; when no list is loaded,
		// the value from setWishListLength is returned instead.
		if(AvatarCategoryManager.getInstance().getItemList(Integer.valueOf(cate.getId())) != null)
			return AvatarCategoryManager.getInstance().getItemList(Integer.valueOf(cate.getId())).size()-1;
		else 
			return wishlistnum;
	}
	/**
	 * Sets the fallback count that getWishListLength returns while the manager holds no wish-list
	 * items.
	 */
	public void setWishListLength(int i) {
		wishlistnum = i;
	}
}
