package com.welmerel.bizcal.util;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.welmerel.bizcal.data.settings.SettingsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Colour helpers: the darker calendar shades and the colours last used.
 */
public class ColorUtil {

    /** The type of the collections' last-used colours (the colour pickers' last-used type 4). */
    public static final int LAST_USED_COLLECTION = 4;

    /**
     * The colour's darker shade, shown with the darker calendar-colour setting: value 80 %.
     */
    public static int getDarkerCalendarColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Whether the collection's colour is a custom one (not in the palette) not among the last used
     * ones yet.
     */
    public static boolean saveLastUsedCollectionColor(Context context, int[] palette, int color) {
        for (int paletteColor : palette) {
            if (paletteColor == color) {
                return false;
            }
        }
        return !lastUsed(SettingsHelper.UiCalendarColors.getCollectionColorsLastUsed(context)).contains(color);
    }

    /**
     * Puts the colour first in the last-used colours of the type (at most 6; only collections', type
     * 4, are kept here).
     */
    public static void updateLastUsedCustomColors(Context context, int color, int type) {
        if (type != LAST_USED_COLLECTION) {
            return;
        }
        List<Integer> colors = lastUsed(SettingsHelper.UiCalendarColors.getCollectionColorsLastUsed(context));
        colors.remove((Integer) color);
        colors.add(0, color);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ui_collection_colors_last_used",
                Util.getGson().toJson(colors.subList(0, Math.min(6, colors.size())))).apply();
    }

    private static List<Integer> lastUsed(String json) {
        Integer[] colors = Util.getGson().fromJson(json, Integer[].class);
        return colors == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(colors));
    }
}
