package com.jalvedex.utils;

/**
 * A box for passing a value out of a call.
 */
public class Holder<T> {
	public T value;

	public Holder(T value) {
		this.value = value;
	}
}
