package com.jalvedex.web;

import android.app.Activity;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;

/**
 * Holds its owner activity weakly, so a container that outlives its screen does not keep the
 * activity alive. The owner is null until set and once the activity is collected.
 */
public class WeakActivityContainer<T extends Activity> {
	private WeakReference<T> ownerRef;

	@CheckForNull
	public T getOwnerActivity() {
		return ownerRef != null ? ownerRef.get() : null;
	}

	public void setOwnerActivity(@CheckForNull T activity) {
		ownerRef = activity != null ? new WeakReference<T>(activity) : null;
	}
}
