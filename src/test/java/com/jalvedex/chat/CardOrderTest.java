/*
 * Checks the order CardList keeps. The self card comes first, then cards with unread messages,
 * then idle, busy and online cards by title, then offline cards. The static self ID is set for the
 * test and cleared afterwards.
 */
package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;

import com.jalvedex.base.Session;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardOrderTest {
	/**
	 * Session.SELF_CARD is static and outlives each test, so the self ID is put back to 0 for
	 * later tests.
	 */
	@After
	public void tearDown() {
		Session.SELF_CARD.setUserID(0);
	}

	/**
	 * Gives the card a message list only when unread is above zero, so cards with no unread keep
	 * whatever messages the UserCard constructor leaves.
	 */
	static UserCard card(int uid, String name, int state, int unread) {
		UserCard c = new UserCard(uid, name);
		c.setState(state);
		if (unread > 0) {
			c.messages = new ChatMessageList();
			c.messages.setUnread(unread);
		}
		return c;
	}

	@Test
	public void selfThenUnreadThenOnlineThenTitle() {
		Session.SELF_CARD.setUserID(1);
		UserCard self = card(1, "Zed", Card.STATE_OFFLINE, 0);
		UserCard unread = card(2, "yan", Card.STATE_OFFLINE, 3);
		UserCard bea = card(3, "bea", Card.STATE_ONLINE, 0);
		UserCard abe = card(4, "Abe", Card.STATE_IDLE, 0);
		UserCard aaron = card(5, "aaron", Card.STATE_OFFLINE, 0);
		CardList<Card> list = new CardList<Card>();
		// The cards are added out of order so that only sort() can produce the expected order.
		for (Card c : Arrays.asList(aaron, bea, unread, self, abe)) {
			list.add(c);
		}
		list.sort();
		// Yan is offline but has 3 unread messages, so it sorts ahead of Abe (idle) and Bea
		// (online), while offline Aaron comes last.
		assertEquals(List.of(self, unread, abe, bea, aaron), items(list));

		UserCard al = card(6, "al", Card.STATE_BUSY, 0);
		list.insertSort(al);
		// Inserting the same card a second time must not add a second entry; busy Al lands between
		// Abe and Bea.
		list.insertSort(al);
		assertEquals(List.of(self, unread, abe, al, bea, aaron), items(list));
	}

	/**
	 * Copies the list through size() and get(i), so the order compared is the one CardList
	 * reports.
	 */
	static List<Card> items(CardList<Card> l) {
		Card[] a = new Card[l.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = l.get(i);
		}
		return Arrays.asList(a);
	}
}
