/*
 * Builds an avatar category from a positional JSON array: gender, name, id, picture, an array of
 * conflicting category ids, an isDefault flag, and, only when that flag is 1, a default item array
 * at index 6. WishListCategory is the pseudo-category for a user's wish list; it reports id -1 and
 * falls back to the session user when no user id has been set.
 */
package com.jalvedex.avatar.model;

import com.jalvedex.Papaya;

import org.json.JSONArray;
import org.json.JSONException;

public class AvatarCategory {
	public static final String ASSET_CATEGORY_NAME = "images/avatar/categorys/ppy_avatar_category_"; // 文件夹
	public static final String ASSET_CATEGORY_EXT_NAME = ".png"; // 文件扩充名

	protected int gender;
	protected String name;
	protected int id;
	protected String pic;
	protected int[] conflictCates;
	protected int isDefault;
	protected AvatarItem defaultItem;

	public static AvatarCategory createCategory(JSONArray json) throws JSONException {
		AvatarCategory category = new AvatarCategory();
		category.gender = json.getInt(0);
		category.name = json.getString(1);
		category.id = json.getInt(2);
		category.pic = json.getString(3);

		// conflicts
		JSONArray conflictJSON = json.getJSONArray(4);

		category.conflictCates = new int[conflictJSON.length()];
		for (int i = 0; i < conflictJSON.length(); i++) {
			category.conflictCates[i] = conflictJSON.getInt(i);
		}

		category.isDefault = json.getInt(5);
		// Only the value 1 reads a default item; any other value leaves defaultItem null.
		if (category.isDefault == 1) {
			JSONArray defaultItemJSONArray = json.getJSONArray(6);
			category.defaultItem = AvatarItem.createItem(defaultItemJSONArray);
		}

		return category;
	}

	public int[] getConflictCates() {
		return conflictCates;
	}

	public int getGender() {
		return gender;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public String getPic() {
		return pic;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public AvatarItem getDefaultItem() {
		return defaultItem;
	}
	
	// the category for my wish list
	public static class WishListCategory extends AvatarCategory {
		public static final int ID = -1;
		private int uid = 0;

		@Override
		public int getId() {
			return ID;
		}

		/**
		 * Negative ids are ignored and leave the previous uid in place.
		 */
		public void setUID(int user_id) {
			if (user_id >= 0) {
				uid = user_id;
			}
		}

		public int getUID() {
			// A uid of 0, including one never set, resolves to the logged-in session's user id.
			return (uid <= 0) ? Papaya.getSession().getUserID() : uid;
		}
	}
}
