/*
 * Row or column of TabItem views with single selection. addTab creates each tab, lays it out for
 * the current orientation and gives it a click listener carrying its index. A click selects the
 * tab through setFocusedTab and then notifies the OnTabSelectionListener. mSelectedTab is shared
 * by the drawing-order and drawable-state overrides so the selected tab is drawn over its
 * neighbours. screenOrientationChanged switches between vertical in landscape and horizontal
 * otherwise, and forwards the change to each tab.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvedex.utils.ViewUtils;

import java.util.ArrayList;

public class TabBarContentView extends LinearLayout 
{
    private static final int DEFAULT_HEIGHT = 45;    
	private ArrayList<TabItem> tabs = new ArrayList<TabItem>();
    private OnTabSelectionListener onTabSelectionListener;
    private int mSelectedTab = 0;
    private ArrayList<View> dividers = new ArrayList<View>();

    public TabBarContentView(Context context) {
        super(context);
        initTabBar();
    }
    
	public void addTab(Drawable drawable, String title ) {
        TabItem tab = new TabItem(getContext());
        tab.getImageView().setImageDrawable(drawable);
        tab.getTextView().setText(title);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewUtils.rp(DEFAULT_HEIGHT), 1);
        // Weight 1 makes the tabs share the bar's length equally. In landscape they also fill the
        // width; otherwise each is ViewUtils.rp(DEFAULT_HEIGHT) tall.
        switch(getResources().getConfiguration().orientation){
        case Configuration.ORIENTATION_LANDSCAPE:
        	setOrientation(LinearLayout.VERTICAL);
        	lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
            lp.setMargins(0, 0, 0, 0);
        	break;
        case Configuration.ORIENTATION_PORTRAIT:
        default:
        	setOrientation(LinearLayout.HORIZONTAL);
        	lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewUtils.rp(DEFAULT_HEIGHT), 1);
            lp.setMargins(0, 0, 0, 0);
        	break;
        }
        tab.setLayoutParams(lp);
        tab.setFocusable(true);
        tab.setClickable(true); 
        // The index is the list size before this tab is added, so the first tab gets 0 and each
        // index matches the tab's position in tabs.
        tab.setOnClickListener(new TabClickListener(tabs.size()));
        addView(tab);
        tabs.add(tab);
        
        
    }
	
	@Override
	public void addView(View child){
		// Every child added this way becomes focusable and clickable.
		super.addView(child);
		child.setFocusable(true);
		child.setClickable(true);
	}
    public TabItem getTabItem(int i){
    	 return tabs.get(i);
    }
    
    public int getTabCount() {
        return tabs.size();
    }
    
    public OnTabSelectionListener getOnTabSelectionListener() {
        return onTabSelectionListener;
    }

    public void setOnTabSelectionListener(OnTabSelectionListener listener) {
        onTabSelectionListener = listener;
    }
  
    public static interface OnTabSelectionListener {
        void onTabSelected( TabBarContentView tabsView, int idx );
    }
    
    
    public void setFocusedTab(int idx)
    {
        // Out-of-range indexes, including -1 from indexOf for a view not in tabs, are ignored and
        // the current selection stays.
        if (idx < 0 || idx >= tabs.size()) {
            return;
        }
        // Clearing every tab first leaves exactly one tab selected.
        for (TabItem tab: tabs){
           tab.setSelected(false); 
        }
        TabItem selTab = tabs.get(idx);
        selTab.setSelected(true);
        mSelectedTab = idx;
    }
    
    protected void initTabBar()
    {
    	setOrientation(LinearLayout.HORIZONTAL);
        setMinimumHeight(ViewUtils.rp(DEFAULT_HEIGHT));
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i ) {
        // When Android asks for a custom drawing order, the selected child is moved to the last
        // slot and the others shift to fill its place. With 4 children and mSelectedTab 1, i=0→0,
        // 1→2, 2→3, 3→1, so tab 1 is drawn last, over its neighbours.
        if ( i == childCount - 1 ) {
            i = mSelectedTab;
        } else if ( i >= mSelectedTab ) {
            i++;
        }
        return i;
    }
    
    
    @Override
    public void childDrawableStateChanged(View child) {
        // The size check avoids tabs.get on an empty list. Redrawing the whole bar when the
        // selected tab changes state keeps its on-top drawing current.
        if (tabs.size() > 0 && child == tabs.get(mSelectedTab))  {
            invalidate();
        }
        super.childDrawableStateChanged(child);
    }
   
    private class TabClickListener implements View.OnClickListener {
        
        int index;
        
        private TabClickListener( int _index ){
            index = _index;
        }
        
        public void onClick(View v) {
            // Selection uses the view's position in tabs, while the listener receives the index
            // captured at creation. These match as long as tabs are only appended.
            setFocusedTab( tabs.indexOf(v) );           
            if ( onTabSelectionListener != null ) {
                onTabSelectionListener.onTabSelected( TabBarContentView.this, index );
            }
        }
    }
    
	public void screenOrientationChanged(int newOrientation) {
		switch (newOrientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			setOrientation(LinearLayout.VERTICAL);
			for (TabItem tab : tabs) {
				// After this, the tab's own screenOrientationChanged may set its background again.
				// It always does so in portrait, and in landscape it does when the configuration
				// reports landscape.
				tab.setBackgroundResource(getResources().getIdentifier(
						"ppy_tab_indicator", "drawable", getContext().getPackageName()));
				// In landscape each tab fills the width and gets an equal share of the height.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				params.setMargins(0, 0, 0, 0);
				updateViewLayout(tab, params);
				tab.screenOrientationChanged(newOrientation);
			}
			for(View divider : dividers)
			{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 2);
				params.setMargins(0, 0, 0, 0);
				divider.setVisibility(View.VISIBLE);
				updateViewLayout(divider, params);
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
		default:
			setOrientation(LinearLayout.HORIZONTAL);
			for (TabItem tab : tabs) {
				tab.setBackgroundResource(getResources().getIdentifier(
						"ppy_tab_indicator", "drawable", getContext().getPackageName()));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, ViewUtils.rp(DEFAULT_HEIGHT), 1);
				params.setMargins(0, 0, 0, 0);
				updateViewLayout(tab, params);
				tab.screenOrientationChanged(newOrientation);
			}
			for(View divider : dividers)
			{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2,
						LinearLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(0, 0, 0, 0);
				divider.setVisibility(View.GONE);
				updateViewLayout(divider, params);
			}
			break;
		}
	}
	
}
