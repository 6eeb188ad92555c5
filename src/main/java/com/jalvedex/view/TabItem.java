/*
 * One tab cell: a centred vertical group with a 30-by-30 icon above a single-line bold label, plus
 * a badge pinned near the centre through an invisible 1-by-1 anchor. In portrait the background is
 * the tab_indicator drawable. In landscape, three bitmaps rotated by -90 degrees are loaded once
 * and swapped: by setSelected for selected or normal, and by onTouch for pressed. setIcon adjusts
 * the icon margin by selection and orientation. screenOrientationChanged re-applies all of this
 * when the device turns.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

public class TabItem extends RelativeLayout implements View.OnTouchListener {

    private ImageView imageView;
    private TextView textView;
    private LinearLayout content;
    private BadgeView badgeView;
    private ImageView anchor;
    
    private Bitmap bgNormal,bgPressed,bgSelected;
    
    public TabItem(Context context) {
        super(context);
        
        setPadding(0, 0, 0, 0);
        
        content = new LinearLayout(context);
        content.setPadding(0, 0, 0, 0);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.TRANSPARENT);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        lp.bottomMargin = ViewUtils.rp(1);
        addView(content,lp);
        
        
        imageView = new ImageView(context);
        imageView.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewUtils.rp(30), ViewUtils.rp(30));
        llp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        // The icon starts ViewUtils.rp(4) from the left in landscape and from the top in portrait.
        // setIcon later drops this margin while the tab is selected.
        if(getContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
        	llp.leftMargin = ViewUtils.rp(4);
        } else {
        	llp.topMargin = ViewUtils.rp(4);
        }
        content.addView(imageView, llp);

        textView = new TextView(context);
        textView.setPadding(0, 0, 0, 0);
        textView.setIncludeFontPadding(false);
        textView.setTextSize(12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(Color.rgb(185, 185, 185));
        textView.setSingleLine(true);
        // Long titles are cut to one line ending in an ellipsis.
        textView.setEllipsize(TextUtils.TruncateAt.END);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(textView, llp);
       
        
        
        anchor = new ImageView(context);
        anchor.setBackgroundColor(Color.TRANSPARENT);
        // The anchor needs an id so the badge's ALIGN_LEFT and ALIGN_BOTTOM rules can refer to it.
        anchor.setId(10086);

        lp = new LayoutParams(1, 1);
        lp.addRule(CENTER_IN_PARENT);
        addView(anchor,lp);
        
        
        badgeView = new BadgeView(context);
        lp = new LayoutParams(ViewUtils.rp(30), ViewUtils.rp(30));
        lp.addRule(RelativeLayout.ALIGN_LEFT, anchor.getId());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, anchor.getId());
        // The negative margins push the badge ViewUtils.rp(5) below the anchor's bottom edge and
        // ViewUtils.rp(8) left of its left edge, so it overhangs the centre of the tab.
        lp.bottomMargin = -ViewUtils.rp(5);
		lp.leftMargin = -ViewUtils.rp(8);
        addView(badgeView, lp);
        
        
        switch(getResources().getConfiguration().orientation){
        case Configuration.ORIENTATION_LANDSCAPE:
        	setBackgroundDrawable(new BitmapDrawable(bgNormal));
        	// The rotated bitmaps are loaded here. setBgSelected then picks the selected or normal
        	// one to replace the background set just above.
        	setStateBgForLandscape(context,true);
        	setBgSelected(isSelected());
        	break;
        case Configuration.ORIENTATION_PORTRAIT:
        default:
        	setBackgroundResource(RR.drawableID("tab_indicator"));
        	break;
        }
    }

    public ImageView getImageView(){
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    public BadgeView getBadgeView() {
        return badgeView;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        
        // Passing the state to the icon lets its drawable follow selection. setBgSelected then
        // swaps the landscape background and icon margin.
        imageView.setSelected(selected); 
        setBgSelected(selected);
    }
    
    public void screenOrientationChanged(int newOrientation){
    	switch(newOrientation){
    	case Configuration.ORIENTATION_LANDSCAPE:
    		setStateBgForLandscape(getContext(),true);
    		setBgSelected(isSelected());
    		break;
    	case Configuration.ORIENTATION_PORTRAIT:
    		default:
    			// Portrait restores the resource background and recomputes the icon margin
    			// directly, because setBgSelected does nothing outside landscape.
    			setBackgroundResource(RR.drawableID("tab_indicator"));
    			setIcon();
    			break;
    	}
    }
    
    private void setStateBgForLandscape(Context context,boolean isLandscape){
    	if(isLandscape){
    		// Each bitmap is built only once and then reused. The touch listener is attached so
    		// presses can swap in bgPressed.
    		if(bgNormal == null){
        		bgNormal = ViewUtils.bitmapRotate(ViewUtils.bitmapFromRes(context, "bottom_tab_regular"), -90);
    		}
    		if(bgPressed == null){
        		bgPressed = ViewUtils.bitmapRotate(ViewUtils.bitmapFromRes(context, "botoom_tab_pressed"), -90);
    		}
    		if(bgSelected == null){
        		bgSelected = ViewUtils.bitmapRotate(ViewUtils.bitmapFromRes(context, "bottom_tab_selected"), -90);
    		}
    		setOnTouchListener(this);
    	} else {
    		setOnClickListener(null);
    	}
    }
    
    private void setBgSelected(boolean selected){
    	// Decides by the current configuration rather than by an argument, so it has no effect
    	// while the device reports portrait.
    	if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
    		if( selected){
    			setBackgroundDrawable(new BitmapDrawable(bgSelected)); 
    			setIcon();
    		} else {
    			setBackgroundDrawable(new BitmapDrawable(bgNormal));
    			setIcon();
    		}
    	}
    }

	private void setIcon() {
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewUtils.rp(30), ViewUtils.rp(30));
        llp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        // Selected tabs get no extra margin. Unselected ones get ViewUtils.rp(4) on the left in
        // landscape or on top in portrait.
        if(!isSelected()){
        	if(getContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
            	llp.leftMargin = ViewUtils.rp(4);
            } else {
            	llp.topMargin = ViewUtils.rp(4);
            }
        }
		content.updateViewLayout(imageView, llp);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
			if( event.getAction()==MotionEvent.ACTION_DOWN ){
				// The pressed bitmap stays until up or cancel, when setBgSelected restores the
				// selected or normal bitmap.
				v.setBackgroundDrawable(new BitmapDrawable(bgPressed));
			} else if( event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
				setBgSelected(isSelected());
			}
		}
		// Returning false lets the click listener set by TabBarContentView still run.
		return false;
	}

}
