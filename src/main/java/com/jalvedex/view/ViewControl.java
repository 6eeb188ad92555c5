package com.jalvedex.view;

import android.view.ViewGroup;

/**
 * A view that puts itself into a container and takes itself out again.
 */
public interface ViewControl {
	void showInView(ViewGroup container, boolean animated);

	void hide(boolean animated);
}
