package com.welmerel.bizcal.inappbilling;

import android.app.Activity;

import java.util.List;
import java.util.Map;

import standin.billing.StoreBillingStandIn;
import standin.billing.StoreBillingStandIn.Offer;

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

    /**
     * Keeps what the store answers: the purchases and, with queryDetails, the products it
     * describes; a store out of reach leaves the last query unsuccessful.
     */
    @Override
    public void updateInventory(boolean queryDetails, BaseQueryInventoryFinishedListener listener) {
        Map<String, String> purchases = StoreBillingStandIn.queryPurchases();
        List<Offer> products = queryDetails ? StoreBillingStandIn.queryProductDetails() : mProducts;
        mLastQuerySuccessful = purchases != null && products != null;
        if (mLastQuerySuccessful) {
            mPurchased.clear();
            mPurchased.putAll(purchases);
            if (queryDetails) {
                mProducts.clear();
                mProducts.addAll(products);
            }
        }
        listener.onQueryInventoryFinished();
    }

    @Override
    protected void purchase(String productId, int requestCode) {
        mPendingProductId = productId;
        StoreBillingStandIn.purchase(mActivity, productId, requestCode);
    }
}
