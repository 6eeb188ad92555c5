/*
 * Vertical container holding a single TabBarContentView as a ViewUtils.rp(45) strip: full height
 * and that wide in landscape, full width and that tall otherwise. screenOrientationChanged
 * reapplies these sizes, then forwards the orientation so the content view can rearrange its tabs.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.jalvedex.utils.ViewUtils;

public class TabBar extends LinearLayout {
    private TabBarContentView contentView;

    public TabBar(Context context)
    {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        contentView = new TabBarContentView(context);
        switch(getResources().getConfiguration().orientation){
        case Configuration.ORIENTATION_LANDSCAPE:
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewUtils.rp(45), LinearLayout.LayoutParams.MATCH_PARENT);
            addView(contentView, lp);
        	break;
        case Configuration.ORIENTATION_PORTRAIT:
        // Any orientation other than landscape, including undefined, is laid out as portrait.
        default:
        	lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.rp(45));
            addView(contentView, lp);
        	break;
        }
        contentView.setBackgroundColor(Color.TRANSPARENT);
    }
    
    public TabBarContentView getTabsView()
    {
        return contentView;
    }
    
    public void screenOrientationChanged(int newOrientation){
    	switch(newOrientation){
        case Configuration.ORIENTATION_LANDSCAPE:
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewUtils.rp(45), LinearLayout.LayoutParams.MATCH_PARENT);
            updateViewLayout(contentView,lp);
        	break;
        case Configuration.ORIENTATION_PORTRAIT:
        default:
        	lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.rp(45));
            updateViewLayout(contentView,lp);
        	break;
        }
    	contentView.screenOrientationChanged(newOrientation);
    }

}
