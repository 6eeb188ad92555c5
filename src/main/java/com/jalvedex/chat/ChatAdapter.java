package com.jalvedex.chat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.BasePausableAdapter;
import com.jalvedex.view.CardImageView;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The message list of the chat screen. It shows a snapshot of the active card's messages, taken
 * on the main thread at each refresh: own messages on the right, others on the left in bubbles of
 * the sender's colour, system messages centred. A picture opens LargeImageActivity; an admin
 * message with a link opens the link. While paused, refreshes wait for setPaused(false).
 */
public class ChatAdapter extends BasePausableAdapter implements View.OnClickListener {
	private static final int VIEW_SYSTEM = 0;
	private static final int VIEW_SELF = 1;
	private static final int VIEW_OTHER = 2;

	private final ChatActivity activity;
	private @CheckForNull Card card;
	private @CheckForNull Card shownCard;
	private ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();

	public ChatAdapter(ChatActivity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the card's messages; called again whenever the card changes. Opening a chat clears its
	 * unread count, so the unread indicator is refreshed too.
	 */
	public void refreshWithCard(final Card c) {
		if (!ViewUtils.isMainThread()) {
			ViewUtils.post(new Runnable() {
				public void run() {
					refreshWithCard(c);
				}
			});
			return;
		}
		card = c;
		ChatMessageIndicatorService.refreshUnread();
		notifyDataSetChanged();
	}

	/**
	 * New messages at the end scroll the list to the bottom; history inserted at the top keeps the
	 * rows that were on screen.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (paused)
			return;
		ChatMessage oldLast = items.isEmpty() ? null : items.get(items.size() - 1);
		int oldCount = items.size();
		boolean cardChanged = card != shownCard;
		shownCard = card;
		ArrayList<ChatMessage> l = new ArrayList<ChatMessage>();
		if (card != null && card.messages != null) {
			for (ChatMessage m : card.messages)
				l.add(m);
		}
		items = l;
		super.notifyDataSetChanged();

		ListView list = (ListView) ViewUtils.find(activity, "messages");
		if (list != null && !items.isEmpty()) {
			if (cardChanged || items.get(items.size() - 1) != oldLast)
				list.setSelection(items.size() - 1);
			else if (items.size() > oldCount)
				list.setSelection(items.size() - oldCount);
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		int type = items.get(position).getType();
		return type == ChatMessage.TYPE_SYSTEM ? VIEW_SYSTEM : type == ChatMessage.TYPE_SELF ? VIEW_SELF : VIEW_OTHER;
	}

	public View getView(int position, View view, ViewGroup parent) {
		ChatMessage m = items.get(position);
		int viewType = getItemViewType(position);
		if (viewType == VIEW_SYSTEM) {
			TextView tv = view instanceof TextView ? (TextView) view : createSystemView();
			tv.setText(m.getMsg());
			return tv;
		}
		ViewHolder holder = view == null ? null : (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder(viewType == VIEW_SELF);
			view = holder.row;
		}
		holder.bind(m);
		return view;
	}

	public void onClick(View v) {
		Object tag = v.getTag();
		if (!(tag instanceof ChatMessage))
			return;
		ChatMessage m = (ChatMessage) tag;
		if (m.getImage() != null && m.getPicId() > 0) {
			activity.startActivity(new Intent(activity, LargeImageActivity.class).putExtra("picId", m.getPicId()));
		} else if (!LangUtils.isEmpty(m.getUrl())) {
			PPYActivityManager.openPRIALink(activity, m.getUrl());
		}
	}

	private TextView createSystemView() {
		TextView tv = new TextView(activity);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.GRAY);
		tv.setTextSize(12);
		tv.setPadding(ViewUtils.rp(10), ViewUtils.rp(5), ViewUtils.rp(10), ViewUtils.rp(5));
		return tv;
	}

	/**
	 * Today and yesterday are named; older days show the date.
	 */
	private static String timeLabel(long time) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long today = day.getTimeInMillis();
		String hm = new SimpleDateFormat("HH:mm").format(new Date(time));
		if (time >= today)
			return LangUtils.nullAsEmpty(Papaya.getString("chat_today")) + " " + hm;
		if (time >= today - 24L * 3600 * 1000)
			return LangUtils.nullAsEmpty(Papaya.getString("chat_yesterday")) + " " + hm;
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)) + " " + hm;
	}

	private class ViewHolder {
		final boolean self;
		final LinearLayout row;
		final CardImageView avatar;
		final LinearLayout bubble;
		final TextView text;
		final ImageView picture;
		final TextView time;

		ViewHolder(boolean self) {
			this.self = self;
			row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(self ? Gravity.RIGHT : Gravity.LEFT);
			row.setPadding(ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5));
			row.setTag(this);

			avatar = new CardImageView(activity);
			avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewUtils.rp(40), ViewUtils.rp(40));

			bubble = new LinearLayout(activity);
			bubble.setOrientation(LinearLayout.VERTICAL);
			bubble.setOnClickListener(ChatAdapter.this);
			LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			bp.leftMargin = bp.rightMargin = ViewUtils.rp(5);
			// Weight 1 keeps a long bubble from pushing the avatar off the row.
			bp.weight = 1;
			text = new TextView(activity);
			text.setTextColor(Color.BLACK);
			picture = new ImageView(activity);
			picture.setAdjustViewBounds(true);
			time = new TextView(activity);
			time.setTextColor(Color.GRAY);
			time.setTextSize(10);
			bubble.addView(text);
			bubble.addView(picture);
			bubble.addView(time);

			LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout inner = new LinearLayout(activity);
			inner.setGravity(self ? Gravity.RIGHT : Gravity.LEFT);
			inner.addView(bubble, wrap);
			if (self) {
				row.addView(inner, bp);
				row.addView(avatar, ap);
			} else {
				row.addView(avatar, ap);
				row.addView(inner, bp);
			}
		}

		void bind(ChatMessage m) {
			Card from = m.getFrom();
			avatar.refreshWithCard(self ? Session.SELF_CARD : from);
			int color = self ? Session.SELF_CARD.getColor() : (from == null ? -1 : from.getColor());
			Drawable bg = Papaya.getDrawable("chat_" + ChatColorActivity.colorName(color) + (self ? "_r" : "_l"));
			bubble.setBackgroundDrawable(bg);
			bubble.setPadding(ViewUtils.rp(12), ViewUtils.rp(8), ViewUtils.rp(12), ViewUtils.rp(8));
			bubble.setTag(m);

			CharSequence msg = m.getMsg();
			if (LangUtils.isEmpty(msg) && m.getImage() != null && m.getPicId() > 0)
				msg = Papaya.getString("chat_msg_tap_view");
			text.setText(msg);
			text.setVisibility(LangUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
			picture.setImageBitmap(m.getImage());
			picture.setVisibility(m.getImage() != null ? View.VISIBLE : View.GONE);
			time.setText(m.getTime() > 0 ? timeLabel(m.getTime()) : "");
			time.setVisibility(m.getTime() > 0 ? View.VISIBLE : View.GONE);
		}
	}
}
