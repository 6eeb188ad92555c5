/*
 * Backs the friends ListView with a CardList, keeping a FriendsFriendViewHolder in each row view's
 * tag. The row background and rounded corners depend on whether the row is first, last or in
 * between, and avatar images load only when the list is not scrolling. Each instance registers
 * with the session as a DataStateMonitor, so session data changes arrive through
 * notifyDataSetChanged, which respects the paused flag and can dismiss the activity's loading
 * view.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.DataStateProvider;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.view.BasePausableAdapter;

import java.util.ArrayList;

public class NewFriendsAdapter extends BasePausableAdapter implements
		View.OnClickListener, DataStateMonitor {

	
	
	/**
	 * Static, so every instance shares it; read only in notifyDataSetChanged, and nothing in this
	 * class sets it.
	 */
	public static boolean UPDATE_FINISHED = false;
	private Context context;
	
    protected boolean paused;
	private CardList<Card> list;

	private NewFriendsActivity activity;
	
	/**
	 * Set by the activity's scroll listener and cleared on every notifyDataSetChanged.
	 */
	private boolean isScroll =false;
	
	private ArrayList<FriendsFriendViewHolder> holderList;

	public NewFriendsAdapter(Context context,
			CardList<Card> l) {
		this.context = context;
		this.list = l;
		holderList = new ArrayList<FriendsFriendViewHolder>();
		// Every instance, including those created for each search query, receives data-state
		// callbacks from here on.
		Papaya.getSession().registerMonitor(this);
	}
	
	 public boolean isScroll() {
		return isScroll;
	}
    public void setScroll(boolean isScroll) {
		this.isScroll = isScroll;
	}

	public void setActivity(NewFriendsActivity activity){
	 	this.activity = activity;
	 }

	public ArrayList<FriendsFriendViewHolder> getHolderList(){
		return holderList;
	}

	public int getCount() {
		return list != null ? list.size() : 0;
	}

	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (list != null) {
			FriendsFriendViewHolder holder = null;
			if (view == null) {
				LogUtils.d("view is  null flate with xml %d", position);
				view = View.inflate(context,
						RR.layoutID("friends_friend_item"), null);
				holder = new FriendsFriendViewHolder(view);
				view.setTag(holder);
			} else {
				LogUtils.d("view is not null %d", position);
				holder = (FriendsFriendViewHolder) view.getTag();
			}

			Card c = list.get(position);

			 // A recycled view may have been the last row with the line hidden, so it is made
			 // visible again first.
			 holder.bottomLine.setVisibility(View.VISIBLE);
			 // With three rows, positions 0, 1 and 2 get the top, center and bottom backgrounds.
			 // With one row, position 0 matches both first and last, so the bottom styling applied
			 // afterwards wins.
			 if(position ==0){
				 holder.setRoundedCorner(1);
				 holder.innerlayout.setBackgroundResource(RR
							.drawableID("friends_list_top_bg"));
			 }
			 if(position == getCount() -1){
				 holder.setRoundedCorner(2);
				 holder.bottomLine.setVisibility(View.INVISIBLE);
				 
				 holder.innerlayout.setBackgroundResource(RR
							.drawableID("friends_list_bottom_bg"));
			 }
			 if(position !=0 && position != getCount() -1){
				 holder.setRoundedCorner(-1);
				 holder.innerlayout.setBackgroundResource(RR
							.drawableID("friends_list_center_bg"));
			 }

			holder.setData(c);
			// Image loading is deferred while scrolling; the activity's idle handler calls
			// setImage later.
			if(!isScroll){
				holder.setImage();
			}

		}

		// With a null list, an empty placeholder View is returned.
		return view == null ? new View(context) : view;
	}


	public void onClick(View v) {

	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		if(!paused){
			notifyDataSetChanged();
		}
	}
	public void notifyDataSetChanged() {
		isScroll =false;
		// The loading view is dismissed only when an activity was given and the static flag is
		// set.
		if (activity != null && UPDATE_FINISHED) {
			activity.dismissProgress();
		}
		// While paused, the ListView is not notified; setPaused(false) catches up.
		if (!paused) {
			super.notifyDataSetChanged();
		}
	}

	public boolean onDataStateChanged(DataStateProvider provider) {
		notifyDataSetChanged();
		return false;
	}

}
