package com.welmerel.bizcal.util;

import android.os.Build;

/**
 * Device checks used when events are shown.
 */
public abstract class EventUtil {

    /**
     * True on Huawei and Honor devices, which run EMUI and refresh widgets through their own worker.
     */
    public static boolean deviceHasEmuiRom() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Whether an item's reminders are a time of day relative to its day (minutes before the day's
     * start) rather than minutes before its start: so for all-day items.
     */
    public static boolean useAllDayReminders(boolean allDay) {
        return allDay;
    }
}
