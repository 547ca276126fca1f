package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.R;

/**
 * Theme and colour helpers.
 */
public abstract class ThemeUtil {

    /** The dark theme's value in the theme setting; 0 is the light one. */
    public static final int THEME_DARK = 1;

    public static boolean isDarkTheme(int theme) {
        return theme == THEME_DARK;
    }

    /**
     * Whether white text reads better than black on the colour (by its luminance).
     */
    public static boolean computeTextColorOnColoredBgIsWhite(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5;
    }

    public static void updateNavigationBarColor(Activity activity, int color) {
        activity.getWindow().setNavigationBarColor(color);
    }

    /**
     * Dark status bar icons on a light colour, light ones on a dark colour.
     */
    public static void updateStatusBarIconColor(Activity activity, int color) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (computeTextColorOnColoredBgIsWhite(color)) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * The toolbar's colour in the theme: dark grey in the dark theme, else the brand colour.
     */
    public static int getActionbarColor(Context context, int theme) {
        return isDarkTheme(theme) ? Color.rgb(33, 33, 33) : ContextCompat.getColor(context, R.color.brand_red);
    }

    /** The colour of the toolbar's icons and text in the theme: white on the dark one, black otherwise. */
    public static int getActionbarContentColor(Context context, int theme) {
        return isDarkTheme(theme) ? Color.WHITE : Color.BLACK;
    }
}
