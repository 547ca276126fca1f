package com.welmerel.bizcal.util;

import androidx.core.graphics.ColorUtils;

/**
 * Readable text colours on coloured backgrounds, shared by the phone and the watch.
 */
public abstract class SharedColorUtil {

    /**
     * Whether black text reads better than white on the colour.
     */
    public static boolean isTextColorOnColoredBgBlack(int color) {
        return ColorUtils.calculateLuminance(color | 0xff000000) > 0.5;
    }

    /**
     * The colour itself when it has the contrast against the background, else the colour blended
     * toward white (dark background) or black (light background) until it has it. With
     * keepAlpha the colour's alpha stays, else the result is opaque.
     */
    public static int getReadableColorOnColorizedDay(int background, int color, float contrast, boolean keepAlpha) {
        int opaqueBackground = background | 0xff000000;
        int result = color | 0xff000000;
        int target = ColorUtils.calculateLuminance(opaqueBackground) < 0.5 ? 0xffffffff : 0xff000000;
        for (int step = 1; ColorUtils.calculateContrast(result, opaqueBackground) < contrast && step <= 10; step++) {
            result = ColorUtils.blendARGB(color | 0xff000000, target, step / 10f);
        }
        return keepAlpha ? (result & 0x00ffffff) | (color & 0xff000000) : result;
    }
}
