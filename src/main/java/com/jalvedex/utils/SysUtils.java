/*
 * Gathers device, display, storage, network and telephony facts for the app, and answers questions
 * about what the installed system can do. initialize fills the public static fields from a
 * Context. Later readers such as isTabletDevice and checkFreeSpace use WIDTH, HEIGHT and
 * EXTERNAL_STORAGE_WRITABLE, so they see zeros or false until initialize has run. Most probes sit
 * in their own try block, so one failing system service leaves only its own fields unset.
 * getSystemInfo and getTelephonyInfo copy similar facts into a JSONObject, and supportMarket also
 * caches the matching store package and activity in static fields.
 */
package com.jalvedex.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.service.AppAccountManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SysUtils {

  /**
   * Set by initialize. DEVICE_NAME holds the subscriber id from the telephony service, and it is
   * never null after initialize because it falls back to an empty string.
   */
  public static String ANDROID_ID, DEVICE_NAME;
  public static String TELE_DEVICE_ID;
  public static String MODEL_NAME;
  public static String VERSION_NAME;
  /**
   * Stays false unless initialize manages to create a probe file on mounted external storage.
   */
  public static boolean EXTERNAL_STORAGE_WRITABLE = false;

  /**
   * Raw pixel size of the default display, captured once by initialize; it stays 0 if that never
   * ran or the lookup threw.
   */
  public static int WIDTH;
  public static int HEIGHT;
  public static String WIFI_MAC;
  /**
   * Filled by the first supportMarket call that finds a matching store activity, and not
   * overwritten by later calls.
   */
  public static String MARKET_PACKAGE_NAME;
  public static String MARKET_LAUNCH_ACTIVITY;
  public static String PHONE_NUMBER;

  private SysUtils() {}
  
  /**
   * Runs independent probes in a fixed order (telephony ids, ANDROID_ID, build info, display,
   * storage, Wi-Fi MAC, phone number), each guarded separately, so a failure in one does not skip
   * the rest.
   */
  public static void initialize(@NonNull Context ctx) {
    try {
      TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
      TELE_DEVICE_ID = tm.getDeviceId();
      DEVICE_NAME = tm.getSubscriberId();
    } catch (Exception e) {
      if (LogUtils.D) LogUtils.d("Failed to get tele info: " + e);
    }
    try {
      ANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception e) {
      LogUtils.w(e, "Failed to get ANDROID_ID");
    }
    // An empty or missing ANDROID_ID becomes the placeholder "emulator", so readers can count on a
    // non-empty value.
    if (LangUtils.isEmpty(ANDROID_ID)) ANDROID_ID = "emulator";
    if (DEVICE_NAME == null) DEVICE_NAME = "";
    
    MODEL_NAME = Build.DEVICE;
    VERSION_NAME = Build.VERSION.RELEASE;

		try {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			WIDTH = display.getWidth();
			HEIGHT = display.getHeight();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get display info");
		}

	  try {
	    String state = Environment.getExternalStorageState();
		  if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // A leftover probe file is deleted first because createNewFile returns false when the
		    // file already exists, which would leave the flag false on writable storage.
		    File tmp = new File(Environment.getExternalStorageDirectory(), "__ppy_tmp");
		    if (tmp.exists()) {
		      tmp.delete();
		    }
			  if (tmp.createNewFile()) {
			    EXTERNAL_STORAGE_WRITABLE = true;
          // The probe is removed again so the check leaves nothing behind on storage.
          tmp.delete();
			  }
		  }
	  } catch (Exception e) {
	    if (LogUtils.D) LogUtils.d("Failed to test external storage writable: " + e);
	  }
        
        try {
            WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // WIFI_MAC becomes an empty string when no MAC is reported, but stays null if getting
            // the service or the connection info throws.
            if(info.getMacAddress() != null){
               WIFI_MAC = info.getMacAddress();
            }else{
               WIFI_MAC = "";
            }
            if (LogUtils.D) LogUtils.d("GM  WIFI_MAC  %s",WIFI_MAC);
        } catch (Exception e) {
            if (LogUtils.D) LogUtils.d("Failed to get WIFI MAC: " + e);
        }

        try {
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			// As with the MAC, a null line number gives an empty string, while an exception leaves
			// PHONE_NUMBER null.
			if (tm.getLine1Number() != null) {
				PHONE_NUMBER = tm.getLine1Number();
			} else {
				PHONE_NUMBER = "";
			}
			if (LogUtils.D)
				LogUtils.d("GM PHONE_NUMBER  %s", PHONE_NUMBER);

		} catch (Exception e) {
			if (LogUtils.D)
				LogUtils.d("Failed to get phone number: " + e);
		}

  }
  
  /**
   * Returns true only when at least one activity resolves the intent; a null intent or a lookup
   * error gives false.
   */
  public static boolean supportIntent(Intent i) {
    boolean ret = false;
    if (i != null) try {
      List<ResolveInfo> resolveInfos = Papaya.getApplicationContext().getPackageManager().queryIntentActivities(i, 0);
      ret = resolveInfos != null && resolveInfos.size() > 0;
    } catch (Exception e) {
      LogUtils.e(e, "Failed in supportIntent");
    }
    return ret;    
  }
  
  public static boolean supportPicasa() {
	  boolean ret = false;
	  try {
      Intent picasaupload = new Intent(android.content.Intent.ACTION_SEND); 
      picasaupload.setType("image/jpeg"); 
      picasaupload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
      // Naming an explicit component means the result depends on that single package and activity
      // being installed, not on any image share target.
      picasaupload.setComponent(new ComponentName("com.google.android.apps.uploader", "com.google.android.apps.uploader.picasa.PicasaSettingsActivity")); 
      
	    ret = supportIntent(picasaupload);
	  } catch (Exception ex) {
	    LogUtils.e(ex, "Failed in supportPicasa");
	  }
    return ret;
  }

  /**
   * Queries handlers for a store details URI and returns true at the first activity whose class
   * name starts with either prefix; other handlers, such as a browser, do not count, so a device
   * with only a browser returns false.
   */
  public static boolean supportMarket() {
	  boolean ret = false;
	  try {
	    Intent i = new Intent(Intent.ACTION_VIEW,
      Uri.parse("market://details?id=com.jalvedex.papayafree2"));
	    try {
        List<ResolveInfo> resolveInfos = Papaya.getApplicationContext().getPackageManager().queryIntentActivities(i, 0);
        if (LogUtils.D) LogUtils.d("support market resolveInfos: %s", resolveInfos);
        if (resolveInfos != null) {
          	for (ResolveInfo re : resolveInfos) {
              if (LogUtils.D) LogUtils.d("packagename  name %s", re.activityInfo.name);
          		if (re.activityInfo.name.startsWith("com.google.android.finsky") || re.activityInfo.name.startsWith("com.android.vending")) {
          		  // The first match found is cached for callers that need to launch the store
          		  // directly.
          		  if (MARKET_PACKAGE_NAME == null) {
          		    MARKET_PACKAGE_NAME = re.activityInfo.packageName;
                  MARKET_LAUNCH_ACTIVITY = re.activityInfo.name;
          		  }
          		  ret = true;
          		  if (LogUtils.D) LogUtils.d("return true!! %s", MARKET_PACKAGE_NAME);
          		  return ret;
          		}
          	}
        }
      } catch (Exception e) {
        LogUtils.e(e, "Failed in supportMarket");
      }
	  } catch (Exception ex) {
	    LogUtils.e(ex, "Failed in supportMarket");
	  }
    return ret;
  }
  /**
   * Threshold in bytes (2,097,152), compared against byte counts from getFreeSpaceSize.
   */
  private static final long MIN_STORAGE_SIZE = 2097152L;
  public static long getFreeSpaceSize(@CheckForNull String path) {
    long freespace = 0;
    if (path != null) {
      try {
        StatFs fs = new StatFs(path);
        // 1L makes the product a long, so 600,000 blocks of 4096 bytes gives 2,457,600,000 rather
        // than wrapping past the int range.
        freespace = 1L * fs.getAvailableBlocks() * fs.getBlockSize();
        LogUtils.i("freespace %d at %s", freespace, path);
      } catch (Exception e) {
        LogUtils.w(e, "Failed to get free space size at " + path);
      }
    }
    // Returns 0 for a null path or a failed stat, which checkFreeSpace treats as below the
    // threshold.
    return freespace;
  }
  
  /**
   * Checks the app files directory and, only when external storage proved writable, the external
   * root; each location below the threshold shows its own toast, so two toasts can appear.
   */
  public static void checkFreeSpace(@CheckForNull Context ctx) {
  	if (ctx != null) try {
	    if (getFreeSpaceSize(ctx.getFilesDir().getAbsolutePath()) < MIN_STORAGE_SIZE) {
		   	ViewUtils.showToast(Papaya.getString("sys_nospace"), Toast.LENGTH_LONG);
		  }
  		if (EXTERNAL_STORAGE_WRITABLE && getFreeSpaceSize(Environment.getExternalStorageDirectory().getAbsolutePath()) < MIN_STORAGE_SIZE) {
		  	ViewUtils.showToast(Papaya.getString("sys_nospace"), Toast.LENGTH_LONG);
		  }
  	} catch (Exception e) {
  	  LogUtils.w(e, "Failed to checkFreeSpace"); 
  	}
  }
  
  public static boolean isNetworkAvailable() {
    return isNetworkAvailable(null);
  }
  
  /**
   * A null ctx falls back to the application context; the result is false for no context, no
   * ConnectivityManager, or no connected active network.
   */
  public static boolean isNetworkAvailable(Context ctx) {
    // treated as available if the check itself fails
    boolean ret = true;
    try {
      if (ctx == null) ctx = Papaya.getApplicationContext();
      if (ctx == null) {
        ret = false;
      } else {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
          ret = false;
        } else {
          NetworkInfo info = cm.getActiveNetworkInfo();
          if (info == null || !info.isConnected()) ret = false;
        }
      } 
    } catch (Exception e) {
      LogUtils.w("Failed to check network status: " + e);
    }
    return ret;
  }
  
  public static final int NETWORK_TYPE_NULL = 0;
  public static final int NETWORK_TYPE_WIFI = 1;
  public static final int NETWORK_TYPE_WAP = 2;
  public static final int NETWORK_TYPE_NET = 3;

  /**
   * Type name "WIFI"/"wifi" gives 1; "MOBILE"/"mobile" gives 2 when the APN text contains
   * lowercase "wap" (e.g. "cmwap") and 3 otherwise (e.g. "CMWAP", since contains is
   * case-sensitive); no active network or any other type gives 0.
   */
  public static int getNetworkType() {
    int netType = NETWORK_TYPE_NULL;
    // This method has no try block, so an exception from the context or the service reaches the
    // caller.
    ConnectivityManager connectivityManager = (ConnectivityManager) Papaya.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo != null) {
        String name = networkInfo.getTypeName();
        LogUtils.d("get net type NetworkType= %s", name);
        if (name.equals("WIFI") || name.equals("wifi")) {
          netType = NETWORK_TYPE_WIFI;
        } else if (name.equals("MOBILE") || name.equals("mobile")) {
          String apn = networkInfo.getExtraInfo();
          LogUtils.v("tag", "APN=" + apn);
          if (apn != null && apn.contains("wap")) {
            netType = NETWORK_TYPE_WAP;
          } else {
            netType = NETWORK_TYPE_NET;
          }
        }
      }
    }
    return netType;
  }
  
  /**
   * Adds to o in place, or to a new object when o is null. putOpt skips null values, and an
   * exception stops the remaining keys while keeping those already added.
   */
  @NonNull
  public static JSONObject getSystemInfo(@CheckForNull JSONObject o, @NonNull Context ctx) {
    if (o == null) o = new JSONObject();
    try {
      o.putOpt("A_ID", LangUtils.getDeviceID(ctx));
      o.putOpt("B.ID", Build.ID);
      o.putOpt("B.PRODUCT", Build.PRODUCT);
      o.putOpt("B.DEVICE", Build.DEVICE);
      o.putOpt("B.BOARD", Build.BOARD);
      o.putOpt("B.BRAND", Build.BRAND);
      o.putOpt("B.MODEL", Build.MODEL);
      o.putOpt("B.TYPE", Build.TYPE);
      o.putOpt("B.TAGS", Build.TAGS);
      o.putOpt("B.V.INCREMENTAL", Build.VERSION.INCREMENTAL);
      o.putOpt("B.V.RELEASE", Build.VERSION.RELEASE);
      o.putOpt("B.V.SDK", Build.VERSION.SDK);
      o.putOpt("Locale", Locale.getDefault().toString());
      // Calling supportMarket here can also fill MARKET_PACKAGE_NAME and MARKET_LAUNCH_ACTIVITY as
      // a side effect.
      o.putOpt("G.MARKET", supportMarket() ? 1 : 0);

      WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      o.putOpt("D.width", display.getWidth());
      o.putOpt("D.height", display.getHeight());

      o.putOpt("P.id", ctx.getApplicationContext().getPackageName());
      o.putOpt("P.v", PapayaConfigBase.VERSION);
      o.putOpt("P.s", PapayaConfigBase.SOURCE);
      o.putOpt("P.l", PapayaConfigBase.LANG);
      
      o.putOpt("D.ACCOUNTS", AppAccountManager.getWrapper().listAccounts2JSON());
    } catch (Exception e) {
      if (LogUtils.D) LogUtils.d("Failed to get system info: " + e);
    }
    return o;
  }

  /**
   * Same contract as getSystemInfo: o is filled in place or created, and the first exception ends
   * collection, keeping the keys added before it.
   */
  @NonNull public static JSONObject getTelephonyInfo(@CheckForNull JSONObject o, @NonNull Context ctx) {
    if (o == null) o = new JSONObject();
    try {
      TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
      o.putOpt("T.DeviceId", LangUtils.emptyAsNull(tm.getDeviceId()));
      o.putOpt("T.NetworkType", tm.getNetworkType());
      o.putOpt("T.PhoneType", tm.getPhoneType());
      o.putOpt("T.NetworkCountryIso", LangUtils.emptyAsNull(tm.getNetworkCountryIso()));
      o.putOpt("T.NetworkOperator", LangUtils.emptyAsNull(tm.getNetworkOperator()));
      o.putOpt("T.NetworkOperatorName", LangUtils.emptyAsNull(tm.getNetworkOperatorName()));
      o.putOpt("T.SimCountryIso", LangUtils.emptyAsNull(tm.getSimCountryIso()));
      o.putOpt("T.SimOperator", LangUtils.emptyAsNull(tm.getSimOperator()));
      o.putOpt("T.SimOperatorName", LangUtils.emptyAsNull(tm.getSimOperatorName()));
      o.putOpt("T.SubscriberId", LangUtils.emptyAsNull(tm.getSubscriberId()));
      o.putOpt("T.Line1Number", LangUtils.emptyAsNull(tm.getLine1Number()));
      
      WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
      o.putOpt("T.MacAddress", LangUtils.emptyAsNull(wifi.getConnectionInfo().getMacAddress()));
    } catch (Exception e) {
      if (LogUtils.D) LogUtils.d(e, "Failed to get telephony info");
    }
    return o;
  }
  
  /** 
   * 检测包名为packageName的APK是否存在
   */
  public static boolean checkApkExist(String packageName) {
      boolean isExist = false;
      // Null or empty names return false without querying the package manager.
      if (null == packageName || "".equals(packageName)) return false;
      try {
          Papaya.getApplicationContext().getPackageManager()
            .getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
         
          isExist = true;
      } catch (PackageManager.NameNotFoundException e) { 
          isExist = false;
      }
      return isExist;
   }

	/**
	 * Combines a pixel-size test with either a reflective screen-layout test on SDK 11 and later
	 * or a density test on older releases.
	 */
	public static boolean isTabletDevice(Context ctx) {
		
		if(LogUtils.D){
			LogUtils.d("Tablet width %d h %d",WIDTH ,HEIGHT);
		}
		boolean ret = false;
		boolean ret_dpi = false;
		boolean ret_px = false;
		// Requires the shorter side to exceed 480 pixels, so 800x480 fails (min 480) and 1280x800
		// passes; the first clause is implied by the second.
		if ((WIDTH > 480 || HEIGHT > 480)
				&& ((HEIGHT > WIDTH ? WIDTH : HEIGHT) > 480)) {
			ret_px = true;
		}

		// Build.VERSION.SDK is a string, parsed here; reflection lets the layout method be called
		// without compiling against a newer API.
		if (Integer.valueOf(Build.VERSION.SDK) >= 11) {
			Configuration con = ctx.getResources().getConfiguration();
			try {
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod(
						"isLayoutSizeAtLeast", int.class);
				Boolean r = (Boolean) mIsLayoutSizeAtLeast.invoke(con,
						0x00000004); // Configuration.SCREENLAYOUT_SIZE_XLARGE
				ret_dpi = r;
				ret = r;
				if(LogUtils.D){
					LogUtils.d("API > = 11Tablet width is Xhdpi %b",r);
				} 

			} catch (Exception e) {
				// A reflection failure returns false outright, discarding a true pixel result.
				return false;

			}
		} else {
			// Density times 160 gives dots per inch: density 1.5 gives 240, which does not pass,
			// and 2.0 gives 320, which returns true at once.
			int d = (int) (ctx.getResources().getDisplayMetrics().density * 160);
			if(LogUtils.D){
				LogUtils.d("API < 11Tablet width dpi %d", d);
			}
			if (d > 240){
				return true;
			}
			
		}
		// On SDK 11 and later ret and ret_dpi hold the same value, so the result is layout size or
		// pixel size; on older releases it is the pixel test alone.
		return ret || ret_dpi || ret_px;
		 
	}

	/**
	 * Returns true only when the top activity of the most recent task belongs to this app's
	 * package; an empty task list gives false.
	 */
	public static boolean isAction(Context context) {

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);

		if (!list.isEmpty()) {

			ComponentName cn = list.get(0).topActivity;

			if (cn.getPackageName().equals(context.getPackageName())) {
				return true;
			} else {
				return false;
			}

		} else {

			return false;
		}
	}
}
