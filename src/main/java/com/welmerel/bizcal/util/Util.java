package com.welmerel.bizcal.util;

import android.content.Context;
import android.content.res.Configuration;

import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.gson.Gson;

/**
 * General helpers.
 */
public abstract class Util {

    /**
     * Whether the device has a large screen.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static Gson sGson;

    /**
     * The app's shared Gson, for the JSON it stores and exports.
     */
    public static synchronized Gson getGson() {
        if (sGson == null) {
            sGson = new Gson();
        }
        return sGson;
    }

    /**
     * The drawable, resolved with the context's theme.
     */
    public static Drawable getThemeDrawable(Context context, int drawableId) {
        return AppCompatResources.getDrawable(context, drawableId);
    }
}
