package com.jalvedex.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LangUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * The unread-message indicator: one status-bar notification that shows the latest unread message
 * and the number of unread messages in the open chats. Tapping it opens the chat screen.
 */
public final class ChatMessageIndicatorService {
	private static final int NOTIFICATION_ID = 0x43686174;
	private static final String CHANNEL_ID = "chat";

	private static String lastTitle = "";
	private static CharSequence lastText = "";
	private static @CheckForNull Card lastFrom;

	private ChatMessageIndicatorService() {
	}

	/**
	 * Called for a message that arrived while its chat is not open.
	 */
	public static synchronized void indicateUnread(@CheckForNull Card from, @CheckForNull CharSequence msg) {
		lastFrom = from;
		lastTitle = LangUtils.nullAsEmpty(from == null ? null : from.getTitle());
		lastText = LangUtils.isEmpty(msg) ? LangUtils.nullAsEmpty(Papaya.getString("chat_toast_image")) : msg;
		refreshUnread();
	}

	/**
	 * Recounts the unread messages of the open chats; none left removes the notification.
	 */
	public static synchronized void refreshUnread() {
		Context ctx = Papaya.getApplicationContext();
		Session session = Papaya.getSession();
		if (ctx == null || session == null)
			return;
		int unread = 0;
		// The chat to open: the sender's own card, or else (a group or room member wrote) the first
		// open chat with unread messages.
		int active = -1;
		ChattingCardList chattings = session.getChattings();
		for (int i = 0; i < chattings.size(); i++) {
			Card c = chattings.get(i);
			if (c != null && c.messages != null && c.messages.getUnread() > 0) {
				unread += c.messages.getUnread();
				if (active == -1 || c == lastFrom)
					active = i;
			}
		}
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null)
			return;
		if (unread <= 0) {
			nm.cancel(NOTIFICATION_ID);
			return;
		}
		Intent intent = new Intent(ctx, ChatActivity.class);
		intent.putExtra(ChatActivity.EXTRAS_INT_ACTIVE, active);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, flags);
		int icon = RR.drawableID("notify");
		Notification.Builder builder = new Notification.Builder(ctx);
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL_ID);
		}
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setTicker(lastTitle + ": " + lastText)
				.setContentTitle(lastTitle)
				.setContentText(lastText)
				.setNumber(unread)
				.setAutoCancel(true)
				.setContentIntent(pi);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
