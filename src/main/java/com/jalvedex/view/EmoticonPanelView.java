/*
 * Shows the 42 emoticon images in a six-column grid. Each cell's position is both the emoticon's
 * index and the suffix of its drawable name. A tap sends the index and its text code to the
 * delegate; the adapter's getItem builds the same code for that position.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;

/**
 * A grid of the chat emoticons e0 to e41. Picking one hands its index and its text code
 * ("[e<index>]") to the delegate.
 */
public class EmoticonPanelView extends GridView implements AdapterView.OnItemClickListener {
	public interface Delegate {
		void onEmoticonSelected(EmoticonPanelView panelView, int index, String emoticonString);
	}

	/**
	 * The adapter's cell positions run from 0 to COUNT-1, so COUNT must match the number of e<n>
	 * drawables: 42 cells make 7 rows of 6.
	 */
	private static final int COUNT = 42;
	private Delegate delegate;

	public EmoticonPanelView(Context context) {
		super(context);
		setNumColumns(6);
		setGravity(Gravity.CENTER);
		setVerticalSpacing(ViewUtils.rp(4));
		setHorizontalSpacing(ViewUtils.rp(4));
		setPadding(ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4));
		setCacheColorHint(Color.TRANSPARENT);
		setOnItemClickListener(this);
		setAdapter(new EmoticonAdapter());
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Index 7 gives "[e7]".
	 */
	private static String emoticonString(int index) {
		return LangUtils.format("[e%d]", index);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (delegate != null) {
			// The grid holds only emoticon cells, so the clicked position is used directly as the
			// emoticon index.
			delegate.onEmoticonSelected(this, position, emoticonString(position));
		}
	}

	private class EmoticonAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return COUNT;
		}

		@Override
		public Object getItem(int position) {
			return emoticonString(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused as is; layout params and scale type are set only when a
			// cell is created.
			ImageView v = (ImageView) convertView;
			if (v == null) {
				v = new ImageView(getContext());
				v.setLayoutParams(new AbsListView.LayoutParams(ViewUtils.rp(32), ViewUtils.rp(32)));
				v.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			// The drawable is looked up by name, so index 12 shows "e12".
			v.setImageDrawable(Papaya.getDrawable("e" + position));
			return v;
		}
	}
}
