/*
 * Bitmap font whose glyphs are frames of one CNG4 image, covering printable ASCII 32 to 126;
 * characters without a glyph fall back to the platform font held by Papaya.papaya. The constructor
 * reads a header of character ranges to map characters to frame ids and passes the remaining bytes
 * to CNG4. Colours are palettes: addColor clones palette 0 with a new colour and returns its
 * index, setColor edits one in place, and setColorIndex picks the one drawString uses. colors and
 * alphas record each palette's current values so palette bytes are rewritten only where they
 * change.
 */
package com.jalvedex.game;

import android.graphics.Canvas;

import com.jalvedex.Papaya;
import com.jalvedex.utils.util;

public class vFont {
	/**
	 * Indexed by ch - 32; holds the glyph's frame id, or -1 when the font has no glyph.
	 */
	private byte[] ids = new byte[95];
	private CNG4 image;

	private int colorId = 0;
	private int colors[];
	private byte alphas[];

	public int height;

	public static final int FIRST_CHAR = 32;
	public static final int LAST_CHAR = 126;
	public static final int NUM_OF_CHARS = LAST_CHAR - FIRST_CHAR + 1;

	public vFont(byte[] data) {
		for (int i = 0; i < NUM_OF_CHARS; i++)
			ids[i] = -1;
		byte imageid = 0;
		// data[0] is the range count and each range is two bytes, a start character and a length;
		// e.g. {2, 'A', 3, 'a', 2, ...} maps A, B, C to frames 0, 1, 2 and a, b to 3, 4, numbering
		// frames consecutively across ranges.
		for (int i = 0; i < data[0]; i++) {
			int s = data[(i << 1) + 1] - FIRST_CHAR;
			int e = s + data[(i << 1) + 2];
			for (int j = s; j < e; j++)
				ids[j] = imageid++;
		}
		// The image data is everything after the 1 + 2 * data[0] header bytes.
		byte[] data2 = new byte[data.length - data[0] * 2 - 1];
		System.arraycopy(data, data.length - data2.length, data2, 0,
				data2.length);
		image = new CNG4(data2);
		colors = new int[] { 0 };
		alphas = new byte[] { (byte) 0xff };
		// Line height is taken from frame 0 alone.
		height = image.getHeight(0);
	}
	
	public void buffer(int id,int plte){
		image.buffer(id, plte);
	}
	
	/**
	 * Characters without a glyph are skipped rather than buffered.
	 */
	public void buffer(String chars, int plte){
		for (int i = chars.length() - 1; i >= 0; i--) {
			int ch = chars.charAt(i);
			if (ch < FIRST_CHAR || ch > LAST_CHAR || ids[ch - FIRST_CHAR] == -1)
				continue;
			image.buffer(ids[ch - FIRST_CHAR], plte);
		}
	}
	
	public void clear(int id,int plte){
		image.clear(id, plte);
	}
	
	public void clear(String chars, int plte){
		for (int i = chars.length() - 1; i >= 0; i--) {
			int ch = chars.charAt(i);
			if (ch < FIRST_CHAR || ch > LAST_CHAR || ids[ch - FIRST_CHAR] == -1)
				continue;
			image.clear(ids[ch - FIRST_CHAR], plte);
		}
	}

	public int charWidth(char ch) {
		// Fallback widths come from the platform font and are truncated to int.
		return ch >= FIRST_CHAR && ch <= LAST_CHAR && ids[ch - FIRST_CHAR] != -1 ? image
				.getWidth(ids[ch - FIRST_CHAR])
				: (int) Papaya.papaya.getFont().measureText(""+ch);
	}

	public int stringWidth(String s) {
		int w = 0;
		for (int i = s.length() - 1; i >= 0; i--) {
			int ch = s.charAt(i);
			if (ch >= FIRST_CHAR && ch <= LAST_CHAR && ids[ch - FIRST_CHAR] != -1)
				w += image.getWidth(ids[ch - FIRST_CHAR]);
			else
				w += (int) Papaya.papaya.getFont().measureText(""+(char)ch);
		}
		return w;
	}

	public int addColor(int color, byte alpha) {
		// The new palette starts as a copy of palette 0 and is patched relative to colors[0] and
		// alphas[0], so only changed bytes are rewritten; the returned index is the old colors
		// length, the slot the new entry takes in colors and alphas.
		byte[] plte = image.getPalette(0);
		setColor(plte, colors[0], alphas[0], color, alpha);
		image.addPalette(plte);
		int o = colors.length;
		int[] newcolors = util.resize(colors, o + 1);
		newcolors[o] = color;
		colors = null;
		colors = newcolors;
		byte[] newalphas = util.resize(alphas, o + 1);
		newalphas[o] = alpha;
		alphas = null;
		alphas = newalphas;
		return o;
	}

	public void setColor(int id, byte alpha, int color) {
		byte[] plte = image.getPalette(id);

		setColor(plte, colors[id], alphas[id], color, alpha);

		image.setPalette(id, plte);
		colors[id] = color;
		alphas[id] = alpha;
	}

	/**
	 * Writes the colour at fixed byte positions 11 to 13 and the alpha at 27, each time
	 * recomputing the 4-byte checksum stored just after that span (over 10 bytes from offset 4, or
	 * 6 bytes from offset 22).
	 */
	private void setColor(byte[] plte, int oldColor, int oldAlpha, int color,
			byte alpha) {
		if (color != oldColor) {
			plte[11] = (byte) ((color >> 16) & 0xff); // r
			plte[12] = (byte) ((color >> 8) & 0xff); // g
			plte[13] = (byte) (color & 0xff); // b
			System.arraycopy(util.crc32(plte, 4, 10), 0, plte, 14, 4);
		}
		if (alpha != oldAlpha) {
			plte[27] = alpha;
			System.arraycopy(util.crc32(plte, 22, 6), 0, plte, 28, 4);
		}
	}
	
	public void setColorIndex(int id){
		colorId = id;
	}

	/**
	 * anchor runs from 1 to 9, with 0 treated as 7. Rows 1-3 are bottom, 4-6 middle and 7-9
	 * top. anchor%3 gives 1 left, 2 centre, 0 right, so anchor=5 centres on both axes.
	 */
	public void drawString(String str, int x, int y, int anchor, Canvas g) {
		int plteid = colorId;
		if (anchor == 0)
			anchor = 7;

		// Worked example: anchor 5, height 20 and string width 60 at (100, 50) draws from (70,
		// 40).
		if (anchor >= 1 && anchor <= 3)
			y -= height;
		if (anchor >= 4 && anchor <= 6)
			y -= height / 2;
		if (anchor % 3 == 0)
			x -= stringWidth(str);
		if (anchor % 3 == 2)
			x -= stringWidth(str) / 2;

		int len = str.length();
		for (int i = 0; i < len; i++) {
			int cha = str.charAt(i);
			if (cha >= FIRST_CHAR && cha <= LAST_CHAR && ids[cha - FIRST_CHAR] != -1) {
				// x and y are already adjusted for the anchor, so each glyph is drawn with anchor
				// 7 at its top-left.
				image
						.drawImage(ids[cha - FIRST_CHAR], plteid, x, y,
								7, g);
				x += image.getWidth(ids[cha - FIRST_CHAR]);
			} else {
				// Paint.ascent() is negative, so the baseline lands |ascent| + descent below y,
				// roughly matching the top-anchored glyphs.
				g.drawText(""+(char)cha, x, y-Papaya.papaya.getFont().ascent() + Papaya.papaya.getFont().descent(), Papaya.papaya.getFont());
				x += Papaya.papaya.fontstringWidth(""+(char)cha);
			}
		}
	}

	public void release() {
		ids = null;
		colors = null;
		alphas = null;
		image.release();
		image = null;
	}
}
