/*
 * Tests IOUtils file reading and writing, directory creation and clearing, the text map format
 * written by outFromMap and read by mapFromStream, gzip decompression to a file, and md5 output.
 * TemporaryFolder gives each test a fresh directory that is removed afterwards.
 */
package com.jalvedex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writtenBytesReadBack() {
		File f = new File(tmp.getRoot(), "a.bin");
		// writeBytesToFile reports success with true.
		assertTrue(IOUtils.writeBytesToFile(f, new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, IOUtils.dataFromFile(f));
	}

	@Test
	public void dataFromAMissingFileIsNull() {
		// A missing file gives null rather than an exception.
		assertNull(IOUtils.dataFromFile(new File(tmp.getRoot(), "none")));
	}

	@Test
	public void mkdirsMakesTheParentsOnly() {
		File f = new File(tmp.getRoot(), "ab/cd/file");
		// Given a file path, mkdirs creates only its parent directories, not the file itself.
		IOUtils.mkdirs(f);
		assertTrue(f.getParentFile().isDirectory());
		assertFalse(f.exists());
	}

	@Test
	public void clearDirEmptiesButKeepsTheDir() throws Exception {
		File dir = tmp.newFolder("cache");
		new File(dir, "sub").mkdir();
		new File(dir, "sub/x").createNewFile();
		new File(dir, "y").createNewFile();
		// The nested sub/x is removed too, but the directory itself remains.
		IOUtils.clearDir(dir);
		assertTrue(dir.isDirectory());
		assertEquals(0, dir.list().length);
	}

	@Test
	public void mapFromStreamReadsWhatOutFromMapWrites() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("source", "social");
		// The '=' inside a value checks that the format keeps it intact on the way back.
		map.put("url", "a=b");
		byte[] text = IOUtils.outFromMap(map).getBytes();
		assertEquals(map, IOUtils.mapFromStream(new ByteArrayInputStream(text), null));
	}

	@Test
	public void decompressGZipToFileWritesTheContent() throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gz);
		out.write("page db".getBytes());
		out.close();
		File f = new File(tmp.getRoot(), "db");
		// The decompressed bytes are written to the file, and the call returns true.
		assertTrue(IOUtils.decompressGZipToFile(new ByteArrayInputStream(gz.toByteArray()), f));
		assertEquals("page db", new String(IOUtils.dataFromFile(f)));
	}

	@Test
	public void md5IsLowerCaseHex() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", IOUtils.md5(""));
	}
}
