/*
 * Stores byte records as private files named by key in the app's files directory, and turns a tree
 * of values into tagged bytes and back. dumps and loads are inverses for the supported types,
 * except that lists come back as Vector and maps as HashMap. Integers and Longs keep their own
 * tags, so an int never reads back as a long. Record failures on write are logged rather than
 * thrown.
 */
package com.jalvedex.utils;

import android.content.Context;

import com.jalvedex.Papaya;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Record storage (one file per key in the app's files dir) and the POTP serialisation.
 *
 * dumps writes one tagged value: 'N' null, 'I' int (4 bytes), 'L' long (8 bytes), 'S' String
 * (length-prefixed UTF-8), 'B' byte[] (length-prefixed), 'V' list (count, then the elements),
 * 'M' map (count, then key and value for each entry). Numbers are big-endian. loads reads it
 * back, giving a Vector for a list and a HashMap for a map.
 */
public class util {
	/**
	 * One tag byte starts every value, and load switches on these same constants, so each tag must
	 * stay distinct and unchanged for stored data to stay readable.
	 */
	private static final byte T_NULL = 'N';
	private static final byte T_INT = 'I';
	private static final byte T_LONG = 'L';
	private static final byte T_STRING = 'S';
	private static final byte T_BYTES = 'B';
	private static final byte T_LIST = 'V';
	private static final byte T_MAP = 'M';

	private util() {
	}

	// record storage

	public static boolean exist(String key) {
		return Papaya.getApplicationContext().getFileStreamPath(key).exists();
	}

	public static byte[] read(String key) {
		File f = Papaya.getApplicationContext().getFileStreamPath(key);
		return IOUtils.dataFromFile(f);
	}

	public static void write(String key, byte[] data) {
		OutputStream out = null;
		try {
			// MODE_PRIVATE replaces any earlier content of the record rather than appending to it.
			out = Papaya.getApplicationContext().openFileOutput(key, Context.MODE_PRIVATE);
			out.write(data);
		} catch (IOException e) {
			// A failed write is only logged, so the caller can't tell whether the record was
			// stored.
			LogUtils.e(e, "Failed to write record %s", key);
		} finally {
			IOUtils.close(out);
		}
	}

	public static void del(String key) {
		Papaya.getApplicationContext().deleteFile(key);
	}

	// serialisation

	public static byte[] dumps(Object o) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			dump(out, o);
			out.flush();
		} catch (IOException e) {
			// a ByteArrayOutputStream doesn't fail
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Each branch writes its tag before the payload. Types are checked in order, so a Short,
	 * Double or any other object reaches the final exception.
	 */
	private static void dump(DataOutputStream out, Object o) throws IOException {
		if (o == null) {
			out.writeByte(T_NULL);
		} else if (o instanceof Integer) {
			out.writeByte(T_INT);
			out.writeInt((Integer) o);
		} else if (o instanceof Long) {
			out.writeByte(T_LONG);
			out.writeLong((Long) o);
		} else if (o instanceof String) {
			// The length prefix counts UTF-8 bytes, not chars: "é" writes 'S', then 0 0 0 2, then
			// its 2 bytes.
			byte[] b = ((String) o).getBytes("UTF-8");
			out.writeByte(T_STRING);
			out.writeInt(b.length);
			out.write(b);
		} else if (o instanceof byte[]) {
			byte[] b = (byte[]) o;
			out.writeByte(T_BYTES);
			out.writeInt(b.length);
			out.write(b);
		} else if (o instanceof List) {
			List<?> l = (List<?>) o;
			out.writeByte(T_LIST);
			out.writeInt(l.size());
			for (Object e : l) {
				dump(out, e);
			}
		} else if (o instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) o;
			out.writeByte(T_MAP);
			out.writeInt(m.size());
			// Entries are written in the map's own iteration order. Keys and values go through
			// dump recursively, so nested lists and maps are allowed.
			for (Map.Entry<?, ?> e : m.entrySet()) {
				dump(out, e.getKey());
				dump(out, e.getValue());
			}
		} else {
			throw new IllegalArgumentException("can't dump " + o.getClass().getName());
		}
	}

	/**
	 * Throws IllegalArgumentException on data that dumps did not make.
	 */
	public static Object loads(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			// Only the first value is read, and any bytes after it are ignored. Truncated data
			// ends in an EOFException, which is rethrown as IllegalArgumentException.
			return load(in);
		} catch (IOException e) {
			throw new IllegalArgumentException("bad serialised data", e);
		}
	}

	private static Object load(DataInputStream in) throws IOException {
		byte tag = in.readByte();
		switch (tag) {
		case T_NULL:
			return null;
		case T_INT:
			return in.readInt();
		case T_LONG:
			return in.readLong();
		case T_STRING:
			return new String(readBytes(in), "UTF-8");
		case T_BYTES:
			return readBytes(in);
		case T_LIST: {
			int n = readCount(in);
			Vector<Object> v = new Vector<Object>(n);
			for (int i = 0; i < n; i++) {
				v.add(load(in));
			}
			return v;
		}
		case T_MAP: {
			int n = readCount(in);
			HashMap<Object, Object> m = new HashMap<Object, Object>();
			for (int i = 0; i < n; i++) {
				// The key is loaded before its value, matching the order dump wrote them.
				Object k = load(in);
				m.put(k, load(in));
			}
			return m;
		}
		default:
			throw new IOException("unknown tag " + tag);
		}
	}

	private static int readCount(DataInputStream in) throws IOException {
		int n = in.readInt();
		// On a ByteArrayInputStream, available() is the number of unread bytes. Every byte or
		// element needs at least one byte, so a count of 1000 with 10 bytes left is rejected
		// before anything is allocated.
		if (n < 0 || n > in.available()) {
			throw new IOException("bad count " + n);
		}
		return n;
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] b = new byte[readCount(in)];
		in.readFully(b);
		return b;
	}

	// misc

	public static int[] resize(int[] a, int size) {
		// Shorter sizes truncate, and longer ones pad with zeros.
		return Arrays.copyOf(a, size);
	}

	public static byte[] resize(byte[] a, int size) {
		return Arrays.copyOf(a, size);
	}

	/**
	 * CRC-32 of buf[off, off+len), as 4 big-endian bytes.
	 */
	public static byte[] crc32(byte[] buf, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(buf, off, len);
		// getValue fits in the low 32 bits; the shifts take them high byte first, so 0x12345678
		// becomes 12 34 56 78.
		long v = crc.getValue();
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}
}
