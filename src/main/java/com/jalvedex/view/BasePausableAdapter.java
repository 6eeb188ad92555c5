package com.jalvedex.view;

import android.widget.BaseAdapter;

/**
 * A list adapter whose refreshes wait while it is paused; resuming applies them.
 */
public abstract class BasePausableAdapter extends BaseAdapter {
	protected boolean paused;

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused) {
			notifyDataSetChanged();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		if (!paused) {
			super.notifyDataSetChanged();
		}
	}
}
