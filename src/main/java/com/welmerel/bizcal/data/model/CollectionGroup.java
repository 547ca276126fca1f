package com.welmerel.bizcal.data.model;

import android.content.Context;

import com.welmerel.bizcal.data.ops.CollectionGroupLoaderHelper;

import java.util.ArrayList;

/**
 * A group of calendars, task lists and birthday types shown together. Stored by
 * CollectionGroupLoaderHelper.
 */
public class CollectionGroup extends BaseCollection {

    /** The colour as chosen: a palette colour as it is, a custom colour negated. */
    private int mOriginalColor;
    private ArrayList<BaseCollection> mCollections;

    public CollectionGroup() {
    }

    public void setId(String id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getOriginalColor() {
        return mOriginalColor;
    }

    public void setOriginalColor(int originalColor) {
        mOriginalColor = originalColor;
    }

    public ArrayList<BaseCollection> getCollections() {
        return mCollections;
    }

    public void setCollections(ArrayList<BaseCollection> collections) {
        mCollections = collections;
    }

    public void setFavorite(int favorite) {
        mFavorite = favorite;
    }

    /** Stores the group; a new group gets an id. */
    @Override
    public void save(Context context) {
        CollectionGroupLoaderHelper.saveCollectionGroup(context, this);
    }
}
