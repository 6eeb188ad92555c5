package com.jalvedex.chat;

import java.util.ArrayList;

/**
 * One IM account and its contacts. The account state is 1 offline, 2 connecting or 3 online.
 */
public class IMCardList extends CardList<IMUserCard> {
	public int imID;
	public int protocal;
	public String username;
	public String password;
	private int imState = 1;

	public int getImState() {
		return imState;
	}

	/**
	 * While the account is not online its contacts are shown offline.
	 */
	public void setImState(int imState) {
		this.imState = imState;
		if (imState != 3)
			setCardStates(Card.STATE_OFFLINE);
	}

	/**
	 * Finds the contact, or creates and adds it.
	 */
	public synchronized IMUserCard getIMUser(String username) {
		for (IMUserCard c : cards) {
			if (username != null && username.equals(c.username))
				return c;
		}
		IMUserCard c = new IMUserCard();
		c.im = this;
		c.username = username;
		add(c);
		return c;
	}

	/**
	 * A copy, so the caller may change this list while going through it.
	 */
	public synchronized Iterable<IMUserCard> toList() {
		return new ArrayList<IMUserCard>(cards);
	}
}
