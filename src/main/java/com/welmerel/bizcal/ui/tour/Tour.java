package com.welmerel.bizcal.ui.tour;

import android.content.Context;

/**
 * A tour: a version and the pages {@link TourActivity} shows one after another.
 */
public abstract class Tour {

    private int mTourVersion;
    private TourPage[] mTourPages = new TourPage[0];

    /**
     * Sets the version and the pages; users with pro get no page that offers pro.
     */
    public abstract void initTour(boolean hasPro, Context context);

    protected void setTourVersion(int tourVersion) {
        mTourVersion = tourVersion;
    }

    protected void setTourPages(TourPage... tourPages) {
        mTourPages = tourPages;
    }

    /**
     * The version set by {@link #initTour}.
     */
    public int getTourVersion() {
        return mTourVersion;
    }

    /**
     * The pages in the order they are shown.
     */
    public TourPage[] getTourPages() {
        return mTourPages;
    }
}
