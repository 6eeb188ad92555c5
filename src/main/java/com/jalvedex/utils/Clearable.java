/*
 * Declares a single clear method for implementers to empty their state.
 */
package com.jalvedex.utils;

public interface Clearable {
	void clear();
}
