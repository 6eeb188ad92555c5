/*
 * Shows the members of a chat as a four-column grid of avatar tiles, followed by one extra tile
 * for adding people. In single mode the grid holds one member built from the intent extras. In
 * group mode it holds the group's cached members from the session. The grid is rebuilt on every
 * resume and after a member is removed. Tapping a member opens their profile, or for a group admin
 * a menu that can remove them through a URL request. The add tile starts the add-users screen, and
 * a result naming a known group closes this screen and opens that group's chat.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.ClientTitleActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CardImageView;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.UrlRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupManagerActivity extends ClientTitleActivity implements
		View.OnClickListener, UrlRequest.RequestDelegate {
	public static final int RESULT_CODE = 1;
	private Button button;
	/**
	 * False means group mode, in which group must have been found for id.
	 */
	private boolean isSingle = true;
	private ChatGroupCard group;
	RelativeLayout layout;
	/**
	 * Holds the other user's id in single mode and the group id in group mode, where it is passed
	 * to findByGroupID.
	 */
	private int id;
	String name;
	private SparseArray<ChatGroupUserCard> list;
	/**
	 * Carries the chosen member's id from the remove menu item to requestFinished.
	 */
	private int removedId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getIntExtra("userId", 0);
		name = getIntent().getStringExtra("name");
		isSingle = getIntent().getBooleanExtra("isSingle", true);
		if (!isSingle) {
			group = Papaya.getSession().getChatGroups().findByGroupID(id);
		}
		layout = (RelativeLayout) ViewUtils.find(this, "layout");
		button = (Button) ViewUtils.find(this, "leave_button");
		button.setOnClickListener(this);
		setTitle(Papaya.getString("chat_group"));
	}

	@Override
	public int myLayout() {
		return RR.layoutID("chat_group_manager");
	}

	@Override
	public void onResume() {
		// Rebuilding here means changes made on another screen show up when this one comes back.
		addUsers(isSingle);
		super.onResume();
	}

	/**
	 * Clears the layout and builds one tile per member plus the add tile, placed with
	 * RelativeLayout rules that refer to earlier tiles' ids.
	 */
	private void addUsers(boolean isSingle) {
		int count = 0;
		layout.removeAllViews();
		if (isSingle) {
			list = new SparseArray<ChatGroupUserCard>();
			ChatGroupUserCard c = new ChatGroupUserCard();
			c.userID = id;
			c.name = name;
			list.append(id, c);
		} else {
			list = group.getCachedUserCards();
		}
		count = list == null ? 0 : list.size();
		ImageTextUnit unit;
		RelativeLayout.LayoutParams l;
		int outMargin = ViewUtils.rp(8);
		int innerMargin = ViewUtils.rp(24);
		// On screens wider than 480 px, four tiles 58 rp wide are spread across five equal gaps;
		// if rp(58) were 87, a width of 720 gives (720 - 348) / 5 = 74 for every margin.
		if (SysUtils.WIDTH > 480) {
			innerMargin = (SysUtils.WIDTH - ViewUtils.rp(58) * 4) / (4 + 1);
			outMargin = innerMargin;
		}
		// Runs count + 1 times so the last tile is the add tile, up to 29 tiles in all. With 3
		// members, tiles 0 to 2 are members and tile 3 is the add tile; with 29 or more members
		// the add tile is never reached.
		for (int i = 0; i <= count && i < 29; i++) {
			unit = new ImageTextUnit(this);
			// Ids start at 100, so a tile's index is its id minus 100 and its neighbours are easy
			// to refer to.
			unit.setId(i + 100);
			l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The column is i % 4: column 0 is pinned left, columns 1 and 2 sit right of the
			// previous tile, and column 3 is pinned right.
			switch (i % 4) {
			case 0:
				l.leftMargin = outMargin;
				l.rightMargin = innerMargin;
				l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
			case 1:
				l.rightMargin = innerMargin;
				l.addRule(RelativeLayout.RIGHT_OF, unit.getId() - 1);
				break;
			case 2:
				l.rightMargin = innerMargin;
				l.addRule(RelativeLayout.RIGHT_OF, unit.getId() - 1);
				break;
			case 3:
				l.rightMargin = outMargin;
				l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			}
			if (i >= 4)
				l.addRule(RelativeLayout.BELOW, unit.getId() - 4);
			if (i == count) {
				unit.setBackDrawable(Papaya.getDrawable("chat_friends_add"));
			} else {
				// valueAt reads by position, not by user-id key, so tile order follows the
				// SparseArray's order.
				ChatGroupUserCard c = list.valueAt(i);
				if(c!=null){
					unit.setUserId(c.userID);
					unit.setTitle(c.name);
				}

			}
			// The tag is stored on the inner card, which is the view that gets clicked, so onClick
			// can recover the index.
			unit.setTag(unit.getId());
			unit.setOnClickListener(this);
			layout.addView(unit, l);
		}

	}

	public void onClick(View v) {
		if (v instanceof CardImageView) {
			// Index is the tag minus 100; an index equal to the member count means the add tile
			// was tapped.
			final int id = ((Integer) v.getTag()) - 100;
			if (id < list.size()) {
				// Only a group admin gets the menu; everyone else goes straight to the member's
				// profile.
				if (!isSingle && group.isAdmin) {
					CustomDialog dlg = new CustomDialog.Builder(this).setItems(
							new CharSequence[] {
									Papaya.getString("chat_group_view_profile"),
									Papaya.getString("chat_group_remove") },
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										PPYActivityManager
												.openPRIALink(
														Papaya
																.getApplicationContext(),
														"static_user_home?uid="
																+ list
																		.valueAt(id).userID);
									} else {
										// The member id is saved before the request so the
										// response handler knows whom to remove locally.
										removedId = list.valueAt(id).userID;
										UrlRequest r = new UrlRequest(
												WebUtils
														.createURL("json_delete_chatgroupmember?cid="
																+ group.groupID
																+ "&uids=["
																+ removedId
																+ "]"), false);
										r.setDelegate(GroupManagerActivity.this);
										r.start(true);
										showPd();
									}
								}
							}).create();
					dlg.show();
				} else {
					PPYActivityManager.openPRIALink(Papaya
							.getApplicationContext(), "static_user_home?uid="
							+ list.valueAt(id).userID);
				}
			}else{
				// The add screen gets the current mode and id, so in single mode it can tell which
				// user the new group starts from.
				Intent intent = new Intent(this, AddGroupUsersActivity.class);
				intent.putExtra("isSingle", this.isSingle);
				intent.putExtra("id", this.id);
				PPYActivityManager.startActivityForResult(this, intent, RESULT_CODE);
			}
		} else if (v instanceof Button) {
			if (!isSingle){
				String button;
				String text;
				button = Papaya.getString("btn_leave");
				text = LangUtils.format(Papaya
						.getString("alert_chatgroup_leave_confirm"), group
						.getTitle());
				GATrackWrapperBase.trackEvent(
						"page_static_friends",
						"click_group_delete",
						"client", 0);
				// Leaving a group asks for confirmation first; the positive button sends message
				// 303 with the group id and closes the screen.
				new CustomDialog.Builder(v.getContext()).setMessage(text)
						.setPositiveButton(button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Papaya.send(303, id);
								GroupManagerActivity.this.finish();
							}
						}).setNegativeButton(Papaya.getString("btn_cancel"),
								null).show();
			}else{
				this.finish();
			}
		}
	}
	
	/**
	 * Acts only when the returned id resolves to a known group; it switches to group mode,
	 * finishes this screen and starts that group's chat.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RESULT_CODE && data != null){
			int id = data.getIntExtra("id", 0);
			group = Papaya.getSession().getChatGroups().findByGroupID(id);
			if(group != null){
				isSingle = false;
				this.id = id;
				this.finish();
				Papaya.getSession().startGroupChat(id, group.name);
			}
		}
	}

	public void requestFailed(UrlRequest failRequest, int statusCode) {
		dismissPd();
		ViewUtils.showConnectionErrorAlert(this);
	}

	public void requestFinished(UrlRequest finishedRequest) {
		dismissPd();
		// The response body is decoded as UTF-8, and a "res" value of 1 counts as success; any
		// other value changes nothing and shows no alert.
		String con = LangUtils.utf8String(finishedRequest.getData(), "");
		try {
			JSONObject json = new JSONObject(con);
			int res = WebUtils.getJsonInt(json, "res", 0);
			if (res == 1) {
				if (group != null) {
					group.removeUserById(removedId);
					// After removing the member from the local group, the grid rebuild is posted
					// through runInHandlerThread rather than run inside this callback.
					ViewUtils.runInHandlerThread(new Runnable() {
						public void run() {
							addUsers(isSingle);
						}
					});
				}
			}
		} catch (JSONException e) {
			// An unparseable response gets the same connection error alert as a failed request.
			LogUtils.w(e, "json error");
			ViewUtils.showConnectionErrorAlert(this);
		}
	}

	/**
	 * A vertical tile with a 60 by 60 avatar above a 58 by 20 single label that is cut off at the
	 * end when too long. Click listener and tag are forwarded to the inner card, so click events
	 * arrive with a CardImageView as the source, which is the type onClick checks for.
	 */
	private class ImageTextUnit extends LinearLayout {
		public ImageTextUnit(Context context) {
			super(context);
			setOrientation(VERTICAL);
			card = new CardImageView(context);
			card.setMaxAnimationCount(0);
			lp = new LayoutParams(ViewUtils.rp(60), ViewUtils.rp(60));
			lp.topMargin = ViewUtils.rp(10);
			addView(card, lp);

			text = new TextView(context);
			text.setGravity(Gravity.CENTER);
			text.setTextSize(14);
			text.setTextColor(0xFFe8e8e8);
			text.setEllipsize(TextUtils.TruncateAt.END);
			lp = new LayoutParams(ViewUtils.rp(58), ViewUtils.rp(20));
			lp.topMargin = ViewUtils.rp(8);
			addView(text, lp);
		}

		public void setUserId(int id) {
			card.setUserID(id);
		}
		

		public void setBackDrawable(Drawable d) {
			card.setBackgroundDrawable(d);
		}

		public void setOnClickListener(View.OnClickListener l) {
			card.setOnClickListener(l);
		}

		public void setTag(Object tag) {
			card.setTag(tag);
		}
		

		public void setTitle(CharSequence name) {
			text.setText(name);
		}

		LinearLayout.LayoutParams lp;
		private CardImageView card;
		private TextView text;
	}

}
