/*
 * Forwards a yearly or monthly subscription choice from the go-pro screen to the activity's in-app
 * billing. A trial offer is attached only when the billing object reports that its trial phase is
 * still available.
 */
package com.welmerel.bizcal.ui.gopro;

import com.welmerel.bizcal.inappbilling.BaseInAppBilling;
import com.welmerel.bizcal.ui.gopro.features.model.ProFeature;

public class GoProBillingFragmentNEW extends GoProFragmentNEW {

    /* package */ static GoProBillingFragmentNEW newInstance(boolean isSaleActive, int saleAmount, ProFeature proFeature) {
        return new GoProBillingFragmentNEW(isSaleActive, saleAmount, proFeature);
    }

    // needed for recreation
    @SuppressWarnings("unused")
    public GoProBillingFragmentNEW() {}

    /**
     * Stores the sale state and the selected feature directly in the inherited fields instead of
     * in fragment arguments.
     */
    public GoProBillingFragmentNEW(boolean isSaleActive, int saleAmount, ProFeature proFeature) {
        super();
        mIsSaleActive = isSaleActive;
        mSaleAmount = saleAmount;
        mSelectedProFeature = proFeature;
    }

    @Override
    void onSubscriptionsProButtonClicked(boolean isYearly, boolean isMonthly) {

        BaseInAppBilling inAppBilling = mActivity.getInAppBilling();

        // When neither flag is set, nothing reaches billing. When both are set, the yearly product
        // wins because it is tested first.
        if (isYearly || isMonthly) {
            String productId = isYearly ? "not_available_5" : "not_available_8";
            String offerId = inAppBilling.getTrialOfferId("not_available_4", productId, mIsSaleActive);
            // An offer whose trial phase is not available is dropped to null, so the subscription
            // is selected without any offer.
            offerId = inAppBilling.isTrialPhaseAvailable("not_available_4", productId, offerId) ? offerId : null;
            inAppBilling.onSubscriptionSelected("not_available_4", productId, offerId);
        }
    }
}
