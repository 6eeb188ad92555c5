/*
 * Turns Android resource names into integer resource ids, keeping one cache per resource type so
 * each name is looked up through Resources.getIdentifier only once. setup must run before any
 * lookup, because the package name it stores is passed to every getIdentifier call. The public
 * methods never throw: any exception is logged and the id comes back as 0. Every lookup except
 * id() and drawableID(name, false) adds the "ppy_" prefix, so layoutID("title") asks for
 * "ppy_title" of type "layout".
 */
package com.jalvedex.base;

import android.content.Context;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;

public class RR {
  private static final String PREFIX = "ppy_";

  /**
   * Stays null until setup is called.
   */
  private static String PACKAGE_NAME;

  public static void setup(Context ctx) {
    PACKAGE_NAME = ctx.getPackageName();
  }

  private static final IDCache LAYOUT_IDS = new IDCache("layout"), DRAWABLE_IDS = new IDCache("drawable"),
  IDS = new IDCache("id"), STRING_IDS = new IDCache("string"), STYLE_IDS = new IDCache("style"),
  ANIM_IDS = new IDCache("anim");

  public static int layoutID(String name) {
    int l = 0;
    try {
      l = LAYOUT_IDS.get(name);
    } catch (Exception ex) {
      LogUtils.e(ex, "Failed to get layout id: " + name);
    }
    return l;
  }

  public static int animID(String name) {
    int l = 0;
    try {
      l = ANIM_IDS.get(name);
    } catch (Exception ex) {
      LogUtils.e(ex, "Failed to get anim id: " + name);
    }
    return l;
  }

  public static int drawableID(String name, boolean addPrefix) {
    int l = 0;
    try {
      l = DRAWABLE_IDS.get(name, addPrefix);
    } catch (Exception ex) {
      LogUtils.e(ex, "Failed to get drawable id: " + name);
    }
    return l;
  }

  public static int drawableID(String name) {
    int l = 0;
    try {
      l = DRAWABLE_IDS.get(name);
    } catch (Exception ex) {
      LogUtils.e(ex, "Failed to get drawable id: " + name);
    }
    return l;
  }

  public static int id(String name) {
    int l = 0;
    try {
      // Plain ids are looked up without the prefix, so id("custom_title") asks for "custom_title".
      l = IDS.get(name, false);
    } catch (Exception ex) {
      LogUtils.e(ex, "Failed to get id: " + name);
    }
    return l;
  }

  public static int stringID(String name) {
    int l = 0;
    try {
      l = STRING_IDS.get(name);
    } catch (Exception ex) {
      LogUtils.e(ex, "Failed to get string id: " + name);
    }
    return l;
  }

  public static int styleID(String name) {
    int l = 0;
    try {
      l = STYLE_IDS.get(name);
    } catch (Exception ex) {
      LogUtils.e(ex, "Failed to get style id: " + name);
    }
    return l;
  }

  /**
   * Maps a full resource name (after any prefix is added) to its id for a single resource type.
   */
  private final static class IDCache {

    String type;
    HashMap<String, Integer> ids = new HashMap<String, Integer>();

    public IDCache(String type) {
      super();
      this.type = type;
    }

    public int get(String name) {
      return get(name, true);
    }

    /**
     * The cache key is the name after the prefix is applied, so get("x") and get("ppy_x", false)
     * share one entry.
     */
    public int get(String inputName, boolean addPrefix) {
      String name = addPrefix ? PREFIX + inputName : inputName;
      Integer value = ids.get(name);
      if (value == null) {
        value = Papaya.getApplicationContext().getResources().getIdentifier(name, type, PACKAGE_NAME);
        // getIdentifier returns 0 for a name it does not find. That 0 is still cached below, so a
        // missing resource is logged once and is not looked up again.
        if (0 == value) {
          LogUtils.e("id of %s for %s is 0", type, name);
        }
        ids.put(name, value);
      }
      return value;
    }
  }

}
