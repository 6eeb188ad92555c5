package com.jalvedex.chat;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messages of one card, oldest first, with its unread count. Messages arrive on the
 * connection thread while the chat screen reads them, so the list is copy-on-write.
 */
public class ChatMessageList implements Iterable<ChatMessage>, Serializable {
	private final CopyOnWriteArrayList<ChatMessage> messages = new CopyOnWriteArrayList<ChatMessage>();
	private int unread;

	public void add(ChatMessage m) {
		messages.add(m);
	}

	/**
	 * Puts an older message (from the history) before the others.
	 */
	public void insert(ChatMessage m) {
		messages.add(0, m);
	}

	public boolean remove(ChatMessage m) {
		return messages.remove(m);
	}

	@Override
	public Iterator<ChatMessage> iterator() {
		return messages.iterator();
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public void increaseUnread() {
		unread++;
	}
}
