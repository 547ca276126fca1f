package com.welmerel.bizcal.watch.util;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.DrawableRes;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.watch.model.WatchBaseItem;

import java.util.ArrayList;

/**
 * Small helpers of the watch's screens.
 */
public abstract class WatchUtil {

    /**
     * Tints the drawable (if any) with the colour.
     */
    public static void colorizeDrawable(Drawable drawable, int color) {
        if (drawable != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Orders the sorted items for drawing day by day: items before startTime are dropped, and with
     * allDayFirst all-day items of a day come before its timed ones. With withHeaders false, day
     * headers are dropped too.
     */
    public static void computePositions(ArrayList<WatchBaseItem> items, long startTime, boolean withHeaders, boolean allDayFirst) {
        items.removeIf(item -> item.getMultiDayOriginalBegin() < startTime && item.getEnd() < startTime
                || !withHeaders && item.isHeaderEvent());
        if (allDayFirst) {
            items.sort((a, b) -> a.getStartDay() != b.getStartDay() ? Integer.compare(a.getStartDay(), b.getStartDay())
                    : Boolean.compare(!a.isAllDay(), !b.isAllDay()));
        }
    }

    /**
     * An intent that opens the dialer with the number.
     */
    public static Intent getIntentCall(String number) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * An intent that shows the place on a map.
     */
    public static Intent getIntentGoogleMaps(String location) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(location))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The badge of a task priority: 1 high, 2 medium, else low.
     */
    @DrawableRes
    public static int getPriorityDrawable(int priority) {
        return priority == 1 ? R.drawable.ic_priority_high : priority == 2 ? R.drawable.ic_priority_medium : R.drawable.ic_priority_low;
    }
}
