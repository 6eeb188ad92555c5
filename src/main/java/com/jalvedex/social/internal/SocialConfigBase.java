/*
 * Holds the SDK's global settings as public static values: fixed host names and URL prefixes for
 * the release, test and CDN servers, plus settings that can be reassigned, such as version,
 * identifier, distribution name and tracker key. One instance is built when the class loads,
 * through LangUtils.newSubClassInstance.
 */
package com.jalvedex.social.internal;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.utils.LangUtils;

public class SocialConfigBase implements PPYKeepClass {
  public static final String CN_RELEASE_HOST = "cn.sdk-vendor.example";
  /**
   * This release prefix has no port, unlike the CN and staging test prefixes, which add :8080.
   */
  public static final String CN_RELEASE_WEB_PREFIX = "http://" + CN_RELEASE_HOST + "/";
  public static final String CN_TEST_HOST = "testcn.sdk-vendor.example";
  public static final String CN_TEST_WEB_PREFIX = "http://" + CN_TEST_HOST + ":8080/";
  public static final String TEST_HOST = "staging.sdk-vendor.example";
  public static final String TEST_WEB_PREFIX = "http://" + TEST_HOST + ":8080/";

  public static final String CDN_HOST = "http://cdn.sdk-vendor.example/";
  public static final String CN_CDN_HOST = "http://cn-cdn.sdk-vendor.example/";

  /**
   * Not assigned in this class, so it stays null until other code sets it.
   */
  public static String FILE_CREDENTIAL;

  public static boolean CORONA_CUSTOMIZATION = false;

  // Instantiates the SocialConfig subclass when it is present, otherwise this base class
  private static SocialConfigBase instance = (SocialConfigBase) LangUtils.newSubClassInstance(
      "com.jalvedex.social.internal.SocialConfig",
      "com.jalvedex.social.internal.SocialConfigBase");

  /**
   * Static fields are initialised in textual order, so this field and those below it are assigned
   * only after the instance above has been constructed.
   */
  public static int SOCIAL_VERSION = 181;
  public static String DEFAULT_IDENTIFIER = "com.jalvedex.socialsdk.new.lite";
  public static String IDENTIFIER = DEFAULT_IDENTIFIER;
  public static String DIST_NAME = "Global";
  public static String RELEASE_HOST = "connect.sdk-vendor.example";
  /**
   * Built from RELEASE_HOST once, at class initialisation; reassigning RELEASE_HOST later does not
   * change this prefix.
   */
  public static String RELEASE_WEB_PREFIX = "http://" + RELEASE_HOST + ":8080/";
  public static String TRACKER_KEY = "YOUR_TRACKER_ID";
}
