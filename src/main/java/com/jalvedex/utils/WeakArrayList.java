/*
 * Keeps its elements through weak references in an ArrayList, so being listed here doesn't keep an
 * element alive. Every public method locks the list, so refs is only touched by one thread at a
 * time. add purges cleared references before appending, and remove drops them during its scan.
 * iterator copies the live elements into a strong snapshot, so nothing collected during a loop can
 * show up as null.
 */
package com.jalvedex.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list that holds its elements weakly. get(i) gives null for an element that has been
 * collected; cleared entries are dropped on the next add or remove.
 */
public class WeakArrayList<E> implements Iterable<E> {
	private final ArrayList<WeakReference<E>> refs;

	public WeakArrayList() {
		refs = new ArrayList<WeakReference<E>>();
	}

	public WeakArrayList(int capacity) {
		refs = new ArrayList<WeakReference<E>>(capacity);
	}

	public synchronized boolean add(E e) {
		purge();
		return refs.add(new WeakReference<E>(e));
	}

	public synchronized void addAll(WeakArrayList<E> other) {
		if (other == null || other == this) {
			return;
		}
		// other is locked as well, so its refs can't change while they are copied; each live
		// element gets a fresh weak reference, and cleared ones are skipped.
		synchronized (other) {
			for (WeakReference<E> ref : other.refs) {
				E e = ref.get();
				if (e != null) {
					refs.add(new WeakReference<E>(e));
				}
			}
		}
	}

	public synchronized boolean remove(Object o) {
		boolean removed = false;
		// The loop walks backwards, so removing index i doesn't shift entries still to be visited;
		// every element equal to o is removed, not just the first.
		for (int i = refs.size() - 1; i >= 0; i--) {
			E e = refs.get(i).get();
			if (e == null) {
				refs.remove(i);
			} else if (e.equals(o)) {
				refs.remove(i);
				removed = true;
			}
		}
		return removed;
	}

	public synchronized boolean contains(Object o) {
		for (WeakReference<E> ref : refs) {
			E e = ref.get();
			if (e != null && e.equals(o)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This doesn't purge, so the count includes cleared references and can exceed the number of
	 * live elements.
	 */
	public synchronized int size() {
		return refs.size();
	}

	public synchronized E get(int index) {
		return refs.get(index).get();
	}

	/**
	 * Iterates over a snapshot of the elements still alive.
	 */
	@Override
	public synchronized Iterator<E> iterator() {
		ArrayList<E> alive = new ArrayList<E>(refs.size());
		for (WeakReference<E> ref : refs) {
			E e = ref.get();
			if (e != null) {
				alive.add(e);
			}
		}
		return alive.iterator();
	}

	private void purge() {
		for (int i = refs.size() - 1; i >= 0; i--) {
			if (refs.get(i).get() == null) {
				refs.remove(i);
			}
		}
	}
}
