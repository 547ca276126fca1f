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
     * False: this is the free app, whose pro status comes from a purchase, the trial or the
     * separate pro app, never from the flavour.
     */
    public static boolean isBC2ProFlavor() {
        return false;
    }

    /**
     * The store page of the separate pro app.
     */
    public static String getLinkToProVersion() {
        return "https://play.google.com/store/apps/details?id=com.welmerel.bizcal.pro";
    }

    /**
     * Google Play allows the sale push notifications.
     */
    public static boolean showPushNotifications() {
        return true;
    }

    /**
     * The calendar permission is needed before the calendar screens open.
     */
    public static boolean isCalendarPermissionMandatory() {
        return true;
    }

    /**
     * Pro features not yet activated are shown (with the go-pro path), not hidden.
     */
    public static boolean hideNotActivatedProFeatures() {
        return false;
    }

    /**
     * The standard update notes are shown.
     */
    public static boolean useAlternativeUpdateNotes() {
        return false;
    }
}
