package com.jalvedex.utils;

import java.lang.ref.WeakReference;

/**
 * Holds its delegate weakly, so the delegate's owner is not kept alive by it.
 */
public class WeakReferenceDelegateContainer<D> {
	private WeakReference<D> delegateRef;

	public D getDelegate() {
		return delegateRef == null ? null : delegateRef.get();
	}

	public void setDelegate(D delegate) {
		delegateRef = delegate == null ? null : new WeakReference<D>(delegate);
	}
}
