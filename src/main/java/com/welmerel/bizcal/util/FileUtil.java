package com.welmerel.bizcal.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders in public storage. Each path ends with a separator, so a file name can be
 * appended directly.
 */
public abstract class FileUtil {

    public static final String PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + "/BusinessCalendar2/";

    /**
     * Returns the folder for a file the app exports, made if missing: the app's cache folder
     * "exports" for a file to be shared (its FileProvider serves it), else the public documents
     * folder. Null when the folder cannot be made.
     */
    public static File createAppRelatedFolder(Context context, boolean forSharing) {
        File folder = forSharing ? new File(context.getCacheDir(), "exports") : new File(PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG);
        return folder.isDirectory() || folder.mkdirs() ? folder : null;
    }
}
