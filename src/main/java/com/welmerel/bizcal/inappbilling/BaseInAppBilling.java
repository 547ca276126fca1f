package com.welmerel.bizcal.inappbilling;

import java.util.HashSet;
import java.util.Set;

/**
 * In-app billing: the products the user owns, as the store last answered. The store side is in
 * the subclass.
 */
public abstract class BaseInAppBilling {

    protected final Set<String> mPurchased = new HashSet<>();
    protected boolean mLastQuerySuccessful;

    /**
     * Connects to the store, then tells the listener.
     */
    public abstract void setupInAppBilling(InAppBillingSetupCompletedListener listener, boolean showErrors);

    /**
     * Asks the store which products the user owns, then tells the listener.
     */
    public abstract void updateInventory(boolean queryDetails, BaseQueryInventoryFinishedListener listener);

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
