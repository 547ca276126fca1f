/*
 * Holds the Uri, where clause, its arguments and the caller's cookie for one delete; nothing is
 * checked or run here.
 */
package com.welmerel.bizcal.data.ops;

import android.net.Uri;

/**
 * One delete from a Uri by selection, with the caller's cookie.
 */
public class DeleteOperation {
    private final Uri mUri;
    private final String mWhere;
    /**
     * These fill the where clause's "?" placeholders in order.
     */
    private final String[] mSelectionArgs;
    private final Object mCookie;

    public DeleteOperation(Uri uri, String where, String[] selectionArgs, Object cookie) {
        mUri = uri;
        mWhere = where;
        mSelectionArgs = selectionArgs;
        mCookie = cookie;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getWhere() {
        return mWhere;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    public Object getCookie() {
        return mCookie;
    }
}
