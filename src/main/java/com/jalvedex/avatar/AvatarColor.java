/*
 * Groups opaque ARGB color constants as public static ints; every value has the alpha byte 0xFF.
 */
package com.jalvedex.avatar;

public class AvatarColor {
	public static final int COLOR_BLACK = 0xFF000000;
	public static final int COLOR_COUNT = 0xFFDE181D;
	public static final int COLOR_WHITE = 0xFFFFFFFF;
	public static final int COLOR_PIP = 0xFF4E0D01;
	public static final int COLOR_YELLOW = 0xFFE37400;
}
