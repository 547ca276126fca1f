package com.welmerel.bizcal.util;

import android.os.Environment;

/**
 * The app's folders in public storage. Each path ends with a separator, so a file name can be
 * appended directly.
 */
public abstract class FileUtil {

    public static final String PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + "/BusinessCalendar2/";
}
