package com.welmerel.bizcal.inappbilling;

/**
 * Told when the connection to the store's billing is set up.
 */
public interface InAppBillingSetupCompletedListener {
    void onInAppBillingSetupCompleted();
}
