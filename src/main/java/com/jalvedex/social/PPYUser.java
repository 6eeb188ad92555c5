/*
 * A user reduced to a numeric ID and a nickname.
 */
package com.jalvedex.social;

public interface PPYUser {
	int getUserID();

	String getNickname();
}
