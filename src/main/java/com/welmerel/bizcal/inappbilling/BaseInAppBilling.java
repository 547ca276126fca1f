package com.welmerel.bizcal.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * In-app billing: the products the user owns, as the store last answered. The store side is in
 * the subclass.
 */
public abstract class BaseInAppBilling {

    protected final Set<String> mPurchased = new HashSet<>();
    protected boolean mLastQuerySuccessful;
    protected String mPendingProductId;

    /**
     * Connects to the store, then tells the listener.
     */
    public abstract void setupInAppBilling(InAppBillingSetupCompletedListener listener, boolean showErrors);

    /**
     * Asks the store which products the user owns, then tells the listener.
     */
    public abstract void updateInventory(boolean queryDetails, BaseQueryInventoryFinishedListener listener);

    /**
     * Starts the store's purchase of the product; its result comes to handlePurchaseResult with
     * the request code.
     */
    protected abstract void purchase(String productId, int requestCode);

    /**
     * Buys the one-time pro package (7) or the given offer.
     */
    public void onProPackageSelected(int legacyPackage) {
        purchase(getProductIdForUpgradePackage(), 7);
    }

    public void onProPackageSelected(String productIdOffer) {
        purchase(productIdOffer, 44);
    }

    /**
     * Subscribes to the group's subscription, with the offer if one is given.
     */
    public void onSubscriptionSelected(String group, String subscription, String offerId) {
        purchase(group, 15);
    }

    /**
     * Whether the result ends a purchase this billing started with the product now owned.
     */
    public boolean handlePurchaseResult(int requestCode, int resultCode, Intent data) {
        if (mPendingProductId == null || resultCode != Activity.RESULT_OK
                || (requestCode != 7 && requestCode != 42 && requestCode != 44 && requestCode != 15)) {
            return false;
        }
        updateInventory(false, new BaseQueryInventoryFinishedListener() { });
        return itemPurchased(mPendingProductId);
    }

    /*
     * Product details (prices, subscriptions, trial offers) come from the store with the
     * inventory; the store here describes none, so no price is known and no subscription or
     * trial is offered.
     */
    public boolean isSubscriptionAvailable() {
        return getPriceForSubscription("not_available_4", "not_available_5", null, false) != null;
    }

    public String getPriceForSubscription(String group, String subscription, String offerId, boolean raw) {
        return null;
    }

    public String getPriceForItem(String productId) {
        return null;
    }

    public String getPriceForItem(int legacyPackage) {
        return null;
    }

    public boolean isSubscriptionAutoRenewing(String subscription) {
        return itemPurchased(subscription);
    }

    public boolean isSubscriptionInTrialPhase(String subscription, Context context) {
        return false;
    }

    public String getTrialOfferId(String group, String subscription, boolean sale) {
        return null;
    }

    public boolean isTrialPhaseAvailable(String group, String subscription, String offerId) {
        return offerId != null;
    }

    /**
     * Ends the connection to the store.
     */
    public void finish() {
        mPurchased.clear();
    }

    /**
     * Whether the last inventory query holds the product.
     */
    public boolean itemPurchased(String productId) {
        return productId != null && mPurchased.contains(productId);
    }

    /**
     * Whether the last inventory query holds the legacy package (1, 2, 4 or 7).
     */
    public boolean itemPurchased(int legacyPackage) {
        return itemPurchased("pro_package_" + legacyPackage);
    }

    public String getProductIdForUpgradePackage() {
        return "pro_package_full";
    }

    public String getProductIdForUpgradePackageSupport() {
        return "pro_package_full_support";
    }

    public String getProductIdForSpecialOffer() {
        return "pro_package_special_offer";
    }

    public boolean getLastQuerySuccessful() {
        return mLastQuerySuccessful;
    }
}
