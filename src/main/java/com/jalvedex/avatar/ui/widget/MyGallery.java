package com.jalvedex.avatar.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * Horizontal strip of adapter views. The selected item is centred on the centre position and the
 * others follow to its left and right, spacing pixels apart; a negative spacing overlaps them, and
 * the selected one is drawn on top. Dragging and flinging move the strip, which then snaps to the
 * item nearest the centre position and selects it. Only the views on screen are built, so the
 * adapter may report a very large count.
 */
public class MyGallery extends MyAdapterView<SpinnerAdapter> {
	private static final int SNAP_DURATION = 250;

	private SpinnerAdapter mAdapter;
	private boolean mDataChanged;
	/** Views on screen, by adapter position. */
	private SparseArray<View> mActive = new SparseArray<View>();
	/** Views taken off screen, handed back to the adapter as convert views. */
	private final ArrayList<View> mScrap = new ArrayList<View>();

	private int mSpacing;
	private int mItemWidth;
	private int mCenterPos = -1;
	/** How far the selected item's centre lies right of the centre position, in pixels. */
	private int mOffset;

	private boolean mCallbackDuringFling = true;
	private boolean mCallbackOnUnselectedItemClick = true;
	private int mFiredPosition = INVALID_POSITION;

	private final Scroller mScroller;
	private int mLastScrollX;
	private final GestureDetector mGestureDetector;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable mScroll = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int x = mScroller.getCurrX();
				moveBy(x - mLastScrollX);
				mLastScrollX = x;
				postOnAnimation(this);
			} else {
				settle();
			}
		}
	};

	private final Runnable mSelectionNotifier = new Runnable() {
		@Override
		public void run() {
			if (mSelectedPosition != mFiredPosition) {
				mFiredPosition = mSelectedPosition;
				fireOnSelected(mActive.get(mSelectedPosition));
			}
		}
	};

	public MyGallery(Context context) {
		super(context);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				stopScroll();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				moveBy(Math.round(-distanceX));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				fling((int) velocityX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return tapAt((int) e.getX(), (int) e.getY());
			}
		});
		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Drops the views of the previous adapter and selects position 0 of the new one.
	 */
	public void setAdapter(SpinnerAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		stopScroll();
		removeAllViewsInLayout();
		mActive.clear();
		mScrap.clear();
		mOffset = 0;
		mFiredPosition = INVALID_POSITION;
		mSelectedPosition = (adapter != null && adapter.getCount() > 0) ? 0 : INVALID_POSITION;
		if (adapter != null)
			adapter.registerDataSetObserver(mObserver);
		requestLayout();
		invalidate();
		selectionChanged();
	}

	/**
	 * Selects position, kept within the adapter's range. With animate the strip scrolls there and
	 * the selection is reported once it stops; otherwise it jumps there at once.
	 */
	public void setSelectionInt(int position, boolean animate) {
		if (mAdapter == null || mAdapter.getCount() == 0)
			return;
		position = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		if (animate && getWidth() > 0) {
			stopScroll();
			startScroll((mSelectedPosition - position) * step() - mOffset);
		} else {
			stopScroll();
			mSelectedPosition = position;
			mOffset = 0;
			requestLayout();
			invalidate();
			selectionChanged();
		}
	}

	public void setSpacing(int spacing) {
		mSpacing = spacing;
		requestLayout();
	}

	/**
	 * Width of items whose layout params give no width of their own.
	 */
	public void setItemWidth(int width) {
		mItemWidth = width;
		requestLayout();
	}

	/**
	 * x, within this view, on which the selected item is centred.
	 */
	public void setCenterPos(int centerPos) {
		mCenterPos = centerPos;
		requestLayout();
	}

	/**
	 * With false, selection changes are reported only once the strip stops moving.
	 */
	public void setCallbackDuringFling(boolean callback) {
		mCallbackDuringFling = callback;
	}

	/**
	 * With false, a tap on an unselected item only scrolls to it; the item view gets the click only
	 * once it is selected.
	 */
	public void setCallbackOnUnselectedItemClick(boolean callback) {
		mCallbackOnUnselectedItemClick = callback;
	}

	/**
	 * Takes every item view off the strip and keeps it for reuse; the next layout builds the strip
	 * again from the adapter.
	 */
	public void recycleAllViews() {
		for (int i = 0; i < mActive.size(); i++)
			mScrap.add(mActive.valueAt(i));
		mActive.clear();
		removeAllViewsInLayout();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopScroll();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = 0;
		if (mAdapter != null && mAdapter.getCount() > 0 && mSelectedPosition >= 0) {
			int position = Math.min(mSelectedPosition, mAdapter.getCount() - 1);
			View v = mActive.get(position);
			if (v == null) {
				v = mAdapter.getView(position, mScrap.isEmpty() ? null : mScrap.remove(mScrap.size() - 1), this);
				mScrap.add(v);
			}
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			if (lp != null && lp.height > 0) {
				height = lp.height;
			} else {
				v.measure(MeasureSpec.makeMeasureSpec(itemWidth(v), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				height = v.getMeasuredHeight();
			}
		}
		height += getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	/**
	 * The selected view is drawn last, so it lies on top of the views it overlaps.
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		int selected = indexOfChild(mActive.get(mSelectedPosition));
		if (selected < 0)
			return i;
		if (i == childCount - 1)
			return selected;
		return i >= selected ? i + 1 : i;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mAdapter == null)
			return false;
		boolean handled = mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished())
			settle();
		return handled || action == MotionEvent.ACTION_UP;
	}

	/**
	 * Lays out the selected view on the centre position, then its neighbours until both edges are
	 * covered. Views that leave the screen go to the scrap list.
	 */
	private void layoutChildren() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0) {
			recycleAllViews();
			return;
		}
		if (getWidth() == 0)
			return;
		if (mSelectedPosition < 0 || mSelectedPosition >= count) {
			mSelectedPosition = Math.max(0, Math.min(mSelectedPosition, count - 1));
			mOffset = 0;
			selectionChanged();
		}
		SparseArray<View> old = mActive;
		mActive = new SparseArray<View>();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int center = mCenterPos >= 0 ? mCenterPos : getWidth() / 2;

		View selected = obtainView(mSelectedPosition, old, height);
		int left = center + mOffset - selected.getMeasuredWidth() / 2;
		placeView(selected, left);
		int right = left + selected.getMeasuredWidth();
		for (int p = mSelectedPosition - 1; p >= 0 && left > 0; p--) {
			View v = obtainView(p, old, height);
			left -= Math.max(1, v.getMeasuredWidth() + mSpacing);
			placeView(v, left);
		}
		for (int p = mSelectedPosition + 1; p < count && right < getWidth(); p++) {
			View v = obtainView(p, old, height);
			int l = right + mSpacing;
			placeView(v, l);
			right = Math.max(right + 1, l + v.getMeasuredWidth());
		}

		for (int i = 0; i < old.size(); i++) {
			View v = old.valueAt(i);
			if (mActive.indexOfValue(v) < 0) {
				removeViewInLayout(v);
				mScrap.add(v);
			}
		}
		for (int i = 0; i < mActive.size(); i++)
			mActive.valueAt(i).setSelected(mActive.keyAt(i) == mSelectedPosition);
		mDataChanged = false;
	}

	/**
	 * The view for position: the one already on screen while the data is unchanged, otherwise the
	 * adapter's, given the old or a scrap view to convert. The view is attached and measured.
	 */
	private View obtainView(int position, SparseArray<View> old, int height) {
		View convert = old.get(position);
		if (convert != null)
			old.remove(position);
		View child;
		if (convert != null && !mDataChanged) {
			child = convert;
		} else {
			if (convert == null && !mScrap.isEmpty())
				convert = mScrap.remove(mScrap.size() - 1);
			child = mAdapter.getView(position, convert, this);
			if (convert != null && child != convert && convert.getParent() == this)
				removeViewInLayout(convert);
		}
		if (child.getParent() != this) {
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
		}
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int heightSpec;
		if (lp != null && lp.height > 0)
			heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		else if (height > 0)
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		else
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(MeasureSpec.makeMeasureSpec(itemWidth(child), MeasureSpec.EXACTLY), heightSpec);
		mActive.put(position, child);
		return child;
	}

	private void placeView(View v, int left) {
		int top = getPaddingTop();
		v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
	}

	private int itemWidth(View v) {
		ViewGroup.LayoutParams lp = v == null ? null : v.getLayoutParams();
		return Math.max(0, (lp != null && lp.width > 0) ? lp.width : mItemWidth);
	}

	/**
	 * Distance between the centres of two neighbouring items.
	 */
	private int step() {
		return Math.max(1, itemWidth(mActive.get(mSelectedPosition)) + mSpacing);
	}

	/**
	 * Moves the strip dx pixels to the right. The selection follows the item nearest the centre
	 * position, and the strip stops at the first and the last item.
	 */
	private void moveBy(int dx) {
		if (dx == 0 || mAdapter == null || mAdapter.getCount() == 0)
			return;
		int count = mAdapter.getCount();
		int step = step();
		int old = mSelectedPosition;
		mOffset += dx;
		while (mOffset > step / 2 && mSelectedPosition > 0) {
			mSelectedPosition--;
			mOffset -= step;
		}
		while (mOffset < -step / 2 && mSelectedPosition < count - 1) {
			mSelectedPosition++;
			mOffset += step;
		}
		if ((mSelectedPosition <= 0 && mOffset > 0) || (mSelectedPosition >= count - 1 && mOffset < 0))
			mOffset = 0;
		layoutChildren();
		invalidate();
		if (mSelectedPosition != old && mCallbackDuringFling)
			selectionChanged();
	}

	/**
	 * Flings the strip and lets it come to rest exactly on an item.
	 */
	private void fling(int velocityX) {
		stopScroll();
		mScroller.fling(0, 0, velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
		int step = step();
		int end = mOffset + mScroller.getFinalX();
		mScroller.setFinalX(Math.round((float) end / step) * step - mOffset);
		mLastScrollX = 0;
		postOnAnimation(mScroll);
	}

	private void startScroll(int dx) {
		mScroller.startScroll(0, 0, dx, 0, SNAP_DURATION);
		mLastScrollX = 0;
		postOnAnimation(mScroll);
	}

	private void stopScroll() {
		mScroller.forceFinished(true);
		removeCallbacks(mScroll);
	}

	/**
	 * Once the strip stops: snaps to the selected item, then reports the selection.
	 */
	private void settle() {
		if (mOffset != 0)
			startScroll(-mOffset);
		else
			selectionChanged();
	}

	/**
	 * A tap on the selected item clicks its view. A tap on another item scrolls it to the centre.
	 */
	private boolean tapAt(int x, int y) {
		int position = INVALID_POSITION;
		View selected = mActive.get(mSelectedPosition);
		if (selected != null && hit(selected, x, y)) {
			position = mSelectedPosition;
		} else {
			for (int i = 0; i < mActive.size(); i++) {
				if (hit(mActive.valueAt(i), x, y)) {
					position = mActive.keyAt(i);
					break;
				}
			}
		}
		if (position == INVALID_POSITION)
			return false;
		View child = mActive.get(position);
		if (position != mSelectedPosition) {
			startScroll((mSelectedPosition - position) * step() - mOffset);
			if (!mCallbackOnUnselectedItemClick)
				return true;
		}
		child.performClick();
		return true;
	}

	private static boolean hit(View v, int x, int y) {
		return x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom();
	}

	/**
	 * Reports the selection after the current event, once for each new position.
	 */
	private void selectionChanged() {
		removeCallbacks(mSelectionNotifier);
		post(mSelectionNotifier);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
