package com.welmerel.bizcal.ui.settings.importexport;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Runs an export or an import (argument "importData" true for an export) off the UI thread and
 * hands its result code and item count to a listener on the UI thread.
 */
public abstract class BaseAsyncTask extends AsyncTask<Void, Integer, Integer> {

    /** Authority of the app's FileProvider that shares exported files. */
    private static final String FILE_PROVIDER_AUTHORITY = "com.welmerel.bizcal.pro.fileprovider2";

    /**
     * Told about progress and the end of the work.
     */
    public interface OnImportExportListener {
        void onProgress(int count);

        void onFinished(int resultCode, int count);
    }

    protected final WeakReference<Activity> mActivity;
    protected final Bundle mArguments;
    private final boolean mExport;
    private boolean mNoItems;
    private int mCount;
    private OnImportExportListener mListener;

    public BaseAsyncTask(Activity activity, Bundle arguments) {
        mActivity = new WeakReference<>(activity);
        mArguments = arguments;
        mExport = arguments.getBoolean("importData");
    }

    public void setListener(OnImportExportListener listener) {
        mListener = listener;
    }

    protected abstract void exportData();

    /** Called on the UI thread after exportData; returns the result code. */
    protected abstract int exportFinished(boolean success);

    protected abstract void importData();

    /** Called on the UI thread after importData; returns the result code. */
    protected abstract int importFinished();

    /** Marks an export that found no items; it ends as failed, without a file. */
    protected void noItemsToExport() {
        mNoItems = true;
    }

    /** Returns true when the exported file is to be sent by e-mail rather than only saved. */
    protected boolean sendMail() {
        return mArguments.getBoolean("email");
    }

    /**
     * Offers the exported file to an e-mail (send) app when the user chose e-mail.
     */
    protected void startMail(File file) {
        Activity activity = mActivity.get();
        if (!sendMail() || file == null || activity == null) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, file.getName()));
    }

    /** Reports the number of items exported or imported so far. */
    protected void progressChanged(int count) {
        mCount = count;
        publishProgress(count);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        if (mExport) {
            exportData();
        } else {
            importData();
        }
        return mCount;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mListener != null) {
            mListener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer count) {
        int result;
        if (mExport) {
            result = exportFinished(!mNoItems);
        } else {
            result = importFinished();
        }
        if (mListener != null) {
            mListener.onFinished(result, count);
        }
    }
}
