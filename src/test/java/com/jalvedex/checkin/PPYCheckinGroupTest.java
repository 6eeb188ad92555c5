/*
 * Checks how a check-in group named "checkin" recognises plugin names and ranks them. Any name
 * starting with CheckIn counts as a plugin. Its priority comes either from a registered full name
 * or from a fallback by prefix.
 */
package com.jalvedex.checkin;

import static org.junit.Assert.*;

import org.junit.Test;

/** Ranking of the installed apps that can run check-ins. */
public class PPYCheckinGroupTest {
	private final PPYCheckinGroup group = new PPYCheckinGroup("checkin");

	@Test
	public void registeredNamesKeepTheirPriorityOthersFallBackByPrefix() {
		// The registered full name gets -2974, apart from the -2967 that every other CheckInEN
		// name falls back to.
		assertEquals(-2974, group.getPluginPriority("CheckInEN/com.jalvedex.papayaDiamond"));
		// The bare prefix without a slash is 100 lower than a CheckInCN/ name: -567 against -467.
		assertEquals(-567, group.getPluginPriority("CheckInCN"));
		assertEquals(-467, group.getPluginPriority("CheckInCN/a.b"));
		// The fallback drops by 500 per prefix in the order CN, CN2nd, CN3rd, CNNes, EN, EN2nd,
		// EN3rd, except for a 1000 gap from CNNes to EN, so an unlisted prefix such as XX ends at
		// -4467.
		assertEquals(-967, group.getPluginPriority("CheckInCN2nd/a.b"));
		assertEquals(-1467, group.getPluginPriority("CheckInCN3rd/a.b"));
		assertEquals(-1967, group.getPluginPriority("CheckInCNNes/a.b"));
		assertEquals(-2967, group.getPluginPriority("CheckInEN/a.b"));
		assertEquals(-3467, group.getPluginPriority("CheckInEN2nd/a.b"));
		assertEquals(-3967, group.getPluginPriority("CheckInEN3rd/a.b"));
		assertEquals(-4467, group.getPluginPriority("CheckInXX/a.b"));
	}

	@Test
	public void anyCheckInNameIsAPluginOfTheGroup() {
		assertTrue(group.hasPlugin("CheckInXX/a.b"));
		assertTrue(group.hasPlugin("CheckInEN/com.jalvedex.play"));
		assertFalse(group.hasPlugin("Other/a.b"));
		// A null name returns false rather than throwing.
		assertFalse(group.hasPlugin(null));
	}
}
