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
}
