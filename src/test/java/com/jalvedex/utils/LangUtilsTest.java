/*
 * Covers LangUtils' lenient helpers: format, indexed reads of a list with defaults, text-to-int
 * parsing, and unit abbreviation of large counts.
 */
package com.jalvedex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LangUtilsTest {
	/**
	 * In order: an Integer, numeric text, non-numeric text and null, one case each for the indexed
	 * reads.
	 */
	private final List<Object> args = Arrays.<Object>asList(3, "12", "text", null);

	@Test
	public void formatFillsTheArguments() {
		assertEquals("getavatarhead?uid=5&v=2", LangUtils.format("getavatarhead?uid=%d&v=%d", 5, 2));
	}

	@Test
	public void formatGivesTheFormatBackWhenArgumentsDoNotFit() {
		// "x" cannot fill %d, so the pattern itself comes back.
		assertEquals("%d items", LangUtils.format("%d items", "x"));
	}

	@Test
	public void sgetGivesNullOutsideTheList() {
		assertNull(LangUtils.sget(args, 9));
		assertNull(LangUtils.sget(args, -1));
	}

	@Test
	public void sgetWithDefaultGivesTheDefaultForMissingNullOrOtherType() {
		assertEquals("text", LangUtils.sget(args, 2, ""));
		assertEquals("", LangUtils.sget(args, 9, ""));
		assertEquals("", LangUtils.sget(args, 3, ""));
		// Index 0 holds an Integer, not a String, so the default is given.
		assertEquals("", LangUtils.sget(args, 0, ""));
	}

	@Test
	public void sgetIntReadsNumbersAndTextElseTheDefault() {
		assertEquals(3, LangUtils.sgetInt(args, 0));
		// Numeric text is parsed: "12" gives 12.
		assertEquals(12, LangUtils.sgetInt(args, 1));
		assertEquals(0, LangUtils.sgetInt(args, 9));
		assertEquals(-1, LangUtils.sgetInt(args, 2, -1));
	}

	@Test
	public void intValueOfBadTextIsTheDefault() {
		assertEquals(0, LangUtils.intValue("abc"));
		assertEquals(-1, LangUtils.intValue("abc", -1));
		assertEquals(0, LangUtils.intValue(null));
		// Spaces around the digits are ignored.
		assertEquals(42, LangUtils.intValue(" 42 "));
	}

	@Test
	public void unitStringOfACountThatRoundsToAThousandKIsInM() {
		assertEquals("999.9K", LangUtils.intToUnitString(999949));
		// 999960 is 999.96K, which rounds to 1000.0K, so it is written as 1M instead.
		assertEquals("1M", LangUtils.intToUnitString(999960));
	}
}
