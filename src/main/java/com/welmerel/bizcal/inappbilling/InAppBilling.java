package com.welmerel.bizcal.inappbilling;

import android.app.Activity;

import standin.billing.StoreBillingStandIn;

/**
 * In-app billing against the store (its stand-in, which answers unpaid).
 */
public class InAppBilling extends BaseInAppBilling {

    private final Activity mActivity;

    public InAppBilling(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void setupInAppBilling(InAppBillingSetupCompletedListener listener, boolean showErrors) {
        listener.onInAppBillingSetupCompleted();
    }

    @Override
    public void updateInventory(boolean queryDetails, BaseQueryInventoryFinishedListener listener) {
        mPurchased.clear();
        mPurchased.addAll(StoreBillingStandIn.queryPurchases());
        mLastQuerySuccessful = true;
        listener.onQueryInventoryFinished();
    }

    @Override
    protected void purchase(String productId, int requestCode) {
        mPendingProductId = productId;
        StoreBillingStandIn.purchase(mActivity, productId, requestCode);
    }
}
