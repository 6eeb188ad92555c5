package com.jalvedex.view;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.utils.ViewUtils;

/**
 * Row holder for the list_item_4 layout: avatar, title, subtitle and an accessory on the right.
 */
public class ListItem4ViewHolder {
	public CardImageView imageView;
	public TextView titleView;
	public TextView subtitleView;
	public View accessoryView;

	public ListItem4ViewHolder(View row) {
		imageView = (CardImageView) ViewUtils.find(row, "image");
		titleView = (TextView) ViewUtils.find(row, "title");
		subtitleView = (TextView) ViewUtils.find(row, "subtitle");
		accessoryView = ViewUtils.find(row, "accessory");
	}
}
