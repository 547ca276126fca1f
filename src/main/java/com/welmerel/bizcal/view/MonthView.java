package com.welmerel.bizcal.view;

import android.graphics.Rect;

import com.welmerel.bizcal.data.model.BaseItem;

/**
 * The month grid's listener types and day arithmetic, which the invites' day bars share.
 */
public abstract class MonthView {

    /** Asked to load the items of a range of the grid's days. */
    public interface LoadRequestListener {
        void onLoadRequest(int indexDateMin, int indexDateMax, int jDateMin, int jDateMax);
    }

    /** Told when one day is tapped. */
    public interface OnSingleDaySelectionChangedListener {
        void onSingleDaySelectionChanged(long shownTimeMillis, boolean sameDayAsBefore, int julianDay, Rect selectedDay);
    }

    /**
     * The number of days the item covers, at least 1.
     */
    public static int getDaysForEvent(BaseItem item) {
        return Math.max(1, item.getEndDay() - item.getStartDay() + 1);
    }
}
