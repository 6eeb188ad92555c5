package com.jalvedex.avatar.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A ViewGroup whose children come from an Adapter and that keeps one selected position. It tells
 * its OnItemSelectedListener when the selection settles on a position.
 */
public abstract class MyAdapterView<T extends Adapter> extends ViewGroup {
	public static final int INVALID_POSITION = -1;

	/**
	 * The selected adapter position, or INVALID_POSITION while the adapter is empty.
	 */
	int mSelectedPosition = INVALID_POSITION;

	private OnItemSelectedListener mOnItemSelectedListener;

	public MyAdapterView(Context context) {
		super(context);
	}

	public abstract T getAdapter();

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	/**
	 * The adapter's item at position, or null without an adapter or for a negative position.
	 */
	public Object getItemAtPosition(int position) {
		T adapter = getAdapter();
		return (adapter == null || position < 0) ? null : adapter.getItem(position);
	}

	/**
	 * Reports the current selection: onItemSelected for a valid position, else onNothingSelected.
	 */
	protected void fireOnSelected(View selectedView) {
		if (mOnItemSelectedListener == null)
			return;
		T adapter = getAdapter();
		if (adapter != null && mSelectedPosition >= 0 && mSelectedPosition < adapter.getCount())
			mOnItemSelectedListener.onItemSelected(this, selectedView, mSelectedPosition,
					adapter.getItemId(mSelectedPosition));
		else
			mOnItemSelectedListener.onNothingSelected(this);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(MyAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(MyAdapterView<?> parent);
	}
}
