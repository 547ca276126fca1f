package com.welmerel.bizcal.inappbilling;

/**
 * Told when the store has answered which products the user owns.
 */
public interface BaseQueryInventoryFinishedListener {
    default void onQueryInventoryFinished() {
    }
}
