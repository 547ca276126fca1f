package com.welmerel.bizcal.util;

/**
 * The store this build is published in. Store 3 links to the separate pro app and store 7 is
 * Huawei's AppGallery; this build is the Google Play one.
 */
public abstract class StoreUtil {

    private static final int STORE_GOOGLE_PLAY = 1;

    /**
     * Returns the store of this build.
     */
    public static int getActiveStore() {
        return STORE_GOOGLE_PLAY;
    }

    /**
     * Whether this build is the separate pro app; this one is the free app.
     */
    public static boolean isBC2ProFlavor() {
        return false;
    }

    /**
     * Whether the store allows the sale push notifications; Google Play's does.
     */
    public static boolean showPushNotifications() {
        return getActiveStore() == STORE_GOOGLE_PLAY;
    }

    /**
     * The store page of the separate pro app.
     */
    public static String getLinkToProVersion() {
        return "https://play.google.com/store/apps/details?id=com.welmerel.bizcal.pro";
    }
}
