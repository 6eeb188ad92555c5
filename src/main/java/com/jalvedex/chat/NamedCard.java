package com.jalvedex.chat;

/**
 * A card titled by its name, with no time label.
 */
public abstract class NamedCard extends Card {
	public String name;

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getTimeLabel() {
		return null;
	}
}
