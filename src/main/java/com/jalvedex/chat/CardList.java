package com.jalvedex.chat;

import com.jalvedex.base.Session;
import com.jalvedex.utils.AbstractDataStateProvider;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of cards that monitors can watch. A card is held at most once; adding a card
 * that is already in the list leaves the list as it is. Changes do not notify by themselves, so
 * callers fire fireDataStateChanged when they are done.
 */
public class CardList<T extends Card> extends AbstractDataStateProvider {
	protected final ArrayList<T> cards = new ArrayList<T>();

	public synchronized int size() {
		return cards.size();
	}

	/**
	 * Returns null for an index outside the list.
	 */
	public synchronized @CheckForNull T get(int index) {
		return index >= 0 && index < cards.size() ? cards.get(index) : null;
	}

	public synchronized int indexOf(Object card) {
		return cards.indexOf(card);
	}

	public synchronized boolean contains(Object card) {
		return cards.contains(card);
	}

	/**
	 * Appends the card unless it is already in the list.
	 */
	public synchronized boolean add(T card) {
		if (card == null || cards.contains(card))
			return false;
		return cards.add(card);
	}

	/**
	 * Puts the card first unless it is already in the list.
	 */
	public synchronized boolean insert(T card) {
		if (card == null || cards.contains(card))
			return false;
		cards.add(0, card);
		return true;
	}

	/**
	 * Places the card before the first card that sorts after it; a card already in the list is
	 * moved to that place.
	 */
	public synchronized void insertSort(T card) {
		if (card == null)
			return;
		cards.remove(card);
		int i = 0;
		while (i < cards.size() && cards.get(i).compareTo(card) <= 0)
			i++;
		cards.add(i, card);
	}

	public synchronized boolean addWithoutSelf(T card) {
		return !isSelf(card) && add(card);
	}

	/**
	 * Moves a card that is in the list to the top. The own card and cards not in the list are
	 * left alone.
	 */
	public synchronized void topWithoutSelf(Card card) {
		if (isSelf(card) || !cards.contains(card))
			return;
		cards.remove(card);
		cards.add(0, (T) card);
	}

	/**
	 * Like topWithoutSelf, but a card in the list standing for the same user (an older instance) is
	 * replaced by the given one.
	 */
	public synchronized void topReplaceWithoutSelf(T card) {
		if (isSelf(card))
			return;
		int i = cards.indexOf(card);
		if (i < 0 && card instanceof UserCard) {
			int uid = ((UserCard) card).getUserID();
			for (int j = 0; j < cards.size(); j++) {
				Card c = cards.get(j);
				if (c instanceof UserCard && ((UserCard) c).getUserID() == uid) {
					i = j;
					break;
				}
			}
		}
		if (i < 0)
			return;
		cards.remove(i);
		cards.add(0, card);
	}

	public synchronized boolean remove(Object card) {
		return cards.remove(card);
	}

	public synchronized void clear() {
		cards.clear();
	}

	public synchronized void sort() {
		Collections.sort(cards);
	}

	public synchronized void setCardStates(int state) {
		for (T c : cards)
			c.setState(state);
	}

	/**
	 * The own card is Session.SELF_CARD or a user card with its user ID.
	 */
	protected static boolean isSelf(@CheckForNull Card card) {
		return card == Session.SELF_CARD
				|| (card instanceof UserCard && ((UserCard) card).getUserID() == Session.SELF_CARD.getUserID());
	}
}
