package com.jalvedex.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Container that holds an ad view inside a web page's layout.
 */
public class AdWrapperViewBase extends FrameLayout {
	public AdWrapperViewBase(Context context) {
		super(context);
	}
}
