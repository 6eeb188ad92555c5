/*
 * Shows friend cards as a checkable list for picking group members. A boolean array parallel to
 * the card list holds the selection state. synchroChecked rebuilds that array from a list of
 * selected cards. Each checkbox toggle goes through setChecked, which updates the array and tells
 * the activity to add or remove the card. The isScroll flag holds back avatar loading while it is
 * true, and both synchroChecked and notifyDataSetChanged clear it.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.view.BasePausableAdapter;

import java.util.ArrayList;

public class GroupAddUsersAdapter extends BasePausableAdapter implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
	private AddGroupUsersActivity activity;
	private Context context;
	private FriendCardList list;
	protected boolean paused;
	public static boolean UPDATE_FINISHED = false;
	private boolean[] isSelected;
	private boolean isScroll = false;
	public boolean isScroll() {
		return isScroll;
	}

	public void setScroll(boolean isScroll) {
		this.isScroll = isScroll;
	}

	public GroupAddUsersAdapter(Context context,FriendCardList l){
		this.context = context;
		list = l;
		// The array is sized once, here, so its indexes line up with the list only while the list
		// size stays the same; synchroChecked skips any index outside it.
		isSelected = new boolean[list.size()];
	}
	
	public void setActivity(AddGroupUsersActivity activity) {
		this.activity = activity;
	}
	
    /**
     * Clears every flag first, then marks each given card at the position indexOf finds for it; a
     * card not in the list gives -1 and is skipped. Scrolling is reset so the next bind loads
     * avatars again.
     */
    public void synchroChecked(ArrayList<UserCard> selectedList){
    	setScroll(false);
    	for(int i=0;i<isSelected.length;i++){
    		isSelected[i] = false;
    	}
    	if(selectedList!=null&&selectedList.size()>0){
    		for(UserCard c : selectedList){
    			int index = list.indexOf(c);
    			if(index<0 || index >= isSelected.length)continue;
    			isSelected[index] = true;
    		}
    	}
	}
	
	public int getCount() {
		// A null list reports zero rows, so getView is not asked for positions.
		return list != null ? list.size() : 0;
	}

	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		if (list!=null){
			if (view == null){
				LogUtils.d("view is  null flate with xml %d", position);
				view = View.inflate(context, RR.layoutID("chat_friends_item"), null);
				GroupAddUsersViewHolder holder = new GroupAddUsersViewHolder(view);
				view.setTag(holder);
			}else{
				LogUtils.d("view is not null %d", position);
			}
			GroupAddUsersViewHolder holder = (GroupAddUsersViewHolder)view.getTag();
			UserCard c = list.get(position);
			if(position == 0)holder.setRoundedCorner(1);
			if(position == getCount()-1)holder.setRoundedCorner(2);
			if(position != 0 && position != getCount()-1)holder.setRoundedCorner(-1);
			// Recycled rows carry the previous row's checkbox state, so the stored flag for this
			// position is applied on every bind.
			holder.checkBox.setChecked(isSelected[position]);
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					LogUtils.w("is positon = %d checked = %s", position, isChecked);
					CheckBox cb = (CheckBox)buttonView;
					// Only changes on a checkbox that is currently shown are taken as selections;
					// others are ignored.
					if(cb.isShown()){
						setScroll(false);
						setChecked(position, isChecked);
					}
				}
				
			});
			holder.setData(c);
			// The title and card data are always bound, but the avatar is loaded by user id only
			// when not scrolling.
			if (!isScroll)
				holder.setImage();
		}
		// Without a list, an empty placeholder view is returned so the framework never gets null.
		if (view == null){
			view = new View(context);
		}
		return view;
	}

	
	public void onClick(View v) { 
	}  
	
	/**
	 * Stores the flag and then forwards the card to the activity's selected set; with no activity
	 * attached, only the local flag changes.
	 */
	public void setChecked(int index,boolean checked) {
        isSelected[index] = checked;
        if(activity!=null){
        	if(checked){
        		activity.addSelectedCard(list.get(index));
        	}else {
        		activity.removeSelectedCard(list.get(index));
        	}
        }
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
	
	@Override
	public void notifyDataSetChanged() {
		// A full refresh always loads avatars, even if the flag was left set.
		this.isScroll = false;
		super.notifyDataSetChanged();
	}
}
