/*
 * Holds the Uri, the new column values, the selection with its arguments and the caller's cookie
 * for one update of matching rows; it only carries them.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentValues;
import android.net.Uri;

/**
 * One update of a Uri's rows by selection, with the caller's cookie.
 */
public class UpdateOperation {
    private final Uri mUri;
    /**
     * Only the columns present here change; every other column keeps its value.
     */
    private final ContentValues mContentValues;
    private final String mSelection;
    /**
     * These fill the selection's "?" placeholders in order.
     */
    private final String[] mSelectionArgs;
    private final Object mCookie;

    public UpdateOperation(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs, Object cookie) {
        mUri = uri;
        mContentValues = contentValues;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mCookie = cookie;
    }

    public Uri getUri() {
        return mUri;
    }

    public ContentValues getContentValues() {
        return mContentValues;
    }

    public String getSelection() {
        return mSelection;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    public Object getCookie() {
        return mCookie;
    }
}
