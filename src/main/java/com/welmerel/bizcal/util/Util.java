package com.welmerel.bizcal.util;

import android.content.Context;
import android.content.res.Configuration;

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
}
