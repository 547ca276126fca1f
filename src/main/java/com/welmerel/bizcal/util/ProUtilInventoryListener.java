package com.welmerel.bizcal.util;

import android.app.Activity;

import com.welmerel.bizcal.inappbilling.BaseInAppBilling;
import com.welmerel.bizcal.inappbilling.BaseQueryInventoryFinishedListener;

/**
 * Listener for bought inventory which will be notified when the retrieval of pro stuff from the
 * server is completed.
 */
public final class ProUtilInventoryListener implements BaseQueryInventoryFinishedListener {

    public final BaseInAppBilling mBilling;
    public final Activity mActivity;
    public final int mCurrentFeatureSet;

    public ProUtilInventoryListener(BaseInAppBilling billing, Activity activity, int currentFeatureSet) {
        mBilling = billing;
        mActivity = activity;
        mCurrentFeatureSet = currentFeatureSet;
    }

}
