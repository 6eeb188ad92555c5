/*
 * Supplies the rows of an avatar item grid and binds each item's image, lock, discount, gift and
 * price state into the row's views. getView inflates a simple or a full layout depending on the
 * mode, fills a fresh AvatarItemView holder with that layout's subviews, then binds the item at
 * that position. In the full layout, icons come from a bundled cache file or a lazily loaded URL,
 * and a default drawable is shown while scrolling. Bitmaps taken off rows are kept through weak
 * references in recycleBin, and bitmaps decoded here go into recycleBin1; releaseBms moves the
 * live ones from the first list to the second, and releaseAll recycles everything in the second.
 * Reads and writes of the item list mostly lock on _items.
 */
package com.jalvedex.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.avatar.model.AvatarItem;
import com.jalvedex.base.RR;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.LazyImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AvatarListAdapter extends BaseAdapter{

	/**
	 * Holder for one row's subviews; in SIMPLE mode price, pipView, priceIcon, priceTag and
	 * giftImage stay null.
	 */
	public static class AvatarItemView {
		public RelativeLayout itemBack;
		public ImageView itemImage;
		public View pipView;
		public TextView price;
		public ImageView priceIcon;
		public LinearLayout priceTag;
		public ImageView giftImage;
		public View itemBackFront;
		public ImageView lockImage;
		public ImageView discountImage;

		/**
		 * Called only on full-layout rows, because it writes to price, priceIcon and priceTag,
		 * which SIMPLE rows do not have.
		 */
		public void setItemState(AvatarItem item) {
			int category = item.getItemKind();
			// kind 2 is the "take off" entry
			if (category == 2) {
				// The take-off entry supplies its own styling: index 0 is the back drawable, 1 the
				// image resource, 2 the front drawable, 3 the price icon visibility and 4 the
				// price tag drawable.
				int[] params = item.getTakeOffParams();
				itemBack.setBackgroundDrawable(Papaya.getDrawable(params[0]));
				itemImage.setImageResource(params[1]);
				itemBackFront.setBackgroundDrawable(Papaya.getDrawable(params[2]));
				priceIcon.setVisibility(params[3]);
				priceTag.setBackgroundDrawable(Papaya.getDrawable(params[4]));
			} else {
				itemBack.setBackgroundDrawable(Papaya.getDrawable(item.getBgDrawableID()));
				price.setTextColor(item.getPriceColor());
			}
			// A locked item of grade 2 to 10 gets a numbered lock image, for example grade 5
			// becomes "avatar_lock5". A locked item of grade 1 or above 10 keeps a visible lock
			// view with no image.
			if (item.getItemKind() != 2 && item.getGrade() <= 10 && item.getGrade() > 1 && item.isLocked()) {
				lockImage.setImageResource(RR.drawableID("avatar_lock" + item.getGrade()));
			} else {
				lockImage.setImageDrawable(null);
			}
			// Take-off entries never show the lock or discount badge, whatever their flags say.
			lockImage.setVisibility(item.getItemKind() == 2 ? View.GONE : (item.isLocked() ? View.VISIBLE : View.GONE));
			discountImage.setVisibility(item.getItemKind() == 2 ? View.GONE : (item.isDiscount() == 1 ? View.VISIBLE : View.GONE));
			giftImage.setVisibility(item.isGift() ? View.VISIBLE : View.GONE);
		}
	}
	public static final int SIMPLE = 1;
	public static final int NORMAL = 2;
	/**
	 * The mode picks the layout only when a row is inflated, because recycled convertViews keep
	 * the layout they were first built with; set it before the grid creates rows.
	 */
	private int _mode = NORMAL;
	private ArrayList<AvatarItem> _items;
	private LayoutInflater _listContainer;
	/**
	 * Used as both width and height of the item back; the default -1 equals MATCH_PARENT until a
	 * caller sets a pixel size.
	 */
	public int viewWidth = -1;
	private boolean scrolling;
	
	/**
	 * Bitmaps detached from rows during binding, tracked weakly so the adapter does not keep them
	 * alive.
	 */
	private ArrayList<WeakReference<Bitmap>> recycleBin = new ArrayList<WeakReference<Bitmap>>();
	/**
	 * Bitmaps decoded here from the bundled cache, plus those carried over by releaseBms;
	 * releaseAll recycles all of them.
	 */
	private ArrayList<WeakReference<Bitmap>> recycleBin1 = new ArrayList<WeakReference<Bitmap>>();
	
	Drawable defaultDrawable = Papaya.getDrawable(RR.drawableID("avatar_default"));

	public AvatarListAdapter(Context context, List<AvatarItem> items) {
		// Copies the list, so later changes to the caller's list do not reach the adapter.
		_items = new ArrayList<AvatarItem>(items);
		_listContainer = LayoutInflater.from(context);
	}

	public void addItem(AvatarItem item) {
		synchronized (_items) {
			_items.add(item);
		}
	}

	/**
	 * Replaces the items instead of appending to them.
	 */
	public void addItemFromArray(ArrayList<AvatarItem> newItems) {
		synchronized (_items) {
			_items.clear();
			_items.addAll(newItems);
		}
	}

	public void clearItems() {
		synchronized (_items) {
			_items.clear();
		}
		// Runs after the list is emptied, so bitmaps taken off rows are queued for releaseAll.
		releaseBms();
	}

	@Override
	public int getCount() {
		synchronized (_items) {
			return _items.size();
		}
	}

	@Override
	public AvatarItem getItem(int pos) {
		synchronized (_items) {
			if (pos >= 0 && pos < _items.size())
				return _items.get(pos);
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Toggles the chosen item and turns off any other selected item, so at most one stays
	 * selected; returns the chosen item's new state, or false for a position past the end.
	 */
	public boolean setSelected(int position) {
		if (position >= _items.size())
			return false;
		synchronized (_items) {
			AvatarItem selectItem = _items.get(position);
			selectItem.setSelected();

			for (AvatarItem item : _items) {
				if (item != selectItem) {
					if (item.isSelected()) {
						item.setSelected();
					}
				}
			}
			return selectItem.isSelected();
		}

	}

	public void setMode(int mode) {
		_mode = mode;
	}

	public void loadSmallImage(AvatarItem item) {
	}

	public void loadSmallImage() {
	}

	@Override
	public int getItemViewType(int position) {
		// The item kind is the view type, so kinds must lie in 0..2 to fit the count of 3 below.
		synchronized (_items) {
			// A position past the end (the list changed before the grid was told) has no view type
			// of the three; such a view is not recycled.
			return _items.size() <= position ? AdapterView.ITEM_VIEW_TYPE_IGNORE : _items.get(position).getItemKind();
		}
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is built on every call, and subviews are looked up again even for recycled
		// rows.
		AvatarItemView listItemView = new AvatarItemView();
		if (convertView == null) {
			if (_mode == SIMPLE)
				convertView = _listContainer.inflate(RR.layoutID("avatar_item_simple"), null);
			else
				convertView = _listContainer.inflate(RR.layoutID("avatar_item"), null);
		}

		if (_mode == SIMPLE) {
			// 获取list_item布局文件的视图

			listItemView.itemBack = (RelativeLayout) convertView.findViewById(RR.id("item_content"));
			listItemView.itemImage = (LazyImageView) convertView.findViewById(RR.id("item_content_fr"));
			listItemView.itemBackFront = convertView.findViewById(RR.id("item_content_bg"));
			listItemView.lockImage = (ImageView) convertView.findViewById(RR.id("item_content_lock"));
			listItemView.discountImage = (ImageView) convertView.findViewById(RR.id("item_content_discount"));
		} else {

			listItemView.price = (TextView) convertView.findViewById(RR.id("item_price"));
			listItemView.itemBack = (RelativeLayout) convertView.findViewById(RR.id("item_content"));
			// Forces the back into a square of viewWidth, with a 2px bottom margin.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth, viewWidth);
			params.setMargins(0, 0, 0, 2);
			listItemView.itemBack.setLayoutParams(params);

			listItemView.itemImage = (LazyImageView) convertView.findViewById(RR.id("item_content_fr"));
			listItemView.itemBackFront = convertView.findViewById(RR.id("item_content_bg"));
			listItemView.pipView = (ImageView) convertView.findViewById(RR.id("item_pip_icon"));
			listItemView.priceIcon = (ImageView) convertView.findViewById(RR.id("item_price_icon"));
			listItemView.priceTag = (LinearLayout) convertView.findViewById(RR.id("item_pricetag"));
			listItemView.giftImage = (ImageView) convertView.findViewById(RR.id("item_content_gift"));
			listItemView.lockImage = (ImageView) convertView.findViewById(RR.id("item_content_lock"));
			listItemView.discountImage = (ImageView) convertView.findViewById(RR.id("item_content_discount"));
		}

		convertView.setTag(listItemView);
		// The row is bound only if the position is still in range; otherwise the view is returned
		// as it was.
		if (position < _items.size()) {
			// 设置文字和图片
			AvatarItem item = _items.get(position);

			if (_mode == SIMPLE) {
				if (item.getItemKind() != 2) {
					((LazyImageView) listItemView.itemImage).setDefaultDrawable(defaultDrawable);
					((LazyImageView) listItemView.itemImage).setImageUrl(item.getSmallPic());
					listItemView.lockImage.setVisibility(item.isLocked() ? View.VISIBLE : View.GONE);
					// SIMPLE non-take-off rows end with a null tag; take-off rows keep the holder
					// as tag.
					convertView.setTag(null);
				}
			} else {
				if (item.getItemKind() != 2) {
					// While scrolling, only the shared default drawable is set and nothing is
					// decoded or fetched; the row shows its real icon only when it is bound again
					// with scrolling false.
					if (scrolling) {
						((LazyImageView) listItemView.itemImage).setImageDrawable(defaultDrawable);
					} else {
						Drawable drawable = ((LazyImageView) listItemView.itemImage).getDrawable();
						// A real bitmap left from the row's previous item is detached and
						// remembered weakly; the shared default drawable is never queued.
						if (drawable != null && drawable != defaultDrawable && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
							listItemView.itemImage.setImageDrawable(null);
							recycleBin.add(new WeakReference<Bitmap>(((BitmapDrawable) drawable).getBitmap()));
						}
						// Looks for a bundled icon named by item id, for example id 37 gives
						// "images/avatar/items/ppy_avatar_item_icon_37.jpg".
						CacheFileDescriptor fd = CacheManagerBase.getWebCache().bundleFD("images/avatar/items/ppy_avatar_item_icon_" + item.getID() + ".jpg");
						// The bundled file is used only when AvatarActivity.ENABLE_DEFAULT is on;
						// otherwise, or if the file is absent, the small picture URL is loaded
						// with the default drawable as placeholder.
						if (AvatarActivity.ENABLE_DEFAULT && fd != null) {
							Bitmap bm = ViewUtils.bitmapFromFD(fd);
							((LazyImageView) listItemView.itemImage).setImageUrl(null);
							((LazyImageView) listItemView.itemImage).setImageDrawable(new BitmapDrawable(bm));
							recycleBin1.add(new WeakReference<Bitmap>(bm));
						} else {
							((LazyImageView) listItemView.itemImage).setDefaultDrawable(defaultDrawable);
							((LazyImageView) listItemView.itemImage).setImageUrl(null);
							((LazyImageView) listItemView.itemImage).setImageUrl(item.getSmallPic());
						}

						// Rows bound while not scrolling end with a null tag.
						convertView.setTag(null);
					}
				}
				listItemView.pipView.setVisibility(item.getPipViewVisibility());
				listItemView.setItemState(item);
				// A price shows unless the item is sold out and neither a gift nor already bought;
				// take-off rows keep the icon visibility their params gave.
				if (!item.isSoldOut() || item.isGift() || item.isItemBought()) {
					if (item.getItemKind() != 2)
						listItemView.priceIcon.setVisibility(View.VISIBLE);
					listItemView.price.setText(item.getPrice());
				} else {
					listItemView.priceIcon.setVisibility(View.GONE);
					listItemView.price.setText(RR.stringID("avatar_soldout"));
				}

			}
		}
		return convertView;
	}

	public void releaseBms() {
		// Walks backward so that removing index i does not shift the entries still to be visited.
		// Cleared or recycled references are dropped, and live bitmaps move to recycleBin1.
		for (int i = recycleBin.size() - 1; i >= 0; i--) {
			if (recycleBin.get(i) != null) {
				Bitmap bm = recycleBin.get(i).get();
				if (bm != null && !bm.isRecycled()) {
					recycleBin1.add(recycleBin.get(i));
				}
			}
			recycleBin.remove(i);
		}
	}

	/**
	 * Recycles every live bitmap in recycleBin1 and empties the list. Call it only once no row
	 * still draws those bitmaps, since Android throws when it draws a recycled bitmap.
	 */
	public void releaseAll() {
		for (int i = recycleBin1.size() - 1; i >= 0; i--) {
			if (recycleBin1.get(i) != null) {
				Bitmap bm = recycleBin1.get(i).get();
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
			}
			recycleBin1.remove(i);
		}
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}
}
