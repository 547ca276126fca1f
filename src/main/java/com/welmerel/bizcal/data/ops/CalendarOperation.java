/*
 * Describes one calendar provider write to be run later. It carries the operation itself, a kind
 * code, the caller's cookie, two flags and an optional follow-up that forms a chain. Every field
 * is fixed at construction except the follow-up, which can be attached afterwards.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentProviderOperation;

/**
 * One provider write for {@link AsyncQueryHandler#startOperation}: the operation, its kind
 * (2 insert, 3 update, 4 delete) for the completion callback, the caller's cookie, and an optional
 * operation that runs right after it.
 */
public class CalendarOperation {

    public static final int INSERT = 2;
    public static final int UPDATE = 3;
    public static final int DELETE = 4;

    private final ContentProviderOperation mContentProviderOperation;
    private final int mOperation;
    private final Object mCookie;
    /**
     * Carried for whatever runs the operation: whether observers should be notified and whether
     * the change should be pushed to the network.
     */
    private final boolean mNotifyChange;
    private final boolean mSyncToNetwork;
    /**
     * Not final, so a chain can be built after both operations exist; each secondary operation can
     * hold its own secondary in turn.
     */
    private CalendarOperation mSecondaryOperation;

    public CalendarOperation(ContentProviderOperation contentProviderOperation, int operation, Object cookie, boolean notifyChange, boolean syncToNetwork) {
        mContentProviderOperation = contentProviderOperation;
        mOperation = operation;
        mCookie = cookie;
        mNotifyChange = notifyChange;
        mSyncToNetwork = syncToNetwork;
    }

    public ContentProviderOperation getContentProviderOperation() {
        return mContentProviderOperation;
    }

    public int getOperation() {
        return mOperation;
    }

    public Object getCookie() {
        return mCookie;
    }

    public boolean isNotifyChange() {
        return mNotifyChange;
    }

    public boolean isSyncToNetwork() {
        return mSyncToNetwork;
    }

    public CalendarOperation getSecondaryOperation() {
        return mSecondaryOperation;
    }

    public void setSecondaryOperation(CalendarOperation secondaryOperation) {
        mSecondaryOperation = secondaryOperation;
    }
}
