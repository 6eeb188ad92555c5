/*
 * A list adapter that shows one row per game item and then one trailing footer row, whose text
 * showProgress switches between a loading label and a "more" label. Item rows are reused through a
 * view holder stored in the row's tag, and each row gets a top, center or bottom background by its
 * position. Two flags steer binding: isScroll skips image loading while the list scrolls, and
 * isAnimation slides rows in from alternating sides until the first slide ends and clears it.
 * showProgress writes to the text view of the footer that was bound most recently, so the footer
 * must have been bound at least once before it is called.
 */
package com.jalvedex.game;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.BasePausableAdapter;

import java.util.ArrayList;

public class GameAdapter extends BasePausableAdapter {

	private Context context;
	private ArrayList<MoreGameManager.GameItem> list;

	private boolean isAnimation = false;
	private boolean isScroll = false;
	private TextView textView;

	public boolean isAnimation() {
		return isAnimation;
	}

	public void setAnimation(boolean isAnimation) {
		this.isAnimation = isAnimation;
	}
	
	public boolean isScroll() {
		return isScroll;
	}

	public void setScroll(boolean isScroll) {
		this.isScroll = isScroll;
	}

	public GameAdapter(Context context, ArrayList<MoreGameManager.GameItem> list) {
		this.list = list;
		this.context = context;
	}

	public int getCount() {
		// The extra row is the footer, so 3 items give 4 rows with the footer at position 3; an
		// empty or null list gives no rows at all, footer included.
		return (list == null || list.size() == 0) ? 0 : list.size() + 1;
	}

	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == getCount() - 1) {
			// Item rows are checked as RelativeLayout below, so only a LinearLayout is kept here
			// as a recycled footer; anything else is inflated anew.
			if (convertView == null || !(convertView instanceof LinearLayout)) {
				convertView = View.inflate(context, RR.layoutID("more_list_footer"), null);
			}

			// Refreshed on every footer bind, so showProgress always targets the footer currently
			// on screen.
			textView = (TextView) ViewUtils.find(convertView, "text");
		} else {
			if (list != null) {
				if (convertView == null	|| !(convertView instanceof RelativeLayout)) {
					convertView = View.inflate(context, RR.layoutID("more_game_item"), null) ;
					MoreGameViewHolder viewHolder = new MoreGameViewHolder(convertView);
					// The holder rides in the tag so a recycled row is rebound without looking up
					// its child views again.
					convertView.setTag(viewHolder);
				}

				MoreGameViewHolder viewHolder = (MoreGameViewHolder) convertView.getTag();
				MoreGameManager.GameItem item = list.get(position);
				viewHolder.setItem(item, position);
				
				// Images load only when the list is not scrolling, unless an entry animation is
				// running, in which case they load anyway.
				if(!isScroll || isAnimation){
					viewHolder.setImageData();
				}
				
				if(position == 0)
					viewHolder.setBackgroundResource(RR.drawableID("friends_list_top_bg"));
				
				// A recycled row may have been the last one, so the line is set either way.
				viewHolder.bottomLine.setVisibility(position == list.size() - 1 ? View.INVISIBLE : View.VISIBLE);
				// With one item, position 0 is also the last one: the top background is set first
				// and then replaced by the bottom one, and the center branch is skipped.
				if (position == list.size() - 1) {
					viewHolder.setBackgroundResource(RR.drawableID("friends_list_bottom_bg"));
				}
				if(position != 0 && position != list.size() - 1)
					viewHolder.setBackgroundResource(RR.drawableID("friends_list_center_bg"));
				if (isAnimation) {
					// Even positions slide in from the left and odd ones from the right.
					startInAnimation(convertView, (position%2==0));
				}
			}
			if (convertView == null) {
				// Covers a null list, so getView never returns null.
				convertView = new View(this.context);
			}
		}
		return convertView;
	}
	
	private void startInAnimation(final View view, boolean isLeft) {
		// The row starts one full screen width off to the side and moves to its normal place over
		// 600 ms; fill-after is off, so nothing is left offset when it ends.
		int startX = isLeft ? -SysUtils.WIDTH : SysUtils.WIDTH;
		TranslateAnimation anim = new TranslateAnimation(startX, 0, 0, 0);
		anim.setDuration(600);
		anim.setFillAfter(false);
		anim.setAnimationListener(new Animation.AnimationListener() {
			/**
			 * 动画开始
			 */
			public void onAnimationStart(Animation animation) {
			}

			/**
			 * 动画重复
			 */
			public void onAnimationRepeat(Animation animation) {
			}

			/**
			 * 动画结束
			 */
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				if (isAnimation) {
					// This only ever sets the flag to false, so the first slide to finish stops
					// animation for all later binds.
					isAnimation = !isAnimation;
				}
			}
		});
		view.startAnimation(anim);
	}
	
	public void showProgress(boolean isShow){
		if(isShow){
			textView.setText(RR.stringID("web_loading"));
		}else{
			textView.setText(RR.stringID("button_more"));
		}
	}

}
