/*
 * Keeps one shared store of avatar categories parsed from a config reply, the item list loaded for
 * each category id, and gift records keyed by item id. initWithConfig builds the category table,
 * adding a wish-list entry under id -1 in SELF and FRIEND modes. It must run before putCategory,
 * getCategory or getAllCates, because the table is null until then. getItemList copies stored gift
 * details onto listed items when the gift was recorded for the current session user, and
 * unlockHigherLvlItems unlocks next-grade items after a purchase. removeAll empties all three
 * stores.
 */
package com.jalvedex.avatar.model;

import com.jalvedex.Papaya;
import com.jalvedex.avatar.AvatarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Process-wide holder of the category table, the per-category item lists and received gift
 * records. categories stays null until initWithConfig runs. The category and wish-list replies
 * arrive on different worker threads, so the category table is only used under this object's lock.
 */
public class AvatarCategoryManager {
  /**
   * Created lazily by the first getInstance call.
   */
  private static AvatarCategoryManager instance;
  
  /**
   * Keyed by category id; id -1 holds the wish-list category in SELF and FRIEND modes.
   */
  private Map<Integer, AvatarCategory> categories;
  private boolean isInitialized = false;
  private AvatarCategory.WishListCategory categoryItem = null;
  /**
   * Item lists keyed by category id; key -1 is the same id the wish-list category uses, and
   * unlockHigherLvlItems scans it too.
   */
  private HashMap<Integer, ArrayList<AvatarItem>> categoryItemListMap = new HashMap<Integer, ArrayList<AvatarItem>>();
  /**
   * Keyed by item id (aid) and filled only by receiveGift; a second gift for the same aid replaces
   * the first.
   */
  private HashMap<Integer, GiftInfo> giftinfos = new HashMap<Integer, GiftInfo>();
  
  private AvatarCategoryManager() {
  }
  
  /**
   * uid records the session user at the time of receipt, so getItemList applies the gift only
   * while that same user is signed in.
   */
  public class GiftInfo {
    int aid;
    int senderid;
    int uid;
    String sendername;
    String headerUrl;
    
    public GiftInfo(int aid, int senderid, int uid, String sendername, String headerUrl) {
      this.aid = aid;
      this.senderid = senderid;
      this.uid = uid;
      this.sendername = sendername;
      this.headerUrl = headerUrl;
    }
  }

  
  public static AvatarCategoryManager getInstance() {
    if (instance == null) {
      instance = new AvatarCategoryManager();
    }
    return instance;
  }
  
  public boolean inInitialized() {
    return isInitialized;
  }
  
  public void clearItemLists() {
    categoryItemListMap.clear();
  }
  
  public synchronized void putCategory(Integer id, AvatarCategory category) {
    categories.put(id, category);
  }
  
  /**
   * Replaces the whole table with a new map. If a parse error occurs partway, categories keeps the
   * partly filled new map, updateDressedItems is skipped, and the method returns false.
   */
  public synchronized boolean initWithConfig(JSONArray json, AvatarActivity.MODE mode) {
    boolean result = true;
    try {
      // The value is discarded, but getInt still throws when the first element is missing or not a
      // number, which fails the whole parse.
      json.getInt(0);
      JSONArray categoriesJSON = json.getJSONArray(1);
      categories = new HashMap<Integer, AvatarCategory>(categoriesJSON.length());
      for (int i=0; i<categoriesJSON.length(); i++) {
        JSONArray cateJson = categoriesJSON.getJSONArray(i);
        AvatarCategory cate = AvatarCategory.createCategory(cateJson);
        // A later category with a duplicate id overwrites the earlier one.
        categories.put(cate.id, cate);
      }
      
      if (mode == AvatarActivity.MODE.SELF || mode == AvatarActivity.MODE.FRIEND) {
        AvatarCategory.WishListCategory category = new AvatarCategory.WishListCategory();
        // Put after the parsed categories, so it replaces any parsed category that also has id -1.
        categories.put(-1, category);
      }
      Avatar.getInstance().updateDressedItems();
    } catch (JSONException e) {
      e.printStackTrace();
      result = false;
    }
    return result;
  }
  
  public synchronized AvatarCategory getCategory(int id) {
    return categories.get(id);
  }

  /**
   * Order follows HashMap iteration, not config order or id order.
   */
  public synchronized AvatarCategory[] getAllCates() {
    AvatarCategory[] cates = new AvatarCategory[categories.size()];
    return categories.values().toArray(cates);
  }

  public boolean hasCategory(Integer categoryId) {
    return categoryItemListMap.containsKey(categoryId);
  }
  
  /**
   * Changes the stored items in place, so gift fields stay on them even after removeGifts clears
   * the records. Example: a gift record for item 42 saved while user 7 was signed in; if the
   * session user is 7, item 42 gets the sender fields, isgift true and can_try 1; if another user
   * is signed in, the item is left as it is.
   */
  public ArrayList<AvatarItem> getItemList(Integer categoryId) { 
    ArrayList<AvatarItem> list = categoryItemListMap.get(categoryId);
    if (list != null) {
      for (AvatarItem item : list) {
        if (giftinfos.containsKey(item.getID())) {
          GiftInfo info = giftinfos.get(item.id);
          if (Papaya.getSession() != null && info.uid == Papaya.getSession().getUserID()) {
            item.senderName = info.sendername;
            item.headerUrl = info.headerUrl;
            item.senderId = info.senderid;
            item.isgift = true;
            item.can_try = 1;//receive gift will always can try
          }
        }
      }
    }
    return list;
  }
  
  /**
   * Replaces any list already stored under the same id.
   */
  public void putItemList(Integer categoryId, ArrayList<AvatarItem> itemList) {
    categoryItemListMap.put(categoryId, itemList);
  }
  
  public ArrayList<AvatarItem> removeItems (Integer categoryId) {
    return categoryItemListMap.remove(categoryId);
  }
  
  /**
   * Clears the maps but keeps the objects, so categories stays non-null once initWithConfig has
   * run.
   */
  public synchronized void removeAll() {
    if (categories!=null) categories.clear();
    if (categoryItemListMap!=null) categoryItemListMap.clear();
    if (giftinfos!=null) giftinfos.clear();
  }
  
  public void removeGifts() {
    giftinfos.clear();
  }
  
  //unlock locked items of the next grade
  public void unlockHigherLvlItems(AvatarItem boughtItem) {
    
    // Grade 0 items never unlock anything.
    if (null == boughtItem || 0 == boughtItem.getGrade()) {
      return;
    }
    // Example: buying a grade 2 item sets is_lock to 0 on grade 3 items whose is_lock is exactly
    // 1; other lock values stay. Only lists already stored are touched.
    List<AvatarItem> itemlist = categoryItemListMap.get(boughtItem.categoryid);
    if (itemlist != null) {
      for (AvatarItem item : itemlist) {
        if (item.grade == boughtItem.grade+1 && item.is_lock == 1) {
          item.is_lock = 0;
        }
      }
    }
    
    // In the -1 list the category id is not checked, so any item one grade above the bought one is
    // unlocked there.
    List<AvatarItem> itemlist1 = categoryItemListMap.get(-1);
    if (itemlist1 != null) {
      for (AvatarItem item : itemlist1) {
        if (item.grade == boughtItem.grade+1 && item.is_lock == 1) {
          item.is_lock = 0;
        }
      }
    }
  }
  
  public void receiveGift(int aid, int senderid, String sendername, String headerUrl) {
    // Without a session the gift is dropped, since the owner's user id can't be recorded.
    if (Papaya.getSession() != null) {
      giftinfos.put(aid, new GiftInfo(aid, senderid, Papaya.getSession().getUserID(), sendername, headerUrl));
    }
  }
}
