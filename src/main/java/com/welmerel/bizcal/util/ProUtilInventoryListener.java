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

    /**
     * Saves what the store answered: a bought pro package makes the user pro; without one, a user
     * who was free by the local state stays free (ProUtil drops a stored pro status only where it
     * may).
     */
    @Override
    public void onQueryInventoryFinished() {
        if (!mBilling.getLastQuerySuccessful()) {
            return;
        }
        if (ProUtil.fullProPackagePurchased(mBilling, false, false, mActivity)) {
            if (mCurrentFeatureSet < 7) {
                ProUtil.addToFeatureSetAndSave(mActivity, 7);
            }
        } else if (mCurrentFeatureSet == 0) {
            ProUtil.addToFeatureSetAndSave(mActivity, 0);
        }
    }

}
