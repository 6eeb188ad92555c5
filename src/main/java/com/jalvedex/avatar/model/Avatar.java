/*
 * Holds the avatar's worn items as a singleton, along with two derived lists: category ids and
 * item ids that conflict with what is worn. A new item conflicts if its category is in the first
 * list or its id is in the second. wearItem removes worn items that clash before adding the new
 * one, and removals rebuild both lists from the remaining items. After any change,
 * checkAvatarValid adds each default category's default item unless it is blocked. loadImages asks
 * items to fetch their large images with this object as request delegate; requestFinished draws
 * the avatar once, after every item is ready, and the drawn flag stops repeat draws.
 */
package com.jalvedex.avatar.model;

import com.jalvedex.avatar.AvatarActivity;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 总体形象
 */
public final class Avatar implements UrlRequest.RequestDelegate {
	private static Avatar instance = null;
	private ArrayList<AvatarItem> avatarItems;
	private ArrayList<Integer> conflictCateIDs;
	private ArrayList<Integer> conflictItemIDs;
	private AvatarActivity avatarActivity;
	private boolean drawn = false;

	public static Avatar getInstance() {
		if (instance == null) {
			instance = new Avatar();
		}
		return instance;
	}

	private Avatar() {
		avatarItems = new ArrayList<AvatarItem>();
		conflictCateIDs = new ArrayList<Integer>();
		conflictItemIDs = new ArrayList<Integer>();
	}

	/**
	 * Drops the singleton and nulls its lists; a reference kept to the old object then has null
	 * lists, so getInstance must be called again.
	 */
	public static void clear() {
		if (instance != null) {
			instance.avatarItems.clear();
			instance.conflictCateIDs.clear();
			instance.conflictItemIDs.clear();
			instance.avatarItems = null;
			instance.conflictCateIDs = null;
			instance.conflictItemIDs = null;
			instance = null;
		}
	}

	public void initWithConfig(JSONArray preJSON) {
		initWithConfig(preJSON, null);
	}

	public void initWithConfig(JSONArray preJSON, AvatarActivity activity) {
		drawn = false;
		// A null activity keeps the one set earlier, so callbacks still reach it.
		if (activity != null)
			avatarActivity = activity;
		try {
			// Emptying the worn list before rebuilding the conflict lists leaves both lists empty,
			// so parsing starts from nothing.
			avatarItems.clear();
			initConflictCates();
			initConflictItems();
			// Items are read from element 1 of the config array. A JSONException stops the parse;
			// items added up to that point stay worn, and no images are loaded.
			JSONArray itemsJSON = preJSON.getJSONArray(1);
			for (int i = 0; i < itemsJSON.length(); i++) {
				AvatarItem item = AvatarItem.createItem(itemsJSON.getJSONArray(i), true);
				// 冲突的跳过
				if (conflictCateIDs.contains(item.categoryid) || conflictItemIDs.contains(item.getID())) {
					// A conflicting item replaces what it clashes with only when its category has
					// no default; otherwise it is skipped.
					if (item.getCategory().isDefault == 0) {
						this.wearItem(item);
					}
					continue;
				}

				addToAvatarItems(item);
			}
			checkAvatarValid();
			loadImages();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void loadImages() {
		// When everything is already loaded, it draws directly without setting drawn.
		if (allImageReady()) {
			if (avatarActivity != null) {
				avatarActivity.drawAvatar();
			}
		} else {
			drawn = false;
			for (Object item : avatarItems.toArray()) {
				if (!((AvatarItem) item).largeImagesReady())
					((AvatarItem) item).loadLargeImages(this);
			}
		}
	}

	private void addToAvatarItems(AvatarItem item) {
		// 加入形象
		try {

			// Adds the conflicts of this item's category and of the item itself, without
			// duplicates. If the lookup fails, the exception is printed and the item is not added
			// to the worn list.
			int[] conflictCates = AvatarCategoryManager.getInstance().getCategory(item.categoryid).getConflictCates();
			for (int i = 0; i < conflictCates.length; i++) {
				if (!conflictCateIDs.contains(conflictCates[i])) {
					conflictCateIDs.add(conflictCates[i]);
				}
			}
			int[] conflictItems = item.getConflictItems();
			for (int i = 0; i < conflictItems.length; i++) {
				if (!conflictItemIDs.contains(conflictItems[i])) {
					conflictItemIDs.add(conflictItems[i]);
				}
			}
			avatarItems.add(item);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Both conflict lists are rebuilt from scratch, since another worn item may still hold the
	 * same ids.
	 */
	private void removeFromAvatarItems(AvatarItem item) {
		avatarItems.remove(item);
		initConflictCates();
		initConflictItems();
	}

	private void initConflictCates() {
		conflictCateIDs.clear();
		for (AvatarItem item : avatarItems) {
			int[] conflictCates = AvatarCategoryManager.getInstance().getCategory(item.categoryid).getConflictCates();
			for (int i = 0; i < conflictCates.length; i++) {
				if (!conflictCateIDs.contains(conflictCates[i])) {
					conflictCateIDs.add(conflictCates[i]);
				}
			}
		}
	}

	private void initConflictItems() {
		conflictItemIDs.clear();
		for (AvatarItem item : avatarItems) {
			int[] conflictItems = item.getConflictItems();
			for (int i = 0; i < conflictItems.length; i++) {
				if (!conflictItemIDs.contains(conflictItems[i])) {
					conflictItemIDs.add(conflictItems[i]);
				}
			}
		}
	}

	// 上一个wear事件，确保本次不冲突
	public void wearItem(AvatarItem item) {
		// The conflicting worn items are removed first, so the item that is then added does not
		// clash with them.
		if (conflictCateIDs.contains(item.categoryid) || conflictItemIDs.contains(item.getID())) {
			// 把类型内容和冲突类型内容去掉
			removeConflictCategory(AvatarCategoryManager.getInstance().getCategory(item.categoryid));
			// 把冲突单品去掉
			removeConflictItems(item);
		}
		addToAvatarItems(item);
		checkAvatarValid();
	}

	public void takeOffCategoryItems(AvatarCategory category) {
		removeCategoryItems(category);
		checkAvatarValid();
	}

	// 摘掉指定类型的形象
	private int removeCategoryItems(AvatarCategory category) {

		try {
			// 把指定类型去掉
			if (!(category instanceof AvatarCategory.WishListCategory)) {
				// Runs backward because each removal shifts later entries.
				for (int i = avatarItems.size() - 1; i >= 0; i--) {
					if (avatarItems.get(i).categoryid == category.id) {
						removeFromAvatarItems(avatarItems.get(i));
					}
				}
			} else {
				List<AvatarItem> items = AvatarCategoryManager.getInstance().getItemList(-1);
				if (items != null) {
					for (AvatarItem item : items) {
						for (int i = avatarItems.size() - 1; i >= 0; i--) {
							if (avatarItems.get(i).getID() == item.id) {
								removeFromAvatarItems(avatarItems.get(i));
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			LogUtils.e(ex, "removeCategoryItems error : %s", ex.toString());
		}
		// Always returns 0.
		return 0;
	}

	// 把指定类型的所有冲突类型内容去掉
	private int removeConflictCategory(AvatarCategory category) {
		try {
			int[] conflictCates = category.getConflictCates();

			for (int i = 0; i < avatarItems.size(); i++) {
				AvatarItem wearedItem = avatarItems.get(i);
				for (int j = 0; j < conflictCates.length; j++) {

					if (wearedItem.categoryid == conflictCates[j]) {
						removeFromAvatarItems(avatarItems.get(i));
						// 后续的item向前移动
						i--;
					}
				}
			}
		} catch (Exception ex) {
			LogUtils.e(ex, "removeConflictCategory error : %s", category);
		}
		return 0;
	}

	// 把指定单品的所有冲突单品去掉
	private void removeConflictItems(AvatarItem item) {
		try {
			for (int i = 0; i < avatarItems.size(); i++) {
				AvatarItem wearedItem = avatarItems.get(i);
				for (int j = 0; j < item.conflictItems.length; j++) {

					if (wearedItem.id == item.conflictItems[j]) {
						removeFromAvatarItems(avatarItems.get(i));
						// 后续的item向前移动
						i--;
					}
				}
			}
		} catch (Exception ex) {
			LogUtils.e(ex, "removeConflictItems error : %s", item);
		}
	}

	// 对当前形象的合法性检查和补充
	private boolean checkAvatarValid() {
		try {
			for (AvatarCategory category : AvatarCategoryManager.getInstance().getAllCates()) {
				// Adds a category's default item only when the category has a default and neither
				// the category nor that item is blocked by a worn item's conflicts.
				if (category.isDefault > 0 && !conflictCateIDs.contains(category.id) && !conflictItemIDs.contains(category.defaultItem.id)) {
					addToAvatarItems(category.defaultItem);
				}
			}
		} catch (Exception ex) {
			LogUtils.e(ex, "checkAvatarValid error : %s", ex.toString());
		}

		return true;
	}

	public void updateDressedItems() {
		for (int i = 0; i < avatarItems.size(); i++) {
			AvatarItem item = avatarItems.get(i);
			// Points each worn item at the current category object from the manager, by its
			// category id.
			item.category = AvatarCategoryManager.getInstance().getCategory(item.categoryid);
		}
	}

	public String getDressedString() {
		JSONArray itemsJSON = new JSONArray();
		try {
			for (int i = 0; i < avatarItems.size(); i++) {
				itemsJSON.put(i, avatarItems.get(i).getDrawString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return itemsJSON.toString();
	}

	public String getDressedIDList() {
		if (avatarItems == null)
			return null;
		StringBuffer idListBuffer = new StringBuffer();
		for (AvatarItem item : avatarItems) {
			idListBuffer.append(',').append(item.getID());
		}
		// Drops the leading comma, so ids 3 and 7 give "3,7"; no worn items give "".
		return idListBuffer.length() > 0 ? idListBuffer.substring(1).toString() : idListBuffer.toString();
	}
	
	/**
	 * Same format as getDressedIDList, but only for items not yet bought.
	 */
	public String getPurchaseIDList() 
	{
		if (avatarItems == null)
			return null;
		StringBuffer idListBuffer = new StringBuffer();
		for (AvatarItem item : avatarItems) {
			if( !item.isItemBought() )	// get purchase items
			{
				idListBuffer.append(',').append(item.getID());
			}
		}
		return idListBuffer.length() > 0 ? idListBuffer.substring(1).toString() : idListBuffer.toString();
	}

	public String getDressedRequestString() {
		List<AvatarItem> items = getDressedItems();
		JSONArray ret = new JSONArray();
		try {
			// The result has the form [count, [item values...]]; for example, two worn items give
			// [2,[a,b]].
			ret.put(0, items.size());
			JSONArray itemsArray = new JSONArray();
			for (AvatarItem item : items) {
				itemsArray.put(item.toJSONValue());
			}
			ret.put(1, itemsArray);
		} catch (JSONException e) {
		}
		return ret.toString();
	}

	public List<AvatarItem> getDressedItems() {
		// Returns the live list, so a caller's changes alter the worn set directly.
		return avatarItems;
	}

	public List<AvatarItem> getPurchaseItemsList() 
	{
		List<AvatarItem> purchaseItemsList = new ArrayList<AvatarItem>();
		for (AvatarItem item : avatarItems) {
			if( !item.isItemBought() )	// get purchase items
			{
				purchaseItemsList.add(item);
			}
		}
		
		return purchaseItemsList;
	}
	
	/**
	 * Removes the items directly, without rebuilding the conflict lists, so those lists still
	 * include the removed items' conflicts until the next removal or init.
	 */
	public void removeLockedItems() {
		for (int i = avatarItems.size() - 1; i >= 0; i--) {
			if (avatarItems.get(i).isLocked() && !(avatarItems.get(i).isItemBought()) && !avatarItems.get(i).isGift()) {
				avatarItems.remove(i);

			}
		}
	}
	
	public Boolean existNonPurchasedItem()
	{
		for (int i = avatarItems.size() - 1; i >= 0; i--) {
			if ( !(avatarItems.get(i).isItemBought()) ) {	// get non-purchased item
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Matches by id alone and does not check whether the item was bought; returns false for null.
	 */
	public Boolean existNonPurchasedItem(AvatarItem item)
	{
		// check if an item with the same id is dressed
		if( item != null )	{ 
			for (int i = avatarItems.size() - 1; i >= 0; i--) {
				if (avatarItems.get(i).id == item.id) {
					return true;
				}
			}
			return false;
		}

		return false;
	}

	@Override
	public void requestFailed(UrlRequest failRequest, int errorCode) {
		// Tells the activity of every failed request, even when other requests are still pending.
		if (LogUtils.D)
			LogUtils.i("loading failed %s %s", failRequest.getUrl(), errorCode);
		if (avatarActivity != null) {
			avatarActivity.drawAvatarFailed();
		}
	}

	@Override
	public void requestFinished(UrlRequest finishedRequest) {
		if (LogUtils.D)
			LogUtils.i("loading finished %s", finishedRequest.getUrl());
		if (allImageReady()) {
			// draw avatar
			if (avatarActivity != null && !drawn) {
				avatarActivity.drawAvatar();
				drawn = true;
			}
		}
	}

	public boolean allImageReady() {
		// Works on a snapshot array; an empty avatar counts as ready.
		for (Object item : avatarItems.toArray()) {
			if (!((AvatarItem) item).largeImagesReady())
				return false;
		}
		return true;
	}
}
