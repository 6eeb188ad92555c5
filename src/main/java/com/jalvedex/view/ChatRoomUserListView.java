/*
 * Shows a copy of a chat room card's users as list_item_4 rows, each with the user's image, title
 * and a subtitle for yourself or a friend. The adapter reads this view's users list, so
 * refreshWithCard replaces that list and then notifies it. Tapping a row passes that user to the
 * delegate.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.chat.ChatRoomCard;
import com.jalvedex.chat.ChatRoomUserCard;

import java.util.ArrayList;

/**
 * Lists the users present in a chat room; a tap goes to the delegate.
 */
public class ChatRoomUserListView extends ListView implements AdapterView.OnItemClickListener {
	public interface Delegate {
		void onChatroomUserSelected(ChatRoomUserListView v, ChatRoomUserCard c);
	}

	private ArrayList<ChatRoomUserCard> users = new ArrayList<ChatRoomUserCard>();
	private UserAdapter adapter = new UserAdapter();
	private Delegate delegate;

	public ChatRoomUserListView(Context context) {
		super(context);
		setCacheColorHint(Color.WHITE);
		setOnItemClickListener(this);
		setAdapter(adapter);
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Shows the room's current users; the list is copied, so later joins show on the next refresh.
	 */
	public void refreshWithCard(ChatRoomCard card) {
		// A null card leaves the list empty.
		users.clear();
		if (card != null) {
			// The copy is made under the card's lock, so a writer holding the same lock can't
			// change users partway through the copy.
			synchronized (card) {
				users.addAll(card.users);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is checked against users, so a click past the end of the copied list is
		// ignored.
		if (delegate != null && position < users.size()) {
			delegate.onChatroomUserSelected(this, users.get(position));
		}
	}

	private class UserAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when there is no recycled view; its holder lives in the tag,
			// so reuse skips finding the child views again.
			if (convertView == null) {
				convertView = View.inflate(getContext(), RR.layoutID("list_item_4"), null);
				convertView.setTag(new ListItem4ViewHolder(convertView));
			}
			ListItem4ViewHolder holder = (ListItem4ViewHolder) convertView.getTag();
			ChatRoomUserCard user = users.get(position);
			holder.imageView.refreshWithCard(user);
			holder.titleView.setText(user.getTitle());
			// The self label takes priority over the friend label. Otherwise the subtitle is null,
			// which clears any text left over from a recycled row.
			String subtitle = null;
			if (user.userID == Session.SELF_CARD.getUserID()) {
				subtitle = Papaya.getString("label_chatroom_user_list_you");
			} else if (user.myFriend) {
				subtitle = Papaya.getString("label_chatroom_user_list_friend");
			}
			holder.subtitleView.setText(subtitle);
			holder.accessoryView.setVisibility(View.GONE);
			return convertView;
		}
	}
}
