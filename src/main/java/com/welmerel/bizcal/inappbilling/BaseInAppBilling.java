package com.welmerel.bizcal.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import standin.billing.StoreBillingStandIn.Offer;

/**
 * In-app billing: the products the user owns (each with the offer it was bought with) and the
 * products the store describes, as the store last answered. The store side is in the subclass.
 */
public abstract class BaseInAppBilling {

    protected final Map<String, String> mPurchased = new HashMap<>();
    protected final List<Offer> mProducts = new ArrayList<>();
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

    /**
     * Whether the store describes the subscription group's monthly base plan.
     */
    public boolean isSubscriptionAvailable() {
        return getPriceForSubscription("not_available_4", "not_available_5", null, false) != null;
    }

    /**
     * The store's price of the subscription's offer (null: its base plan), formatted or, raw, in
     * micros; null if the store describes no such offer.
     */
    public String getPriceForSubscription(String group, String subscription, String offerId, boolean raw) {
        Offer offer = findOffer(group, subscription, offerId);
        return offer == null ? null : raw ? String.valueOf(offer.mPriceMicros) : offer.mFormattedPrice;
    }

    public String getPriceForItem(String productId) {
        Offer offer = findOffer(productId, null, null);
        return offer == null ? null : offer.mFormattedPrice;
    }

    public String getPriceForItem(int legacyPackage) {
        return getPriceForItem("pro_package_" + legacyPackage);
    }

    public boolean isSubscriptionAutoRenewing(String subscription) {
        return itemPurchased(subscription);
    }

    /**
     * Whether the subscription is owned through an offer with a trial phase.
     */
    public boolean isSubscriptionInTrialPhase(String subscription, Context context) {
        for (Offer offer : mProducts) {
            if (offer.mProductId.equals(subscription) && offer.mTrialPhase && itemPurchased(subscription)
                    && Objects.equals(offer.mOfferId, mPurchased.get(subscription))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The base plan's offer with a trial phase, priced below the base plan for a sale and at its
     * price otherwise; null if the store describes none.
     */
    public String getTrialOfferId(String group, String subscription, boolean sale) {
        Offer basePlan = findOffer(group, subscription, null);
        for (Offer offer : mProducts) {
            if (basePlan != null && offer.mProductId.equals(group) && subscription.equals(offer.mBasePlanId) && offer.mTrialPhase
                    && offer.mPriceMicros < basePlan.mPriceMicros == sale) {
                return offer.mOfferId;
            }
        }
        return null;
    }

    public boolean isTrialPhaseAvailable(String group, String subscription, String offerId) {
        Offer offer = findOffer(group, subscription, offerId);
        return offer != null && offer.mTrialPhase;
    }

    private Offer findOffer(String productId, String basePlanId, String offerId) {
        for (Offer offer : mProducts) {
            if (offer.mProductId.equals(productId) && Objects.equals(offer.mBasePlanId, basePlanId)
                    && Objects.equals(offer.mOfferId, offerId)) {
                return offer;
            }
        }
        return null;
    }

    /**
     * Ends the connection to the store.
     */
    public void finish() {
        mPurchased.clear();
        mProducts.clear();
    }

    /**
     * Whether the last inventory query holds the product.
     */
    public boolean itemPurchased(String productId) {
        return productId != null && mPurchased.containsKey(productId);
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
