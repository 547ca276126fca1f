/*
 * Copies calendar export files, picked by file extension, from a folder on external storage into a
 * documents config directory, as a one-time background job. scheduleWork enqueues the job only
 * while the stored copied flag is false and storage permission is granted. It uses unique work
 * with KEEP, so a request already pending under the same name is not replaced. doWork runs
 * copyFiles, stores its boolean result as that flag, logs it and sends it as an analytics event. A
 * failed copy leaves the flag false, so a later scheduleWork call enqueues the job again.
 */
package com.welmerel.bizcal;

import android.content.Context;
import android.os.Environment;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.bizcal.util.FlurryUtil;
import com.welmerel.bizcal.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class CopyExportedFilesWorker extends Worker {

    /**
     * A name passes if it contains any listed extension anywhere, not only at the end, so
     * "backup.ics.old" is accepted too.
     */
    private class FileFilter implements FilenameFilter {
        private final String[] mExtensions = new String[] { ".ics", ".bc2t", ".bc2", ".bc2b", ".bcw"};

        @Override
        public boolean accept(File dir, String name) {
            if (name != null) {
                for (String ext : mExtensions) {
                    if (name.contains(ext)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public CopyExportedFilesWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    // Only copy once if needed
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        boolean copySuccess = copyFiles(context);
        SettingsHelper.Setup.setCopiedExportedFiles(context, copySuccess);
        LogUtil.log(CopyExportedFilesWorker.class.getSimpleName(), "End copy success: " + copySuccess + " at: " + System.currentTimeMillis());
        FlurryUtil.sendEvent("Storage", "Copy Files", String.valueOf(copySuccess));
        // Reports success to WorkManager even when the copy failed; the retry rests on the stored
        // flag instead.
        return Result.success();
    }

    public static UUID scheduleWork(Context context) {
        // Returns null whenever nothing was enqueued, so callers must expect a null id.
        if (SettingsHelper.Setup.getCopiedExportedFiles(context)) {
            return null;
        }
        if (!PermissionGroupHelper.hasStoragePermission(context)) {
            return null;
        }

        OneTimeWorkRequest.Builder taskBuilder = new OneTimeWorkRequest.Builder(CopyExportedFilesWorker.class);
        taskBuilder.addTag(CopyExportedFilesWorker.class.getSimpleName());
        OneTimeWorkRequest outstandingWorkRequest = taskBuilder.build();
        WorkManager.getInstance(context).enqueueUniqueWork(CopyExportedFilesWorker.class.getSimpleName(), ExistingWorkPolicy.KEEP, outstandingWorkRequest);
        return outstandingWorkRequest.getId();
    }

    private boolean copyFiles(Context context) {
        LogUtil.log(CopyExportedFilesWorker.class.getSimpleName(), "Start Copy!");
        String exportLocation = Environment.getExternalStorageDirectory().getPath().concat("/BusinessCalendar2/");
        File filesDir = new File(exportLocation);

        // A missing source folder means there is nothing to copy, so this counts as success and
        // sets the flag.
        if (!filesDir.exists()) {
            return true;
        }

        File[] fileArray = filesDir.listFiles(new FileFilter());
        // listFiles gives null when the path is not a readable directory, which is treated as
        // failure.
        if (fileArray == null) {
            return false;
        }
        for (File file : fileArray) {
            LogUtil.log(CopyExportedFilesWorker.class.getSimpleName(), "File to copy: " + file.getName());
            try {
                boolean success = true;
                // The destination is created before each file is copied; if mkdirs fails, the
                // whole run stops with false.
                File dest = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG);
                if (!dest.exists()) {
                    success = dest.mkdirs();
                }
                if (success) {

                    try (InputStream in = new FileInputStream(file)) {
                        // The file name is appended directly to the constant, so that path must
                        // end with a separator.
                        File copiedFile = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG.concat(file.getName()));
                        try (OutputStream out = new FileOutputStream(copiedFile)) {

                            // Copies in 2048-byte chunks; a FileOutputStream opened this way
                            // overwrites any file of the same name.
                            byte[] buffer = new byte[2048];
                            int readBytes;
                            while ((readBytes = in.read(buffer)) != -1) {
                                out.write(buffer, 0, readBytes);
                            }
                            out.flush();
                        }
                    }


                } else {
                    return false;
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O error aborts the loop, so files copied earlier stay in place and the
                // rest are skipped.
                FlurryUtil.logNonFatalException(" Error Misc", "Export Files Copy Failed!", e, context);
                return false;
            }

        }
        return true;
    }

}
