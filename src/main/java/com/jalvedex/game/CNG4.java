package com.jalvedex.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A pack of palette PNG images that share a set of palettes, so the same image can be drawn in
 * several colours. All numbers are big-endian:
 * <pre>
 *   u16 palette count, then per palette: u16 length, the PLTE chunk and the tRNS chunk
 *   u16 image count,   then per image:   u32 length, the IHDR chunk and the IDAT chunks
 * </pre>
 * Every chunk is whole, with its length, type and CRC. Image id in palette plte is the PNG made of
 * the signature, the image's IHDR chunk, palette plte, the image's other chunks and IEND. Decoded
 * bitmaps are kept per (image, palette) until cleared.
 */
public class CNG4 {
	private static final byte[] SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
	private static final byte[] IEND = { 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 0x42, 0x60, (byte) 0x82 };
	/** Length of an IHDR chunk: length, type, 13 data bytes and CRC. */
	private static final int IHDR_LENGTH = 25;

	private byte[][] palettes;
	private byte[][] images;
	private SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

	public CNG4(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			palettes = new byte[in.readUnsignedShort()][];
			for (int i = 0; i < palettes.length; i++) {
				palettes[i] = new byte[in.readUnsignedShort()];
				in.readFully(palettes[i]);
			}
			images = new byte[in.readUnsignedShort()][];
			for (int i = 0; i < images.length; i++) {
				images[i] = new byte[in.readInt()];
				in.readFully(images[i]);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("truncated CNG4 data", e);
		}
	}

	/**
	 * Width from the image's IHDR chunk, without decoding it.
	 */
	public int getWidth(int id) {
		return readInt(images[id], 8);
	}

	public int getHeight(int id) {
		return readInt(images[id], 12);
	}

	/**
	 * Decodes image id in palette plte ahead of drawing.
	 */
	public void buffer(int id, int plte) {
		bitmap(id, plte);
	}

	/**
	 * Frees the decoded bitmap of image id in palette plte.
	 */
	public void clear(int id, int plte) {
		int key = key(id, plte);
		Bitmap b = bitmaps.get(key);
		if (b != null) {
			bitmaps.remove(key);
			b.recycle();
		}
	}

	/**
	 * A copy of palette plte, which the caller may change and hand back.
	 */
	public byte[] getPalette(int plte) {
		return palettes[plte].clone();
	}

	public void addPalette(byte[] plte) {
		byte[][] p = new byte[palettes.length + 1][];
		System.arraycopy(palettes, 0, p, 0, palettes.length);
		p[palettes.length] = plte;
		palettes = p;
	}

	/**
	 * Replaces palette plte; images already decoded in it are decoded again when next drawn.
	 */
	public void setPalette(int plte, byte[] data) {
		palettes[plte] = data;
		for (int i = bitmaps.size() - 1; i >= 0; i--) {
			if ((bitmaps.keyAt(i) >>> 16) == plte) {
				Bitmap b = bitmaps.valueAt(i);
				bitmaps.removeAt(i);
				b.recycle();
			}
		}
	}

	/**
	 * Draws image id in palette plte. anchor runs from 1 to 9 (0 counts as 7): rows 1-3 put y at
	 * the bottom, 4-6 at the middle and 7-9 at the top; anchor%3 gives 1 left, 2 centre, 0 right.
	 */
	public void drawImage(int id, int plte, int x, int y, int anchor, Canvas g) {
		Bitmap b = bitmap(id, plte);
		if (b == null)
			return;
		if (anchor == 0)
			anchor = 7;
		if (anchor >= 1 && anchor <= 3)
			y -= b.getHeight();
		if (anchor >= 4 && anchor <= 6)
			y -= b.getHeight() / 2;
		if (anchor % 3 == 0)
			x -= b.getWidth();
		if (anchor % 3 == 2)
			x -= b.getWidth() / 2;
		g.drawBitmap(b, x, y, null);
	}

	public void release() {
		for (int i = 0; i < bitmaps.size(); i++)
			bitmaps.valueAt(i).recycle();
		bitmaps.clear();
		palettes = null;
		images = null;
	}

	/**
	 * The decoded bitmap, or null when the image data does not decode.
	 */
	private Bitmap bitmap(int id, int plte) {
		int key = key(id, plte);
		Bitmap b = bitmaps.get(key);
		if (b == null) {
			byte[] image = images[id];
			byte[] palette = palettes[plte];
			ByteArrayOutputStream png = new ByteArrayOutputStream(
					SIGNATURE.length + image.length + palette.length + IEND.length);
			png.write(SIGNATURE, 0, SIGNATURE.length);
			png.write(image, 0, IHDR_LENGTH);
			png.write(palette, 0, palette.length);
			png.write(image, IHDR_LENGTH, image.length - IHDR_LENGTH);
			png.write(IEND, 0, IEND.length);
			byte[] bytes = png.toByteArray();
			b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (b != null)
				bitmaps.put(key, b);
		}
		return b;
	}

	private static int key(int id, int plte) {
		return (plte << 16) | id;
	}

	private static int readInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}
}
