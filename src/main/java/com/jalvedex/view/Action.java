package com.jalvedex.view;

/**
 * One entry of an ActionsImageButton menu: the id the delegate switches on, and its label.
 */
public class Action {
	public int id;
	public CharSequence title;

	public Action(int id, CharSequence title) {
		this.id = id;
		this.title = title;
	}
}
