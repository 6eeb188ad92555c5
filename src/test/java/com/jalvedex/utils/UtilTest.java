/*
 * Tests the util serializer, checking that dumps and loads round-trip numbers, text, bytes, null,
 * lists and maps nested in one message, and that loads rejects bytes dumps did not produce. Also
 * tests the byte order of util.crc32.
 */
package com.jalvedex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class UtilTest {

	@Test
	public void dumpsLoadsRoundTripOfANestedMessage() {
		Vector<Object> inner = new Vector<Object>();
		inner.add(1);
		inner.add("friend");
		HashMap<Object, Object> ui = new HashMap<Object, Object>();
		ui.put(0, "");
		ui.put(1, "Ann");
		ui.put("key", 7L);
		Vector<Object> msg = new Vector<Object>();
		// Seven elements, one of each kind the serializer handles, so every type is exercised in a
		// single round trip.
		msg.add(804);
		msg.add(1234567890123L);
		// Non-ASCII text must come back unchanged.
		msg.add("h\u00e9llo \u4f60\u597d");
		msg.add(new byte[] { 0, -1, 127 });
		msg.add(null);
		msg.add(inner);
		msg.add(ui);

		Vector<?> back = (Vector<?>) util.loads(util.dumps(msg));

		// The Integer and Long keep their types, so each compares equal only to a box of the same
		// type.
		assertEquals(7, back.size());
		assertEquals(Integer.valueOf(804), back.get(0));
		assertEquals(Long.valueOf(1234567890123L), back.get(1));
		assertEquals("h\u00e9llo \u4f60\u597d", back.get(2));
		assertArrayEquals(new byte[] { 0, -1, 127 }, (byte[]) back.get(3));
		assertNull(back.get(4));
		assertEquals(inner, back.get(5));
		// A map comes back as a HashMap and equals the original, including its mixed Integer and
		// String keys.
		assertTrue(back.get(6) instanceof HashMap);
		assertEquals(ui, back.get(6));
	}

	@Test
	public void loadsGivesAVectorForAnyList() {
		List<Object> list = new ArrayList<Object>();
		list.add(82);
		Object back = util.loads(util.dumps(list));
		// An ArrayList comes back as a Vector; List equality compares elements, so the two are
		// still equal.
		assertTrue(back instanceof Vector);
		assertEquals(list, back);
	}

	@Test(expected = IllegalArgumentException.class)
	public void loadsRejectsBytesThatDumpsDidNotMake() {
		util.loads(new byte[] { 'V', 0, 0, 0, 9 });
	}

	@Test
	public void crc32IsBigEndian() {
		byte[] chunk = "xIEND".getBytes();
		// The checksum covers 4 bytes starting at offset 1, and the result is given most
		// significant byte first.
		assertArrayEquals(new byte[] { (byte) 0xAE, 0x42, 0x60, (byte) 0x82 }, util.crc32(chunk, 1, 4));
	}
}
