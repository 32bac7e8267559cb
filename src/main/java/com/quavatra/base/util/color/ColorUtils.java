package com.quavatra.base.util.color;

/**
 * Colour values as text.
 */
public class ColorUtils {

    /** "#RRGGBB" (alpha dropped), e.g. for Html &lt;font color&gt;. */
    public static String toColorString(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
