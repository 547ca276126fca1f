package com.welmerel.bizcal.data.model;

import android.content.Context;

/**
 * A collection items belong to: a calendar, a task list, a birthday type or a group of these.
 * Kept as Gson JSON between dialogs, so the fields are the state.
 */
public abstract class BaseCollection {

    protected String mId;
    protected String mName;
    protected int mColor;
    protected String mAccountName;
    protected String mAccountType;
    protected boolean mVisible = true;
    protected int mFavorite;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getColor() {
        return mColor;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public void setAccountType(String accountType) {
        mAccountType = accountType;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public int getFavorite() {
        return mFavorite;
    }

    /** A local collection: account type "LOCAL". */
    public boolean isLocalCalendarAccount() {
        return "LOCAL".equals(mAccountType);
    }

    /** Stores the collection's state (what the collection's store keeps of it). */
    public abstract void save(Context context);
}
