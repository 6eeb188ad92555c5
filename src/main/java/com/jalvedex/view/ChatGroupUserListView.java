/*
 * Lists the members of a chat group. refreshWithGroup registers this view for command 305 and
 * sends the request with the group's ID. handleServerResponse then rebuilds the users list from
 * the reply, notifies the inner adapter and unregisters, so each refresh is a single request and
 * reply. The adapter binds each member into a list_item_4 row, and tapping a row opens that
 * member's home unless it is the signed-in user. close drops the registration if the reply has not
 * yet arrived.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.chat.ChatGroupCard;
import com.jalvedex.chat.ChatGroupUserCard;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ChatGroupUserListView extends ListView implements AdapterView.OnItemClickListener, CmdHandler,MainThreadCallback {

	/**
	 * Indexed the same as adapter positions, so onItemClick and getView read it by position.
	 */
	private ArrayList<ChatGroupUserCard> users = new ArrayList<ChatGroupUserCard>();
	private MyBaseAdapter adapter;
	
	public ChatGroupUserListView(Context context) {
		super(context);
		setCacheColorHint(Color.WHITE);
		setOnItemClickListener(this);
		adapter = new MyBaseAdapter();
		setAdapter(adapter);
	}
	
	public void refreshWithGroup(ChatGroupCard groupCard) {
		// A null group sends nothing and leaves the current list in place.
		if (groupCard != null) {
			Papaya.papaya.registerCmds(this, 305);
			Papaya.send(305, groupCard.groupID, 0);
		}
	}
	
	public void close(){
		Papaya.papaya.unregisterCmd(this, 305);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatGroupUserCard chatUserCard = users.get(position);
		if (chatUserCard.userID != Session.SELF_CARD.getUserID()) {
			PPYActivityManager.openHome(null, chatUserCard.userID);
		}
	}

	@Override
	public void handleServerResponse(Vector<Object> data) {
		int serverCmd = LangUtils.sgetInt(data, 0);
		switch(serverCmd){
		case 305:
			users.clear();
			// The reply is read as follows: element 0 is the command and element 1 is skipped.
			// Each later element is a field list with userID at 0, name at 1 and the admin flag at
			// 3, so a reply of five elements gives three members.
			int index = 2;
			for(; index < data.size(); index++) {
				List fields = (List) LangUtils.sget(data, index);
				ChatGroupUserCard chatUserCard = new ChatGroupUserCard();
				chatUserCard.userID = LangUtils.sgetInt(fields, 0);
				chatUserCard.name = (String)LangUtils.sget(fields, 1);
				// Every member gets state 1, so their avatars show the badge wherever drawOnline
				// is enabled.
				chatUserCard.setState(1);
				chatUserCard.admin = (LangUtils.sgetInt(fields, 3) == 1);
				users.add(chatUserCard);
			}
			adapter.notifyDataSetChanged();
			Papaya.papaya.unregisterCmd(this, 305);
			break;
		default:
			LogUtils.e("unknown cmd " + serverCmd);
		}
	}
	
	private class MyBaseAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the card; read users to get the card.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getContext(), RR.layoutID("list_item_4"), null);
				ListItem4ViewHolder holder = new ListItem4ViewHolder(convertView);
				convertView.setTag(holder);
			}
			ListItem4ViewHolder holder = (ListItem4ViewHolder)convertView.getTag();
			ChatGroupUserCard chatUserCard = users.get(position);
			holder.imageView.refreshWithCard(chatUserCard);
			holder.titleView.setText(chatUserCard.getTitle());
			if (chatUserCard.userID == Session.SELF_CARD.getUserID()) {
				holder.subtitleView.setText(Papaya.getString("label_chatroom_user_list_you"));
			} else {
				// Setting null for non-friends clears text left over from a recycled row.
				String subtitle = null;
				if(Papaya.getSession().getFriends().isFriend(chatUserCard.userID)){
					subtitle = Papaya.getString("label_chatroom_user_list_friend");
				}
				holder.subtitleView.setText(subtitle);
			}
			holder.accessoryView.setVisibility(View.GONE);
			return convertView;
		}
		
	}
}
