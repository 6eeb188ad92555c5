/*
 * Reads files and streams into byte arrays, strings, lines or key=value maps, and writes bytes,
 * streams and bitmaps to files. It also has small file, MD5 and decompression helpers. Byte reads
 * go through dataFromStream, and line reads go through a BufferedReader loop; each closes its
 * input in a finally block, so the caller hands the stream over. Writes go through
 * writeStreamToFile, which closes both ends; writeBytesToFile and decompressGZipToFile build on
 * it. The class has no state and a private constructor, so every member is static.
 */
package com.jalvedex.utils;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * File and stream helpers. None throws a checked exception: failures are logged and reported by
 * the result (null or false). Every helper that reads a stream closes it.
 */
public class IOUtils {
	/**
	 * Chunk size for copy; each copy call allocates one buffer, so this limits the size of each
	 * read, not the total amount read.
	 */
	private static final int BUFFER_SIZE = 8192;

	private IOUtils() {
	}

	/**
	 * Closes quietly: null is skipped and an IOException from close is swallowed, so finally
	 * blocks can call it without another try.
	 */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	public static @CheckForNull byte[] dataFromFile(File file) {
		// A missing path or a directory gives null without a log line, the same result as a read
		// failure.
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			// dataFromStream closes the FileInputStream; the FileNotFoundException the constructor
			// may throw is an IOException and lands in the catch below.
			return dataFromStream(new FileInputStream(file));
		} catch (IOException e) {
			LogUtils.w(e, "Failed to read %s", file);
			return null;
		}
	}

	public static @CheckForNull byte[] dataFromStream(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			// The whole stream is held in memory; the buffer grows as copy writes each chunk.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			LogUtils.w(e, "Failed to read stream");
			return null;
		} finally {
			// Closed on success too, so the caller must not reuse in; decompressZlib relies on
			// this, because closing the InflaterInputStream closes the stream it wraps.
			close(in);
		}
	}

	public static @CheckForNull String stringFromStream(InputStream in) {
		// Null input, a read failure or an unknown charset all give null.
		return decodeData(dataFromStream(in), "UTF-8");
	}

	public static @CheckForNull String decodeData(byte[] data, String charset) {
		if (data == null) {
			return null;
		}
		try {
			// An unknown charset name throws UnsupportedEncodingException; malformed bytes don't
			// fail but are replaced in the decoded text.
			return new String(data, charset);
		} catch (UnsupportedEncodingException e) {
			LogUtils.w(e, "Unknown charset %s", charset);
			return null;
		}
	}

	public static void linesFromStream(InputStream in, Collection<String> lines) {
		if (in == null) {
			return;
		}
		try {
			// Lines are added in stream order without their terminators; after an IOException the
			// lines read so far stay in the collection.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			LogUtils.w(e, "Failed to read lines");
		} finally {
			close(in);
		}
	}

	/**
	 * Reads "key=value" lines into map (a new HashMap when map is null) and returns it. Keys and
	 * values are trimmed; blank lines, lines starting with '#' and lines without '=' are skipped.
	 */
	public static Map<String, String> mapFromStream(InputStream in, Map<String, String> map) {
		if (map == null) {
			map = new HashMap<String, String>();
		}
		if (in == null) {
			return map;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				// eq <= 0 also skips a line that starts with '=', which would give an empty key;
				// for "a = b = c" only the first '=' splits, so the key is "a" and the value is "b
				// = c".
				if (line.length() == 0 || line.startsWith("#") || eq <= 0) {
					continue;
				}
				// A later line with the same key replaces the earlier value.
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} catch (IOException e) {
			LogUtils.w(e, "Failed to read map");
		} finally {
			close(in);
		}
		// After a read error the map still holds the pairs read before it.
		return map;
	}

	/**
	 * The "key=value" lines that mapFromStream reads.
	 */
	public static String outFromMap(Map<String, String> map) {
		StringBuilder b = new StringBuilder();
		// Entries come out in the map's own iteration order; a key containing '=' or a newline, or
		// text with surrounding spaces, doesn't read back unchanged through mapFromStream.
		for (Map.Entry<String, String> e : map.entrySet()) {
			b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return b.toString();
	}

	/**
	 * The value stored by util.write(name, util.dumps(value)), or null.
	 */
	public static @CheckForNull Object loadPotpStorage(String name) {
		// Three different misses all return null: no stored entry, data that can't be read, and
		// data that loads rejects; only the last one is logged.
		if (!util.exist(name)) {
			return null;
		}
		byte[] data = util.read(name);
		if (data == null) {
			return null;
		}
		try {
			return util.loads(data);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to load storage %s", name);
			return null;
		}
	}

	public static boolean writeBytesToFile(File file, byte[] data) {
		return writeStreamToFile(file, new ByteArrayInputStream(data));
	}

	public static boolean writeStreamToFile(File file, InputStream in) {
		OutputStream out = null;
		try {
			// The FileOutputStream truncates an existing file; if copy fails partway, the part
			// already written stays on disk.
			out = new FileOutputStream(file);
			copy(in, out);
			return true;
		} catch (IOException e) {
			LogUtils.w(e, "Failed to write %s", file);
			return false;
		} finally {
			close(out);
			// in is closed on success and on failure, so the caller gives up the stream either
			// way.
			close(in);
		}
	}

	public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// The result is compress's own success flag; a file that can't be opened throws
			// FileNotFoundException, which is caught as an IOException.
			return bitmap.compress(format, quality, out);
		} catch (IOException e) {
			LogUtils.w(e, "Failed to save bitmap to %s", file);
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * Makes the parent directories of file.
	 */
	public static void mkdirs(File file) {
		// Only the parent chain is created, never file itself; the mkdirs result is ignored, so a
		// failure shows up later when the file is opened.
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	public static boolean exist(File file) {
		return file != null && file.exists();
	}

	public static boolean deleteFile(File file) {
		// File.delete on a non-empty directory returns false; clearDir empties a directory first.
		return file != null && file.delete();
	}

	/**
	 * Deletes everything inside dir, keeping dir itself.
	 */
	public static void clearDir(File dir) {
		if (dir == null) {
			return;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				// Each subdirectory is emptied before its own delete, because File.delete only
				// removes empty directories; failed deletes are ignored.
				clearDir(child);
			}
			child.delete();
		}
	}

	public static String md5(String s) {
		// A null string gives null bytes, so md5(null) is "" as well.
		return md5(LangUtils.getBytes(s));
	}

	/**
	 * Lower-case hex MD5; "" for null.
	 */
	public static String md5(byte[] data) {
		if (data == null) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder b = new StringBuilder(32);
			for (byte d : digest) {
				// Each byte becomes two hex digits, high nibble first; masking with 0xf after the
				// shift drops the sign bits, so byte 0xA5 (-91) gives 'a' and then '5'.
				b.append(Character.forDigit((d >> 4) & 0xf, 16)).append(Character.forDigit(d & 0xf, 16));
			}
			return b.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5, so this case is not reported through the
			// result.
			throw new IllegalStateException(e);
		}
	}

	public static @CheckForNull byte[] decompressZlib(InputStream in) {
		if (in == null) {
			return null;
		}
		// Zlib-wrapped deflate data is expected here, not gzip; a corrupt stream becomes an
		// IOException inside dataFromStream and gives null.
		return dataFromStream(new InflaterInputStream(in));
	}

	/**
	 * Gunzips in into file; on failure the partial file is deleted.
	 */
	public static boolean decompressGZipToFile(InputStream in, File file) {
		if (in == null) {
			return false;
		}
		InputStream gz = null;
		try {
			// The GZIPInputStream constructor reads the header at once, so non-gzip input fails
			// here, before any file is created.
			gz = new GZIPInputStream(in);
		} catch (IOException e) {
			LogUtils.w(e, "Not gzip data for %s", file);
			// writeStreamToFile isn't reached on this path, so in must be closed here.
			close(in);
			return false;
		}
		boolean ok = writeStreamToFile(file, gz);
		if (!ok) {
			// Removes the partly written output so no half file is left behind.
			deleteFile(file);
		}
		return ok;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		int n;
		// read returns -1 only at end of stream; a read of 0 bytes just loops again.
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
