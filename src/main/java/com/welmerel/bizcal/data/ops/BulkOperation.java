/*
 * Holds a target Uri, its rows and an opaque cookie for one bulk insert; the object only carries
 * these values and does nothing with them.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Rows for one bulk insert into a Uri, with the caller's cookie.
 */
public class BulkOperation {
    private final Uri mUri;
    /**
     * The caller's list itself is stored, not a copy, so rows the caller adds afterwards become
     * part of the insert.
     */
    private final ArrayList<ContentValues> mContentValues;
    private final Object mCookie;

    public BulkOperation(Uri uri, ArrayList<ContentValues> contentValues, Object cookie) {
        mUri = uri;
        mContentValues = contentValues;
        mCookie = cookie;
    }

    public Uri getUri() {
        return mUri;
    }

    public ArrayList<ContentValues> getContentValues() {
        return mContentValues;
    }

    public Object getCookie() {
        return mCookie;
    }
}
